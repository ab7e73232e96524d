/*
 * Declares the mod's preferences page and the two clip-menu toggles it stores. Each MenuItem binds
 * a settings key to a checkbox in the "ARA Bridge" section of the Mods page. ArabridgeActions
 * reads shown() in its visibleWhen checks, so a change applies the next time a clip menu opens.
 */
package com.pelsaria.bitwig.arabridge;

import bml.api.Settings;
import bml.preferences.PreferenceProvider;
import bml.preferences.Preferences;
import bml.preferences.Section;

/** The mod's preferences page. */
public final class ArabridgeSettings implements PreferenceProvider {

    enum MenuItem {
        EDIT("menu_edit", "Show Edit with ARA in clip menus", true),
        BOUNCE("menu_bounce", "Show Bounce ARA Edits in clip menus", false);

        /**
         * Set when the enum initializes, which reads ArabridgeMod.MOD and so initializes that
         * class first.
         */
        private static final Settings STORE = ArabridgeMod.MOD.settings();

        private final String key;
        private final String label;
        private final boolean byDefault;

        MenuItem(String key, String label, boolean byDefault) {
            this.key = key;
            this.label = label;
            this.byDefault = byDefault;
        }

        /**
         * Returns the stored value or the default: EDIT is on and BOUNCE is off until the user
         * changes them.
         */
        boolean shown() {
            return STORE.getBoolean(key, byDefault);
        }

        void show(boolean shown) {
            STORE.putBoolean(key, shown);
        }
    }

    @Override
    public void declare(Preferences prefs) {
        Section section = prefs.section(
            prefs.page("mods", "Mods"), "ara-bridge", "ARA Bridge");
        // One checkbox per constant, reading through shown and writing through show; a new
        // constant gets its checkbox with no other change here.
        for (MenuItem item : MenuItem.values()) {
            prefs.checkbox(item.key, item.label)
                .in(section)
                .value(item::shown, item::show);
        }
    }
}
