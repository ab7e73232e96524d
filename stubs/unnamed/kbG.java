/*
 * Stand-in for the host's selection; not the real host.
 * bJ_() lists the selected items: clips, cursors or events.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class kbG {

    public final List<Object> items = new CopyOnWriteArrayList<>();

    public List<Object> bJ_() { return items; }
}
