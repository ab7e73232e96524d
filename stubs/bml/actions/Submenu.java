/* Stand-in for the mod loader's submenu builder; not the real loader. */
package bml.actions;

import java.util.ArrayList;
import java.util.List;

public final class Submenu {

    public final String id;
    public final String title;
    public final List<Menu> menus = new ArrayList<>();
    public final List<Actions.Action> actions = new ArrayList<>();

    Submenu(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public Submenu in(Menu... in) {
        menus.addAll(List.of(in));
        return this;
    }

    public Actions.Action action(String id, String title) {
        Actions.Action action = new Actions.Action(id, title);
        actions.add(action);
        return action;
    }
}
