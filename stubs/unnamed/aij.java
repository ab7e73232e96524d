/*
 * Stand-in for the host's plug-in hosting settings; not the real host.
 * Gives each plug-in factory its hosting mode, and a mode its sandbox group.
 */
package unnamed;

import com.bitwig.flt.device.CuM;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class aij {

    public final Map<String, aim> modes = new ConcurrentHashMap<>();
    public aim byDefault = aim.IwV;

    public aim cfM(CuM factory, String format, String architecture) {
        return modes.getOrDefault(String.valueOf(factory.Hnt()), byDefault);
    }

    /** Individually gives each plug-in its own group; by format, one group per format. */
    public static String cfM(aim mode, CuM factory, String format, String architecture) {
        return switch (mode) {
            case IwV -> "plugin:" + factory.Hnt() + ":" + architecture;
            case FzB -> "format:" + format + ":" + architecture;
        };
    }
}
