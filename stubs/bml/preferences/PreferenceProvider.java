/* Stand-in for the mod loader's preference provider interface; not the real loader. */
package bml.preferences;

public interface PreferenceProvider {
    void declare(Preferences preferences);
}
