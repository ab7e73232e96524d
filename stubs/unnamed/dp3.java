/*
 * Stand-in for the host's clip loop; not the real host.
 * x3t() is its start and QWG() its end, in content beats.
 */
package unnamed;

public final class dp3 extends SMz {

    public final double end;

    public dp3(double start, double end) {
        super(start);
        this.end = end;
    }

    public double QWG() { return end; }
}
