/*
 * Stand-in for the host's warp map; not the real host.
 * Markers pin event-local beats to source seconds; between and beyond them the time runs linearly,
 * at secondsPerBeat where fewer than two markers are set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class zYc {

    public final double secondsPerBeat;
    /** Each marker is {beat, source second}, ascending. */
    public final List<double[]> markers = new ArrayList<>();

    public zYc(double secondsPerBeat) {
        this.secondsPerBeat = secondsPerBeat;
    }

    public int ejd() { return markers.size(); }

    public SMz Hnt(int index) { return new SMz(markers.get(index)[0]); }

    public double cfM(double beat) {
        if (markers.isEmpty()) return beat * secondsPerBeat;
        if (markers.size() == 1) return markers.get(0)[1] + (beat - markers.get(0)[0]) * secondsPerBeat;
        int i = 0;
        while (i < markers.size() - 2 && beat > markers.get(i + 1)[0]) i++;
        double[] a = markers.get(i), b = markers.get(i + 1);
        return a[1] + (beat - a[0]) * (b[1] - a[1]) / (b[0] - a[0]);
    }
}
