/*
 * Stand-in for the host application; not the real host. Holds the open documents, whether the
 * preferences are loaded, and the plug-in locations.
 */
package com.bitwig.flt.app;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.pPb;

public final class CHR {

    private static final CHR APP = new CHR();

    public final pPb documents = new pPb();
    public volatile boolean preferencesLoaded;
    public final List<File> pluginLocations = new CopyOnWriteArrayList<>();

    public static CHR Grk() { return APP; }

    public pPb Nnn() { return documents; }

    /** Adds a plug-in location: null when added, else why not. */
    public String addPluginLocation(File folder) {
        if (!folder.isDirectory()) return "not a folder: " + folder;
        if (pluginLocations.contains(folder)) return "already a plug-in location: " + folder;
        pluginLocations.add(folder);
        return null;
    }
}
