/*
 * Stand-in for the mod loader's action registry; not the real loader. Keeps every declared action
 * and submenu so that the host can list and run them.
 */
package bml.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Actions {

    public final Map<String, String> categories = new LinkedHashMap<>();
    public final List<Action> actions = new ArrayList<>();
    public final List<Submenu> submenus = new ArrayList<>();

    public void category(String id, String title) {
        categories.put(id, title);
    }

    public Action action(String id, String title) {
        Action action = new Action(id, title);
        actions.add(action);
        return action;
    }

    public Submenu submenu(String id, String title) {
        Submenu submenu = new Submenu(id, title);
        submenus.add(submenu);
        return submenu;
    }

    /** The action with that id, top level or in a submenu, or null. */
    public Action find(String id) {
        List<Action> all = new ArrayList<>(actions);
        submenus.forEach(submenu -> all.addAll(submenu.actions));
        return all.stream().filter(action -> action.id.equals(id)).findFirst().orElse(null);
    }

    /** One action and what its builder was told. */
    public static final class Action {
        public final String id;
        public final String title;
        public final List<Menu> menus = new ArrayList<>();
        public String category;
        private Predicate<ActionContext> visible = context -> true;
        private Consumer<ActionContext> run = context -> {};

        Action(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Action category(String id) {
            category = id;
            return this;
        }

        public Action in(Menu... in) {
            menus.addAll(List.of(in));
            return this;
        }

        public Action visibleWhen(Predicate<ActionContext> when) {
            visible = when;
            return this;
        }

        public Action onRun(Consumer<ActionContext> onRun) {
            run = onRun;
            return this;
        }

        public boolean visible(ActionContext context) {
            return visible.test(context);
        }

        public void run(ActionContext context) {
            run.accept(context);
        }
    }
}
