/* Stand-in for the mod loader's preference section; not the real loader. */
package bml.preferences;

public record Section(String page, String id, String title) {}
