/*
 * Stand-in for the host's automation; not the real host.
 * Its rows are vOB points.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ZSi implements JwX, FEF {

    public final List<Object> points = new ArrayList<>();

    public List<Object> cfM() { return points; }
}
