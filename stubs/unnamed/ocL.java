/*
 * Stand-in for the host's audio event inside a clip's content; not the real host.
 * x3t() and nfq() are in content beats, NC() is the event-local beat at its start, hDc() the
 * source second where it starts.
 */
package unnamed;

import com.bitwig.flt.document.core.master.qjn;

public final class ocL extends SMz {

    public double length;
    public double localStart;
    public double sourceStart;
    public qjn source;
    public boolean muted;
    public boolean reversed;
    public Algorithm algorithm;
    public giu expressions = new giu();
    public zYc warp;
    public TWN clip;
    public final Fade in = new Fade();
    public final Fade out = new Fade();

    public ocL(double start, double length, qjn source, zYc warp) {
        super(start);
        this.length = length;
        this.source = source;
        this.warp = warp;
    }

    /** Stretch algorithms. */
    public enum Algorithm { RAW, REPITCH, SLICE, CYCLIC, ELASTIQUE, ELASTIQUE_PRO }

    public Object UNj(Class<?> type) {
        return type.isInstance(clip) ? clip : null;
    }

    public double nfq() { return length; }
    public double NC() { return localStart; }
    public double hDc() { return sourceStart; }
    public qjn Scv() { return source; }
    public boolean Bpn() { return muted; }
    public boolean nVd() { return reversed; }
    public Algorithm ucQ() { return algorithm; }
    public Fyr Pgx() { return expressions; }
    public zYc jFL() { return warp; }
    public double dL_() { return in.beats; }
    public Object hUR() { return in.shape; }
    public double lYc() { return in.center; }
    public double lDU() { return in.exponent; }
    public double UNj() { return out.beats; }
    public Object bC_() { return out.shape; }
    public double E3() { return out.center; }
    public double hQi() { return out.exponent; }
}
