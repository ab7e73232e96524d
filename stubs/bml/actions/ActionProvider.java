/* Stand-in for the mod loader's action provider interface; not the real loader. */
package bml.actions;

public interface ActionProvider {
    void declare(Actions actions);
}
