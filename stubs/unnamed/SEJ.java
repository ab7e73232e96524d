/*
 * Stand-in for the host's project timeline; not the real host.
 * One tempo for the whole project: IwV(beat) is that beat's time in seconds.
 */
package unnamed;

public class SEJ {

    public double tempo;
    public pHd signature;

    public SEJ(double tempo, pHd signature) {
        this.tempo = tempo;
        this.signature = signature;
    }

    public double qm() { return tempo; }
    public pHd jKQ() { return signature; }

    public double IwV(double beat) {
        return beat * 60.0 / tempo;
    }
}
