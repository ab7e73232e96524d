/*
 * Executes debug commands that arrive as ctl messages and builds a reply map, which the caller
 * serializes back to the peer that asked. run() dispatches on the cmd string and resolves the
 * target track by name or id across all open projects. It then delegates to BitwigOps,
 * ProjectModel, EditFlow and BounceFlow. Every reply carries type ctl-reply and echoes cmd, and
 * failures become an error entry instead of propagating to the reader.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.document.core.master.device.xWe;
import com.bitwig.flt.document.core.master.g2L;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.TWN;
import unnamed.xJo;

/**
 * The control channel over the bridge socket: a command arrives as a {@code ctl} message
 * and the reply goes back on the same connection.
 *
 * <p>It is powerful (insert, replace, edit, bounce, raw bridge commands), so it answers
 * only while the {@code debug} marker file exists in the runtime directory.
 */
final class Control {

    private Control() {
    }

    /** The marker that turns the control channel on. */
    static boolean enabled() {
        // Checks the file system on every call without caching, so creating or deleting the marker
        // takes effect on the next ctl message.
        return Files.exists(ArabridgeMod.runtime().resolve("debug"));
    }

    /** Runs one command on the calling thread and builds its reply. */
    static Map<String, Object> run(final Map<String, Object> command, final BridgeServer server) {
        // A LinkedHashMap keeps type and cmd first in the serialized reply.
        final Map<String, Object> reply = new LinkedHashMap<>();
        final String cmd = Json.str(command.get("cmd"));
        reply.put("type", "ctl-reply");
        reply.put("cmd", cmd);
        try {
            switch (cmd) {
                // For insert and replace, the error entry holds whatever BitwigOps returns. window
                // adds no entry, so its successful reply is only type and cmd.
                case "state" -> reply.put("tracks", state());
                case "insert" -> reply.put("error",
                    BitwigOps.insertClap(track(command), plugin(command), Json.integer(command.get("index"))));
                case "replace" -> reply.put("error",
                    BitwigOps.replaceWithClap(track(command), plugin(command),
                        Json.integer(command.get("index"))));
                case "window" -> window(track(command), plugin(command),
                    Boolean.TRUE.equals(command.get("open")));
                case "edit" -> reply.put("result",
                    edit(track(command), plugin(command), Json.integer(command.get("clip"))));
                case "bounce" -> reply.put("result",
                    BounceFlow.bounce(ProjectModel.clips(track(command)), server.bridges()));
                case "selection" -> reply.put("clips", EditFlow.arrangerSelection().stream()
                    .map(clip -> clip.dH_() + " @" + clip.x3t()).toList());
                case "expression" -> reply.put("events",
                    BitwigOps.setExpression(track(command), "gain".equals(command.get("kind")),
                        Json.number(command.get("from")), Json.number(command.get("to"))));
                case "sample" -> reply.put("events", BitwigOps.replaceSample(
                    track(command), new File(Json.str(command.get("path")))));
                // Re-serializes msg and forwards it to matching bridges. The count reports how
                // many sends were queued, not how many were delivered.
                case "send" -> reply.put("sent", send(server, Json.str(command.get("track")),
                    Json.write(command.get("msg"))));
                default -> reply.put("error", "unknown command");
            }
        } catch (final RuntimeException ex) {
            // Any RuntimeException becomes the error text and is logged, including the
            // IllegalArgumentException thrown by track(), window() and edit().
            reply.put("error", String.valueOf(ex));
            ArabridgeMod.MOD.log("control " + cmd + " failed", ex);
        }
        return reply;
    }

    private static String plugin(final Map<String, Object> command) {
        return Json.str(command.get("plugin"));
    }

    /**
     * Returns the first track, in ProjectModel order, whose name or id string equals the key. For
     * example, key '12' matches a track named '12' or a track with id 12, whichever comes first,
     * and no match throws.
     */
    private static xJo track(final Map<String, Object> command) {
        final String name = Json.str(command.get("track"));
        for (final g2L project : ProjectModel.projects()) {
            for (final xJo track : ProjectModel.tracks(project)) {
                if (name.equals(track.cb_()) || name.equals(String.valueOf(track.kFU()))) {
                    return track;
                }
            }
        }
        throw new IllegalArgumentException("no track " + name);
    }

    /** The tracks of all open projects with their devices, clips and regions. */
    private static List<Object> state() {
        final List<Object> tracks = new ArrayList<>();
        for (final g2L project : ProjectModel.projects()) {
            for (final xJo track : ProjectModel.tracks(project)) {
                final Map<String, Object> state = new LinkedHashMap<>();
                state.put("name", track.cb_());
                state.put("id", String.valueOf(track.kFU()));
                state.put("launcher", BitwigOps.launcherActive(track));
                final List<Object> devices = new ArrayList<>();
                for (final Object device : BitwigOps.devices(track)) {
                    final Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("class", device.getClass().getSimpleName());
                    if (device instanceof final xWe clap && clap.AeR() != null) {
                        entry.put("clap", clap.AeR().Bpn());
                        entry.put("id", String.valueOf(clap.kFU()));
                        entry.put("window", clap.AeR().PD3().getBoolValue());
                    }
                    devices.add(entry);
                }
                state.put("devices", devices);
                state.put("clips", ProjectModel.clips(track).stream()
                    .map(clip -> {
                        // A positional row of seven clip values, then at index 7 a list of
                        // five-value event rows. Consumers must read it by index. List.of rejects
                        // null elements, so any null here fails the whole command with an error
                        // reply.
                        final List<Object> row = new ArrayList<>(List.of(
                            clip.x3t(), clip.nfq(), clip.dL_(), clip.UNj(),
                            String.valueOf(clip.dH_()),
                            System.identityHashCode(clip.z()),
                            clip.dC_()));
                        row.add(ProjectModel.events(clip).stream()
                            .map(event -> List.of(event.x3t(), event.nfq(),
                                event.dL_(), event.UNj(), event.hDc()))
                            .toList());
                        return row;
                    }).toList());
                // Regions are read with the track id as key and rendered through Region.json.
                state.put("regions", ProjectModel
                    .readClips(project, track, String.valueOf(track.kFU()))
                    .regions().stream().map(ProjectModel.Region::json).toList());
                tracks.add(state);
            }
        }
        return tracks;
    }

    /**
     * Acts only on the first matching device. When none matches, the exception reaches run, which
     * turns it into an error reply.
     */
    private static void window(final xJo track, final String descriptor, final boolean open) {
        final xWe clap = BitwigOps.firstClap(track, descriptor);
        if (clap == null) {
            throw new IllegalArgumentException("no " + descriptor + " on the track");
        }
        BitwigOps.showWindow(clap, open);
    }

    /**
     * clip is an index into ProjectModel.clips(track), valid from 0 to size minus 1; with 3 clips,
     * index 3 throws. The descriptor is passed as the engine name too, so the result text names
     * the descriptor.
     */
    private static String edit(final xJo track, final String descriptor, final int clip) {
        final List<TWN> clips = ProjectModel.clips(track);
        if (clip < 0 || clip >= clips.size()) {
            throw new IllegalArgumentException("no clip " + clip);
        }
        return EditFlow.edit(List.of(clips.get(clip)), descriptor, descriptor);
    }

    /**
     * Matches the key against each bridge's hello track name or trackId. Peers without a hello are
     * never counted, so 0 means no handshaken bridge matched.
     */
    private static int send(final BridgeServer server, final String trackKey, final String json) {
        int sent = 0;
        for (final BridgeServer.Peer peer : server.bridges()) {
            if (trackKey.equals(peer.track) || trackKey.equals(peer.trackId)) {
                peer.sendAsync(json);
                sent++;
            }
        }
        return sent;
    }
}
