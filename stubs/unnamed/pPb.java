/*
 * Stand-in for the host's list of open documents; not the real host.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class pPb {

    public final List<Object> documents = new CopyOnWriteArrayList<>();

    public int MRY() { return documents.size(); }

    public Object MRY(int index) { return documents.get(index); }
}
