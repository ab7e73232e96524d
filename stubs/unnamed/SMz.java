/*
 * Stand-in for the host's positioned object (a clip, an event, a loop, a marker); not the real host.
 * x3t() is its position in beats. Fade is the stand-in's holder of one fade's values.
 */
package unnamed;

public class SMz {

    public double position;

    public SMz(double position) {
        this.position = position;
    }

    public double x3t() {
        return position;
    }

    /** One fade: length in beats (negative reaches outside), shape, center and exponent. */
    public static final class Fade {
        public double beats;
        public Object shape = Shape.LINEAR;
        public double center = 0.5;
        public double exponent = 1.0;
    }

    /** Fade shapes. */
    public enum Shape { LINEAR, S_CURVE }
}
