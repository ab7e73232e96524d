/*
 * Stand-in for the host's automation point; not the real host.
 * x3t() in event-local beats, cfM() the value, dS_() the curve, dP_() whether it holds.
 */
package unnamed;

public final class vOB extends SMz {

    public final double value;
    public final double curve;
    public final boolean hold;

    public vOB(double beat, double value, double curve, boolean hold) {
        super(beat);
        this.value = value;
        this.curve = curve;
        this.hold = hold;
    }

    public double cfM() { return value; }
    public double dS_() { return curve; }
    public boolean dP_() { return hold; }
}
