/*
 * Holds the mod's process-wide state and the periodic loop that keeps each ARA bridge in step with
 * the open project. start runs once: it opens the BridgeServer socket in the runtime folder,
 * installs the shipped plug-in, starts a plug-in scan and schedules tick (1000 ms delay, 400 ms
 * period). On each tick, the plug-in folder is registered with Bitwig once preferences are ready.
 * Then each connected peer is matched to its track, its placement is checked, and it is sent the
 * track's snapshot JSON when that differs from peer.lastSent. The static fields started, server,
 * locationRegistered, WARNED and lastLog carry state between these calls.
 */
package com.pelsaria.bitwig.arabridge;

import bml.api.Bml;
import bml.notifications.Notifications;
import bml.notifications.Severity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import unnamed.dpN;

/** Process-wide state: the server, the project watcher and the plug-in scan. */
final class ArabridgeMod {

    /**
     * The bml handle used for resources, logging and the settings store that ArabridgeSettings
     * reads.
     */
    static final Bml.Mod MOD = Bml.mod("ara-bridge");
    private static final String TITLE = "ARA Bridge";
    private static final long TICK_DELAY_MS = 1000L;
    private static final long TICK_PERIOD_MS = 400L;

    private ArabridgeMod() {}

    static Path runtime() {
        return MOD.resource("runtime");
    }

    /** The plug-in binary shipped with the mod. */
    static Path shippedPlugin() {
        return MOD.resource("native").resolve(PluginInstall.BUNDLE);
    }

    private static Path pluginFolder() {
        return runtime().resolve("plugins");
    }

    static void toast(String message) {
        Notifications.toast(TITLE + ": " + message);
    }

    // --- startup ---

    private static boolean started;
    private static BridgeServer server;

    /**
     * synchronized together with the started flag, so repeated or concurrent callers start
     * everything only once. started is set before anything is tried, so a failed server start is
     * never retried. server then stays null, and every other method checks for that.
     */
    static synchronized void start() {
        if (started)
            return;
        started = true;
        try {
            server = new BridgeServer(runtime().resolve("bridge.sock"));
            server.start();
            // The server is stopped when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        } catch (Exception e) {
            MOD.log("could not start the bridge server", e);
        }
        try {
            // ensure returns a text that is logged as-is; an exception is logged and does not stop
            // the scan or the scheduling below.
            MOD.log(PluginInstall.ensure(shippedPlugin(), pluginFolder()));
        } catch (Exception e) {
            MOD.log("could not install the plug-in", e);
        }
        // Unlike scan(), this startup scan reports through scanFinished, which does nothing unless
        // the result changed.
        PluginScan.start(false, ArabridgeMod::scanFinished);
        // Run tick periodically after an initial delay.
        dpN.TVZ().cfM(ArabridgeMod::tick, TICK_DELAY_MS, TICK_PERIOD_MS);
    }

    /**
     * For a changed result, the plug-in folder is touched and the user is told to restart Bitwig.
     * A touch failure is logged, and the message is still posted.
     */
    private static void scanFinished(PluginScan.Result result) {
        if (!result.changed()) {
            return;
        }
        try {
            MOD.log(PluginInstall.touch(pluginFolder()));
        } catch (Exception e) {
            MOD.log("could not refresh the plug-in", e);
        }
        Notifications.message(Severity.INFORMATION, TITLE,
            "Found " + result.summary() + ". Restart Bitwig to see each one in the browser as "
                + "\"<name> (ARA)\" and in Edit with ARA on audio clips.").post();
    }

    // --- services for the actions ---

    static String scan() {
        // Only one scan runs at a time; a second request is answered with a message instead.
        if (PluginScan.running()) {
            return "a scan is already running";
        }
        PluginScan.start(true, result -> toast(result.summary()));
        return "scanning for ARA plug-ins";
    }

    static List<BridgeServer.Peer> bridges() {
        return server == null ? List.of() : server.bridges();
    }

    /**
     * Blanking lastSent makes it differ from any non-empty snapshot, so the next tick sends every
     * peer its track again.
     */
    static void resync() {
        if (server != null) {
            for (BridgeServer.Peer peer : server.bridges())
                peer.lastSent = "";
        }
    }

    /**
     * Joins one entry per peer with "; ". For example, a peer on track "Vox" with 3 clips,
     * analysis 0.5 and documentTracks 3 gives "'Vox' P, 3 regions, analysis 50%, shared with 2
     * more tracks".
     */
    static String status() {
        if (server == null) {
            return "server not running";
        }
        List<BridgeServer.Peer> bridges = server.bridges();
        if (bridges.isEmpty()) {
            return "no ARA plug-ins on tracks";
        }
        return bridges.stream()
            .map(p -> "'" + p.track + "' " + p.plugin + ", " + p.clips + " regions, analysis "
                + Math.round(p.analysis * 100.0) + "%"
                + (p.documentTracks > 1 ? ", shared with " + (p.documentTracks - 1) + " more tracks" : "")
                + (p.error.isEmpty() ? "" : ", error " + p.error))
            .collect(Collectors.joining("; "));
    }

    // --- tick: register the plug-in folder, then watch the open project ---

    private static boolean locationRegistered;

    private static void registerLocation() {
        // The flag is set before the attempt, so the folder is offered to Bitwig at most once,
        // even if that attempt fails.
        if (locationRegistered || !BitwigOps.preferencesReady()) {
            return;
        }
        locationRegistered = true;
        try {
            String error = BitwigOps.addPluginLocation(pluginFolder().toFile());
            // addPluginLocation returns null on success, or an error text to log.
            MOD.log(error == null
                ? "plug-in folder registered with Bitwig: " + pluginFolder()
                : error);
        } catch (Exception e) {
            MOD.log("could not register the plug-in folder with Bitwig", e);
        }
    }

    /**
     * Keys of warnings already posted, so each warning appears once per process.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Runs on every scheduled tick and does nothing beyond registration until the server exists
     * and has at least one peer.
     */
    private static void tick() {
        registerLocation();
        if (server == null)
            return;
        List<BridgeServer.Peer> peers = server.bridges();
        if (peers.isEmpty())
            return;
        try {
            List<ProjectModel.Track> tracks = ProjectModel.read();
            // The merge function keeps the first track when two share a trackId; toMap would
            // otherwise throw IllegalStateException.
            Map<String, ProjectModel.Track> byId = tracks.stream()
                .collect(Collectors.toMap(ProjectModel.Track::trackId, 
                    t -> t, (first, second) -> first));
            for (BridgeServer.Peer peer : peers) {
                ProjectModel.Track track = trackFor(peer, tracks, byId);
                if (track == null) {
                    logOnce("no track for " + peer);
                    continue;
                }
                if (peer.keys == null)
                    // The peer has not sent its keys yet.
                    continue;
                // A track's first keys are only stored on this tick. From the next tick on,
                // keysKnown is true and snapshots flow.
                if (!ProjectModel.keysKnown(track.trackId())) {
                    // First keys for this track: remember them and send nothing yet.
                    ProjectModel.savedKeys(track.trackId(), peer.keys);
                    continue;
                }
                // Placement is checked before the snapshot, so a device moved here is seen by the
                // next read.
                checkPlacement(peer, track);
                String json = track.snapshotJson();
                if (json.equals(peer.lastSent)) {
                    continue;
                }
                // lastSent is updated before the asynchronous send, so the same snapshot is not
                // queued again on the next tick.
                peer.lastSent = json;
                MOD.log("snapshot for " + peer + ": " + track.clips().regions().size()
                    + " regions" + (track.arranger() ? "" : ", launcher playing")
                    + (track.clips().skipped().isEmpty() ? "" : ", skipped " + track.clips().skipped()));
                peer.sendAsync(json);
            }
            // These run once per tick with all peers, after every snapshot has been queued.
            EditFlow.flush(peers);
            SelectionFollow.tick(peers);
        } catch (Exception e) {
            // logOnce keeps a failure that repeats every 400 ms from filling the log.
            logOnce("tick failed: " + e);
        }
    }

    /** The track a bridge sits on: by its id, otherwise by its name if that is unique. */
    private static ProjectModel.Track trackFor(BridgeServer.Peer peer,
            List<ProjectModel.Track> tracks, Map<String, ProjectModel.Track> byId) {
        // A bound trackId wins. A peer with neither id nor name gets null.
        ProjectModel.Track bound = byId.get(peer.trackId);
        if (bound != null || peer.track.isEmpty()) {
            return bound;
        }
        List<ProjectModel.Track> named = tracks.stream()
            .filter(t -> t.name().equals(peer.track)).toList();
        // For example, two tracks both named "Bass" give null, and the tick logs "no track for"
        // the peer.
        if (named.size() != 1) {
            // Names are not unique; a guess here could pick the wrong track.
            return null;
        }
        ProjectModel.Track track = named.get(0);
        // The peer is bound to the matched track's ids once, so later ticks find it through byId
        // without the name.
        if (peer.trackId.isEmpty()) {
            peer.trackId = track.trackId();
            peer.projectId = track.projectId();
        }
        return track;
    }

    private static void warnOnce(String key, String message) {
        if (WARNED.add(key)) {
            Notifications.message(Severity.WARNING, TITLE, message).post();
        }
    }

    /** Moves the ARA plug-in to the front of its track and warns about unsupported setups. */
    private static void checkPlacement(BridgeServer.Peer peer, ProjectModel.Track track) {
        for (ProjectModel.Bridge b : track.bridges()) {
            if (!b.deviceId().equals(peer.deviceId)) {
                continue;
            }
            // Only this peer's own device is considered, and only when it is not already at index
            // 0.
            if (b.index() == 0) {
                continue;
            }
            // Leave it when another ARA bridge is already the first device.
            boolean firstIsAra = track.bridges().stream().anyMatch(other -> other.index() == 0);
            if (firstIsAra) {
                continue;
            }
            // moveToFront reports whether it moved the device; the toast appears only then.
            if (BitwigOps.moveToFront(track.trackId(), peer.deviceId)) {
                toast(peer.plugin + " moved to the start of '" + track.name()
                    + "': ARA plug-ins read the clips' audio files themselves, so devices before "
                    + "them would not be heard on the clips.");
            }
        }
        for (ProjectModel.Unsupported u : track.clips().unsupported()) {
            // The key combines the track id with u's string form, so each unsupported clip is
            // warned about once.
            warnOnce("unsupported:" + track.trackId() + u,
                "'" + u.clip() + "' on '" + track.name() + "' " + explain(u.what(), peer.plugin));
        }
        if (track.bridges().size() > 1) {
            warnOnce("many:" + track.trackId(), "'" + track.name()
                + "' has more than one ARA plug-in. Only the first one plays the clips; "
                + "remove the others.");
        }
        // Warn when one project loads the same plug-in in more than one host process.
        for (BridgeServer.Peer other : server.bridges()) {
            // Skips the peer itself, peers with an unknown pid of 0, and peers with no project id
            // yet.
            if (other.pid == peer.pid || other.pid == 0 || peer.pid == 0
                    || peer.projectId.isEmpty()) {
                continue;
            }
            if (other.projectId.equals(peer.projectId)
                    && other.pluginPath.equals(peer.pluginPath)) {
                // One warning per project and plug-in path, however many peers match.
                warnOnce("pid:" + peer.projectId + peer.pluginPath,
                    peer.plugin + " runs in more than one plug-in host process, so its tracks "
                    + "can't share one ARA document. In Settings > Plug-ins, use a hosting mode "
                    + "other than Individually.");
            }
        }
    }

    private static String explain(String what, String plugin) {
        // Known cases get fixed wording; any other value is read as a stretch mode, e.g. "x" gives
        // "uses x stretching".
        String reason = switch (what) {
            case "reversed" -> "is reversed";
            case "transposed" -> "is transposed";
            case "formant" -> "has a formant shift";
            default -> "uses " + what + " stretching";
        };
        return reason + ", which ARA plug-ins can't play. Bitwig plays it without "
            + plugin + ". The " + plugin + " edits stay and play again once you change it back.";
    }

    private static volatile String lastLog = "";

    /**
     * Compares only with the previous message, so two alternating messages are both logged every
     * time.
     */
    private static void logOnce(String message) {
        if (message.equals(lastLog)) {
            return;
        }
        lastLog = message;
        MOD.log(message);
    }
}
