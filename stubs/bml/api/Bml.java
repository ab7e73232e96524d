/*
 * Stand-in for the mod loader's Bml entry point; not the real loader. A mod's resources live under
 * <root>/<id>/<name>, the root taken from the system property bml.mods (default stubs/mods).
 */
package bml.api;

import java.nio.file.Path;

public final class Bml {

    private Bml() {}

    public static Mod mod(String id) {
        return new Mod(id);
    }

    /** One mod's handle: its folders, its log and its settings. */
    public static final class Mod {
        private final String id;
        private final Settings settings = new Settings();

        Mod(String id) {
            this.id = id;
        }

        public Path resource(String name) {
            return Path.of(System.getProperty("bml.mods", "stubs/mods"), id, name).toAbsolutePath();
        }

        public void log(String message) {
            System.out.println("[" + id + "] " + message);
        }

        public void log(String message, Throwable error) {
            log(message + ": " + error);
        }

        public Settings settings() {
            return settings;
        }
    }
}
