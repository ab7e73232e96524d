/*
 * Stand-in for the host's arranger audio clip; not the real host.
 * Its content, z(), may be shared by several clips and holds the audio events.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TWN extends SMz {

    public double length;
    public double offset;
    public String name;
    public boolean muted;
    public dp3 loop;
    public Content content;
    public xJo track;
    public final Fade in = new Fade();
    public final Fade out = new Fade();

    public TWN(double start, double length, Content content) {
        super(start);
        this.length = length;
        this.content = content;
    }

    /** A clip's content: its audio events, in content beats. */
    public static final class Content {
        public final List<Object> events = new ArrayList<>();

        public Content sut() {
            return this;
        }

        public List<Object> cfM() {
            return events;
        }
    }

    public double nfq() { return length; }
    public double dC_() { return offset; }
    public String dH_() { return name; }
    public boolean Bpn() { return muted; }
    public boolean sut() { return loop != null; }
    public dp3 LIK() { return loop; }
    public Content z() { return content; }
    public Object wIw() { return track; }
    public double dL_() { return in.beats; }
    public Object hUR() { return in.shape; }
    public double lYc() { return in.center; }
    public double kTh() { return in.exponent; }
    public double UNj() { return out.beats; }
    public Object bC_() { return out.shape; }
    public double E3() { return out.center; }
    public double LFv() { return out.exponent; }
}
