/*
 * Stand-in for the mod loader's settings store; not the real loader. Keeps the values in memory.
 */
package bml.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {

    private final Map<String, Boolean> values = new ConcurrentHashMap<>();

    public boolean getBoolean(String key, boolean byDefault) {
        return values.getOrDefault(key, byDefault);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
