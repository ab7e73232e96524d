/* Stand-in for the mod loader's menu reference; not the real loader. */
package bml.actions;

public record Menu(String selection) {
    public static Menu selection(String kind) {
        return new Menu(kind);
    }
}
