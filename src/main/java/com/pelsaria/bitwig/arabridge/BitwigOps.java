/*
 * The mod's only door into Bitwig's model: reading device chains and the launcher state, inserting,
 * replacing, moving and showing CLAP devices, registering the plug-in folder, and rewriting audio
 * events (expressions, samples, bounced files). Every method works on the live model, so callers
 * run it on Bitwig's UI thread.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.document.core.master.device.xWe;
import com.bitwig.flt.document.core.master.g2L;
import com.bitwig.flt.document.core.master.qjn;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.TWN;
import unnamed.ZSi;
import unnamed.ocL;
import unnamed.vOB;
import unnamed.xJo;

/** Operations on Bitwig's document model. */
final class BitwigOps {

    private BitwigOps() {}

    /** The track's device chain in order; CLAP devices are xWe. */
    static List<?> devices(xJo track) {
        return track.devices;
    }

    /** Whether a launcher clip plays on the track instead of its arranger clips. */
    static boolean launcherActive(xJo track) {
        return track.launcher;
    }

    /** Inserts a new CLAP device at index: null when done, else the error text. */
    static String insertClap(xJo track, String descriptor, int index) {
        if (index < 0 || index > track.devices.size()) {
            return "index " + index + " is outside the chain of " + track.devices.size() + " devices";
        }
        track.devices.add(index, new xWe(descriptor));
        return null;
    }

    /** Replaces the device at index with a new CLAP device: null when done, else the error text. */
    static String replaceWithClap(xJo track, String descriptor, int index) {
        if (index < 0 || index >= track.devices.size()) {
            return "no device at index " + index + " in the chain of " + track.devices.size() + " devices";
        }
        track.devices.set(index, new xWe(descriptor));
        return null;
    }

    /** The first CLAP device with that plug-in id, or null. */
    static xWe firstClap(xJo track, String descriptor) {
        for (Object device : track.devices) {
            if (device instanceof xWe clap && descriptor.equals(clap.AeR().Bpn())) return clap;
        }
        return null;
    }

    /** The CLAP device with that device id, or null. */
    static xWe findClap(xJo track, String deviceId) {
        for (Object device : track.devices) {
            if (device instanceof xWe clap && String.valueOf(clap.kFU()).equals(deviceId)) return clap;
        }
        return null;
    }

    static void showWindow(xWe clap, boolean open) {
        clap.AeR().PD3().open = open;
    }

    /** Moves the device to the front of its track; whether it moved it. */
    static boolean moveToFront(String trackId, String deviceId) {
        for (g2L project : ProjectModel.projects()) {
            for (xJo track : ProjectModel.tracks(project)) {
                if (!String.valueOf(track.kFU()).equals(trackId)) continue;
                xWe clap = findClap(track, deviceId);
                if (clap == null || track.devices.indexOf(clap) <= 0) return false;
                track.devices.remove(clap);
                track.devices.add(0, clap);
                return true;
            }
        }
        return false;
    }

    static boolean preferencesReady() {
        return CHR.Grk().preferencesLoaded;
    }

    /** Adds the folder to Bitwig's plug-in locations: null on success, else Bitwig's error. */
    static String addPluginLocation(File folder) {
        return CHR.Grk().addPluginLocation(folder);
    }

    /** Sets every event's gain or pan expression to a ramp over the event; how many changed. */
    static Object setExpression(xJo track, boolean gain, double from, double to) {
        Set<ocL> events = events(track);
        for (ocL event : events) {
            ZSi ramp = new ZSi();
            ramp.points.add(new vOB(event.NC(), from, 0.0, false));
            ramp.points.add(new vOB(event.NC() + event.nfq(), to, 0.0, false));
            if (gain) event.expressions.gain = ramp;
            else event.expressions.pan = ramp;
        }
        return events.size();
    }

    /** Makes every event of the track play file; how many changed. */
    static Object replaceSample(xJo track, File file) {
        Set<ocL> events = events(track);
        events.forEach(event -> event.source = new qjn(file));
        return events.size();
    }

    /**
     * For each region with a finished bounce, the events of its clip that play the region's source
     * play the bounced file instead. Returns the toast text.
     */
    static String applyBounce(BounceFlow.Request request, Map<String, File> done) {
        xJo track = request.track();
        Set<String> applied = new LinkedHashSet<>();
        for (ProjectModel.Region region : ProjectModel.readClips(request.project(), track,
                String.valueOf(track.kFU())).regions()) {
            File bounced = done.get(region.modification());
            if (bounced == null) continue;
            for (ocL event : ProjectModel.events(region.clip())) {
                if (event.Scv() != null && event.Scv().LaE() != null
                        && event.Scv().LaE().getAbsolutePath().equals(region.path())) {
                    event.source = new qjn(bounced);
                    applied.add(region.modification());
                }
            }
        }
        return "applied " + applied.size() + " bounced files to '" + track.cb_() + "'";
    }

    /** The audio events of the track's clips, each once even where clips share content. */
    private static Set<ocL> events(xJo track) {
        Set<ocL> events = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TWN clip : ProjectModel.clips(track)) events.addAll(ProjectModel.events(clip));
        return events;
    }
}
