/*
 * Registers the mod's actions with the bml action API: three actions that report status, start a
 * rescan or resend clips, a Bounce entry in arranger clip menus, and an "Edit with ARA" submenu
 * with one entry per plug-in from the last scan. declare calls ArabridgeMod.start first, so the
 * server and the project watcher are running before any action can run. Every action reports its
 * result through ArabridgeMod.toast. The submenu list is read once, when declare runs, so plug-ins
 * found by a later scan only appear after declare runs again.
 */
package com.pelsaria.bitwig.arabridge;

import bml.actions.ActionContext;
import bml.actions.ActionProvider;
import bml.actions.Actions;
import bml.actions.Menu;
import bml.actions.Submenu;

import java.util.List;

import unnamed.xJo;

/** The ARA Bridge actions and clip context-menu entries. */
public final class ArabridgeActions implements ActionProvider {

    private static final String CATEGORY = "ara_bridge";

    @Override
    public void declare(Actions ui) {
        // start returns at once after its first call, so running it on every declare is harmless.
        ArabridgeMod.start();
        ui.category(CATEGORY, "ARA");

        ui.action("ara_bridge_status", "ARA Bridge: Status")
            .category(CATEGORY)
            .onRun(c -> ArabridgeMod.toast(ArabridgeMod.status()));

        ui.action("ara_bridge_scan", "ARA Bridge: Scan for ARA Plug-ins")
            .category(CATEGORY)
            .onRun(c -> ArabridgeMod.toast(ArabridgeMod.scan()));

        ui.action("ara_bridge_resync", "ARA Bridge: Resync Clips")
            .category(CATEGORY)
            .onRun(c -> { ArabridgeMod.resync(); ArabridgeMod.toast("clips sent again"); });

        ui.action("ara_bridge_bounce", "Bounce ARA Edits")
            .in(Menu.selection("arranger_clip"), Menu.selection("arranger_audio_note"),
                Menu.selection("arranger_clip_audio_note"))
            .category(CATEGORY)
            .visibleWhen(c -> ArabridgeSettings.MenuItem.BOUNCE.shown() && onAraTrack(c))
            .onRun(c -> ArabridgeMod.toast(
                BounceFlow.bounce(EditFlow.selectedClips(c), ArabridgeMod.bridges())));

        // One submenu item per scanned ARA plug-in.
        List<PluginScan.Entry> plugins = PluginScan.read();
        if (plugins.isEmpty()) {
            // No scan results, so no submenu.
            return;
        }

        Submenu edit = ui.submenu("edit_with_ara", "Edit with ARA")
            .in(Menu.selection("arranger_clip"), Menu.selection("arranger_audio_note"),
                Menu.selection("arranger_clip_audio_note"));

        for (PluginScan.Entry plugin : plugins) {
            // Builds a unique action id from the CLAP id by dropping its first
            // ProjectModel.PLUGIN_PREFIX.length() characters and turning every character that is
            // not a letter or digit into an underscore. For example, "com.pelsaria.arabridge.x-y"
            // gives ".x-y", then "_x_y", then "ara_bridge_edit_x_y". An id shorter than that
            // prefix makes substring throw.
            String menuId = "ara_bridge_edit"
                + plugin.clapId().substring(ProjectModel.PLUGIN_PREFIX.length())
                    .replaceAll("[^A-Za-z0-9]", "_");
            edit.action(menuId, "Edit in " + plugin.name())
                .category(CATEGORY)
                .visibleWhen(c -> ArabridgeSettings.MenuItem.EDIT.shown()
                    && !EditFlow.selectedClips(c).isEmpty())
                .onRun(c -> ArabridgeMod.toast(
                    EditFlow.edit(EditFlow.selectedClips(c), plugin.clapId(), plugin.name())));
        }
    }

    /** Whether any selected clip is on a track that has an ARA bridge device. */
    private static boolean onAraTrack(ActionContext c) {
        // Casts each selected clip's wIw() result to xJo and asks ProjectModel whether it has any
        // bridge devices. Returns false when nothing is selected.
        return EditFlow.selectedClips(c).stream()
            .anyMatch(clip -> !ProjectModel.bridgeDevices((xJo) clip.wIw()).isEmpty());
    }
}
