/*
 * Stand-in for the host's event expressions; not the real host.
 * gain, pan, transposition and formant automation of one event.
 */
package unnamed;

public final class giu implements Fyr {

    public ZSi gain = new ZSi();
    public ZSi pan = new ZSi();
    public ZSi transpose = new ZSi();
    public ZSi formant = new ZSi();

    public JwX Pgx() { return gain; }
    public FEF iW2() { return pan; }
    public ZSi BBT() { return transpose; }
    public ZSi tSS() { return formant; }
}
