/*
 * Stand-in for the host's track; not the real host.
 * Holds its clips, its device chain and whether a launcher clip plays.
 */
package unnamed;

import com.bitwig.flt.document.core.master.g2L;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class xJo {

    private static final AtomicLong IDS = new AtomicLong();

    public final long id = IDS.incrementAndGet();
    public String name;
    public g2L project;
    public boolean launcher;
    public final List<Object> clips = new CopyOnWriteArrayList<>();
    public final List<Object> devices = new CopyOnWriteArrayList<>();

    public xJo(String name) {
        this.name = name;
    }

    /** The track's arranger lane. */
    public interface Lane { List<Object> cfM(); }

    /** The track's lanes. */
    public interface Lanes { Lane iAj(); }

    public Object kFU() { return id; }
    public String cb_() { return name; }
    public Lanes HVx() { return () -> () -> clips; }

    public Object UNj(Class<?> type) {
        return type.isInstance(project) ? project : null;
    }
}
