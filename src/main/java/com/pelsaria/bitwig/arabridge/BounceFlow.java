/*
 * Renders tracks' ARA edits to WAV files in two steps, linked by a random request id. bounce
 * groups the selected clips by their wIw() xJo and finds the bound peer for each group. It
 * reserves one target file per distinct modification, keeps a Request in PENDING, and sends the
 * peer a "bounce" message that lists the jobs. bounced handles the reply: it removes the Request,
 * collects errors and deletes reserved files left empty. It then either reports the errors or
 * hands the finished files to BitwigOps.applyBounce.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.document.core.master.g2L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.TWN;
import unnamed.xJo;

/** Bounce ARA edits to WAV files. */
final class BounceFlow {

    private BounceFlow() {}

    /**
     * files maps each modification to the target file reserved for it.
     */
    record Request(String id, g2L project, xJo track, 
        String plugin, Map<String, File> files) {}

    /**
     * Only bounced removes entries, so a request whose reply never arrives stays here.
     */
    private static final Map<String, Request> PENDING = new ConcurrentHashMap<>();

    static String bounce(List<TWN> clips, List<BridgeServer.Peer> peers) {
        if (clips.isEmpty()) {
            return "select an audio clip first";
        }
        // One bounce per track of the selected clips.
        Set<xJo> tracks = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicates and keeps the order in which clips were selected.
        for (TWN clip : clips) {
            tracks.add((xJo) clip.wIw());
        }
        List<String> started = new ArrayList<>();
        for (xJo track : tracks) {
            String error = bounce(track, peers);
            // Stops at the first failing group; requests already sent for earlier groups keep
            // running.
            if (error != null) {
                return error;
            }
            started.add("'" + track.cb_() + "'");
        }
        return "bouncing ARA edits on " + String.join(", ", started);
    }

    private static String bounce(xJo track, List<BridgeServer.Peer> peers) {
        if (!(track.UNj(g2L.class) instanceof g2L project)) {
            return "the clip is not in an open project";
        }
        BridgeServer.Peer peer = peers.stream()
            .filter(p -> p.trackId.equals(String.valueOf(track.kFU())) && p.bound)
            .findFirst().orElse(null);
        if (peer == null) {
            return "'" + track.cb_() + "' has no running ARA plug-in";
        }

        File folder = project.iHb().MRY();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return "cannot create " + folder;
        }
        // One target file per distinct modification.
        Map<String, File> targets = new LinkedHashMap<>();
        // computeIfAbsent calls target only for the first region of each modification, so regions
        // that share one also share a file.
        for (ProjectModel.Region region : ProjectModel.readClips(project, track, peer.trackId).regions()) {
            targets.computeIfAbsent(region.modification(), m -> target(
                folder, new File(region.path()), peer.plugin));
        }
        if (targets.isEmpty()) {
            return "'" + track.cb_() + "' has no audio the ARA plug-in plays";
        }

        String id = UUID.randomUUID().toString();
        PENDING.put(id, new Request(id, project, track, peer.plugin, targets));

        List<Map<String, Object>> jobs = new ArrayList<>();
        targets.forEach((modification, path) -> jobs.add(Map.of(
            "modification", modification, "path", path.getAbsolutePath())));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", "bounce");
        request.put("id", id);
        request.put("jobs", jobs);
        peer.sendAsync(Json.write(request));
        ArabridgeMod.MOD.log("bounce " + id + ": " + targets.size() + " files for '" + track.cb_() + "'");
        // null tells the caller that this group's bounce was sent.
        return null;
    }

    /** Pick a free file name. Reserved with createNewFile so concurrent bounces don't share one. */
    private static File target(File folder, File source, String plugin) {
        // Only the last extension is dropped. For example, "Take 1.aif" with plugin P gives "Take
        // 1 (P).wav", then "Take 1 (P) 2.wav", "Take 1 (P) 3.wav" and so on while those names
        // exist.
        String base = source.getName().replaceFirst("\\.[^.]*$", "") + " (" + plugin + ")";
        File result = new File(folder, base + ".wav");
        for (int i = 2; result.exists(); i++) {
            result = new File(folder, base + " " + i + ".wav");
        }
        try {
            // false means the file appeared after the exists check. That is logged, and the name
            // is used anyway.
            if (!result.createNewFile()) {
                ArabridgeMod.MOD.log("bounce target already taken: " + result);
            }
        } catch (IOException e) {
            ArabridgeMod.MOD.log("cannot reserve " + result + ": " + e.getMessage());
        }
        return result;
    }

    static void bounced(Map<String, Object> message) {
        // An unknown or already handled id is ignored.
        Request request = PENDING.remove(Json.str(message.get("id")));
        if (request == null) {
            return;
        }

        List<String> errors = new ArrayList<>();
        if (!Json.str(message.get("error")).isEmpty()) {
            errors.add(Json.str(message.get("error")));
        }
        Map<String, File> done = new LinkedHashMap<>();
        if (message.get("results") instanceof List<?> results) {
            for (Object entry : results) {
                if (!(entry instanceof Map<?, ?> result)) {
                    continue;
                }
                String modification = Json.str(result.get("modification"));
                String error = Json.str(result.get("error"));
                // A result counts as done only with an empty error and a modification that was
                // requested; anything else adds its error text.
                if (error.isEmpty() && request.files().containsKey(modification)) {
                    done.put(modification, request.files().get(modification));
                } else {
                    errors.add(error);
                }
            }
        }
        // Remove reserved files that got no result.
        request.files().forEach((modification, file) -> {
            // Only zero-length files are deleted, so a partly written file with no success result
            // stays on disk.
            if (!done.containsKey(modification) && file.length() == 0 && !file.delete()) {
                ArabridgeMod.MOD.log("cannot remove empty " + file);
            }
        });
        // Any error, even alongside successes, skips applyBounce; finished files remain in the
        // folder.
        if (!errors.isEmpty()) {
            ArabridgeMod.toast("bounce of '" + request.track().cb_() + "' failed: "
                + String.join("; ", errors));
            return;
        }

        ArabridgeMod.toast(BitwigOps.applyBounce(request, done));
    }
}
