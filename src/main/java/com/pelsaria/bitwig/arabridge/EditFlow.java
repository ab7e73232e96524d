/*
 * Turns a clip selection into a pending edit for a bridge plug-in instance on the clip's track.
 * edit() finds the track, maps the clips onto region ids, then shows or inserts the bridge device
 * and records a Pending entry keyed by track id. flush() completes the job. It sends an edit
 * message to each bridge that is bound, has already been sent its payload and matches the pending
 * descriptor, and consumes the entry. The static map is the only state linking the two calls. A
 * newer pick on the same track replaces the older one.
 */
package com.pelsaria.bitwig.arabridge;

import bml.actions.ActionContext;

import com.bitwig.flt.document.core.master.device.xWe;
import com.bitwig.flt.document.core.master.g2L;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.TWN;
import unnamed.big;
import unnamed.kbG;
import unnamed.la1;
import unnamed.ocL;
import unnamed.xJo;

/**
 * Opens the selected audio clips in an ARA plug-in: the plug-in is inserted on the track
 * when no bridge for it exists, and the matched regions are remembered until the bridge
 * instance is bound and ready to receive the edit.
 */
final class EditFlow {

    /** Never auto-edit once the pick has gone stale. */
    private static final long TIMEOUT_MS = 60_000;

    /** A clip selection waiting for its bridge instance to finish loading. */
    record Pending(String trackId, String descriptor,
        List<String> ids, long since) {
    }

    /** trackId -> the pending selection. One pick per track at a time. */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    private EditFlow() {
    }

    /** The audio clips in the action context's selection. */
    static List<TWN> selectedClips(final ActionContext context) {
        // A null context or a selection of any other type yields an empty list rather than
        // failing.
        if (context == null || !(context.selection() instanceof final big selection)) {
            return List.of();
        }
        return clips(selection.UNj().SQN());
    }

    /** The audio clips selected in any open project's arranger. */
    static List<TWN> arrangerSelection() {
        final List<TWN> clips = new ArrayList<>();
        for (final g2L project : ProjectModel.projects()) {
            // Results are concatenated project by project, with no de-duplication across projects.
            clips.addAll(clips(project.wIw().FzB().RDJ().SQN()));
        }
        return clips;
    }

    /** Narrows a selection to clips on a track, chasing cursors and view wrappers. */
    private static List<TWN> clips(final kbG selection) {
        // A null selection and a null item list both give an empty result.
        final List<?> items = selection == null ? null : selection.bJ_();
        if (items == null) {
            return List.of();
        }
        // The LinkedHashSet drops a clip reached through several items, such as the clip itself
        // and a cursor on it, while keeping the order in which clips were first seen.
        final Set<TWN> clips = new LinkedHashSet<>();
        // Iterates over a copy, so changes to the selection's own list cannot disturb the walk.
        for (final Object item : new ArrayList<>(items)) {
            final TWN clip = clipOf(item);
            // Keeps only clips whose wIw() is an xJo.
            if (clip != null && clip.wIw() instanceof xJo) {
                clips.add(clip);
            }
        }
        return new ArrayList<>(clips);
    }

    /**
     * Tries the item itself, then a la1's bB(), then an ocL's UNj(TWN.class). Anything else yields
     * null and is skipped.
     */
    private static TWN clipOf(final Object item) {
        if (item instanceof final TWN clip) {
            return clip;
        }
        if (item instanceof final la1 cursor && cursor.bB() instanceof final TWN clip) {
            return clip;
        }
        if (item instanceof final ocL model && model.UNj(TWN.class) instanceof final TWN clip) {
            return clip;
        }
        return null;
    }

    /**
     * Opens the clips in a plug-in: map them onto regions, show the bridge that exists -
     * or insert one - and queue the edit until the instance's hello lands.
     */
    static String edit(final List<TWN> clips, final String descriptor, final String engine) {
        if (clips.isEmpty()) {
            return "select an audio clip first";
        }
        // Only the first clip's track is used. Selected clips on other tracks match no region
        // below, so the returned message leaves them out of its count.
        final xJo track = (xJo) clips.get(0).wIw();
        if (!(track.UNj(g2L.class) instanceof final g2L project)) {
            return "the clip is not in an open project";
        }
        final String trackId = String.valueOf(track.kFU());
        // Keeps the ids of this track's regions whose clip is selected. Selecting 2 clips where
        // only 1 has a readable region yields one id.
        final List<ProjectModel.Region> picked = ProjectModel.readClips(project, track, trackId)
            .regions().stream().filter(region -> clips.contains(region.clip())).toList();
        final List<String> ids = picked.stream().map(ProjectModel.Region::id).toList();
        final long edited = picked.stream().map(ProjectModel.Region::clip).distinct().count();
        if (ids.isEmpty()) {
            return "the clip has no audio file the ARA plug-in can read";
        }
        // Uses the first bridge on the track with the same descriptor. A new one is inserted at
        // index 0 only when none exists.
        final ProjectModel.Bridge instance = ProjectModel.bridgeDevices(track).stream()
            .filter(bridge -> bridge.descriptor().equals(descriptor))
            .findFirst().orElse(null);
        if (instance == null) {
            // A non-null insertion error is returned unchanged and nothing is queued.
            final String error = BitwigOps.insertClap(track, descriptor, 0);
            if (error != null) {
                return error;
            }
        } else {
            final xWe device = BitwigOps.findClap(track, instance.deviceId());
            // If the stored device id no longer resolves, no window opens but the edit is still
            // queued.
            if (device != null) {
                // Show the existing bridge's window.
                BitwigOps.showWindow(device, true);
            }
        }
        // Replaces any earlier pick for this track and restarts its timeout.
        PENDING.put(trackId, new Pending(trackId, descriptor, ids, System.currentTimeMillis()));
        ArabridgeMod.MOD.log("edit " + ids.size() + " regions on '" + track.cb_()
            + "' with " + descriptor + (instance == null ? " (inserted)" : ""));
        // For example, inserting engine X for 2 clips on 'Vox' returns "X added to 'Vox', editing
        // 2 clips".
        return (instance == null ? engine + " added to '" + track.cb_() + "'" : engine)
            + ", editing " + edited + (edited == 1 ? " clip" : " clips");
    }

    /**
     * Drops picks older than the timeout, then sends {@code edit} to each bound bridge
     * whose track has a pending pick for its descriptor and that has already been sent
     * its payload.
     */
    static void flush(final List<BridgeServer.Peer> bridges) {
        final long now = System.currentTimeMillis();
        // Expired picks are removed before matching. A pick made at 1000 ms is dropped at 61001 ms
        // (60001 is over 60000) but still kept at exactly 61000 ms.
        PENDING.values().removeIf(pending -> now - pending.since() > TIMEOUT_MS);
        for (final BridgeServer.Peer peer : bridges) {
            final Pending pending = PENDING.get(peer.trackId);
            // All four conditions must hold. Otherwise the pick stays queued for a later flush
            // until it expires.
            if (pending == null || !peer.descriptor.equals(pending.descriptor())
                || !peer.bound || peer.lastSent.isEmpty()) {
                continue;
            }
            // Removed before sending, so each pick goes out at most once. A second peer with the
            // same trackId finds no entry.
            PENDING.remove(peer.trackId);
            final Map<String, Object> edit = new LinkedHashMap<>();
            edit.put("type", "edit");
            edit.put("clips", pending.ids());
            peer.sendAsync(Json.write(edit));
        }
    }
}
