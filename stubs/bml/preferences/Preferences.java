/*
 * Stand-in for the mod loader's preference registry; not the real loader. Keeps the declared
 * checkboxes so that the host can show and change them.
 */
package bml.preferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Preferences {

    public final Map<String, String> pages = new LinkedHashMap<>();
    public final List<Checkbox> checkboxes = new ArrayList<>();

    public String page(String id, String title) {
        pages.put(id, title);
        return id;
    }

    public Section section(String page, String id, String title) {
        return new Section(page, id, title);
    }

    public Checkbox checkbox(String key, String label) {
        Checkbox checkbox = new Checkbox(key, label);
        checkboxes.add(checkbox);
        return checkbox;
    }

    /** One checkbox, bound to the mod's getter and setter. */
    public static final class Checkbox {
        public final String key;
        public final String label;
        public Section section;
        private BooleanSupplier getter;
        private Consumer<Boolean> setter;

        Checkbox(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public Checkbox in(Section in) {
            section = in;
            return this;
        }

        public Checkbox value(BooleanSupplier get, Consumer<Boolean> set) {
            getter = get;
            setter = set;
            return this;
        }

        public boolean get() {
            return getter.getAsBoolean();
        }

        public void set(boolean value) {
            setter.accept(value);
        }
    }
}
