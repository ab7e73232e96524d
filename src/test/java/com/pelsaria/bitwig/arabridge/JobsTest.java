/*
 * Drives the running mod end to end through the shared Host harness, started once for the class,
 * and through Client socket peers that say hello and then read JSON messages by type. Each test
 * exercises one job against its own named track: startup, preferences, status, scanning, the edit
 * and bounce menu actions, snapshot pushes, plug-in placement warnings, resync, selection, plug-in
 * folder registration, the control channel and the sandbox hook. Host-wide state that a test
 * changes, such as the menu_bounce preference or the debug file, is put back in a finally block so
 * later tests start from the default.
 */
package com.pelsaria.bitwig.arabridge;

import static com.pelsaria.bitwig.arabridge.Host.HOST;
import static com.pelsaria.bitwig.arabridge.Host.count;
import static com.pelsaria.bitwig.arabridge.Host.id;
import static com.pelsaria.bitwig.arabridge.Host.insert;
import static com.pelsaria.bitwig.arabridge.Host.output;
import static com.pelsaria.bitwig.arabridge.Host.printed;
import static com.pelsaria.bitwig.arabridge.Host.runtime;
import static com.pelsaria.bitwig.arabridge.Host.track;
import static com.pelsaria.bitwig.arabridge.Host.until;
import static com.pelsaria.bitwig.arabridge.Host.untilOutput;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bml.preferences.Preferences;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.document.core.master.device.xWe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.dpN;

/** One test a job of the mod, run as the host example runs it. */
class JobsTest {

    /**
     * The Pitch Editor's device id; its com.pelsaria.arabridge prefix is what the sandbox hook
     * test at the end groups as a bridge plug-in.
     */
    private static final String EDITOR = "com.pelsaria.arabridge.pitch-editor";

    /**
     * Runs once before any test; every test then works against the same host and its prebuilt
     * tracks.
     */
    @BeforeAll
    static void start() {
        Host.start();
    }

    /**
     * Arrays of objects parsed from peer messages come back as lists of maps, so this unchecked
     * cast lets tests stream over clips and jobs.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    /** A peer of a new Pitch Editor device at the front of the track, bound by the track's id. */
    private static Client peerOn(String track, Object... fields) throws IOException {
        // Inserting at index 0 puts the device at the front already, so the mod has no reason to
        // move it or warn about placement.
        xWe device = insert(track, EDITOR, 0);
        // Hello fields go as alternating key and value; for example peerOn("Drums", "plugin",
        // "PE") sends trackId, its id, deviceId, its id, then plugin, PE.
        List<Object> hello = new ArrayList<>(List.of("trackId", id(track(track)), "deviceId", id(device)));
        hello.addAll(List.of(fields));
        return Client.connect().hello(hello.toArray());
    }

    @Test
    void startListensInstallsScansAndDeclares() {
        // Start must have opened the bridge socket inside the runtime folder.
        assertTrue(Files.exists(runtime().resolve("bridge.sock")));
        // On a test machine that is not a Mac, the install step reports this line instead of
        // copying the plug-in.
        untilOutput("not macOS, plug-in not installed");
        untilOutput("scan finished");
        // The status action answers with a toast whose text starts with the "ARA Bridge: " prefix.
        assertTrue(printed("run", "ara_bridge_status").contains("toast: ARA Bridge: "));
    }

    @Test
    void preferencesDeclareOneCheckboxPerMenuItem() {
        Preferences prefs = new Preferences();
        // declare registers a Mods page and one checkbox per menu item, in menu order.
        new ArabridgeSettings().declare(prefs);
        assertEquals(Map.of("mods", "Mods"), prefs.pages);
        assertEquals(List.of("menu_edit", "menu_bounce"), prefs.checkboxes.stream().map(c -> c.key).toList());
        assertEquals("ARA Bridge", prefs.checkboxes.get(1).section.title());
        // menu_edit starts checked, while menu_bounce starts unchecked.
        assertTrue(prefs.checkboxes.get(0).get());
        // The host's pref command writes the stored value, and the checkbox reads it back live.
        HOST.command("pref", "menu_bounce", "true");
        assertTrue(prefs.checkboxes.get(1).get());
        // Turned off again so that the bounce test later finds the bounce entry hidden;
        // BOUNCE.shown() reads the same setting.
        HOST.command("pref", "menu_bounce", "false");
        assertFalse(ArabridgeSettings.MenuItem.BOUNCE.shown());
    }

    @Test
    void statusListsEachPeer() throws Exception {
        try (Client peer = Client.connect()) {
            // A line that is not JSON is only logged and the connection survives; this hello names
            // the track rather than giving a trackId.
            peer.send("not json").hello("track", "Nowhere", "plugin", "Tune Shop");
            untilOutput("bad message from bridge: not json");
            // analysis 0.5 is shown as 50%, and documentTracks 3 as "shared with 2 more tracks",
            // which counts every track but this one.
            peer.send("{\"type\":\"status\",\"clips\":3,\"analysis\":0.5,\"documentTracks\":3}");
            until("status", () -> ArabridgeMod.status().contains(
                "'Nowhere' Tune Shop, 3 regions, analysis 50%, shared with 2 more tracks"));
        }
        // Closing the client removes its peer, and status falls back to the empty message.
        until("no peers", () -> ArabridgeMod.status().equals("no ARA plug-ins on tracks"));
    }

    @Test
    void scanRewritesTheCatalogOnceAtATime() {
        // The start's scan found a plug-in more than the catalog held.
        untilOutput("Found 2 ARA plug-ins: Pitch Editor, Tune Shop. Restart");
        // Waits for the start's scan to finish; otherwise the first scan() call below would
        // already be refused.
        until("the start's scan", () -> !PluginScan.running());
        assertEquals("scanning for ARA plug-ins", ArabridgeMod.scan());
        // A second request while a scan runs is refused rather than queued.
        assertEquals("a scan is already running", ArabridgeMod.scan());
        untilOutput("toast: ARA Bridge: 2 ARA plug-ins: Pitch Editor, Tune Shop");
        // The rewritten catalog lists Tune Shop second, after Pitch Editor.
        assertEquals(new PluginScan.Entry("com.pelsaria.arabridge.tune-shop", "Tune Shop"),
            PluginScan.read().get(1));
    }

    @Test
    void editInsertsThePluginAndSendsTheClipsOnceItIsReady() throws Exception {
        // Selects both Vox clips; the menu offers an edit entry for Pitch Editor and none for Tune
        // Shop.
        HOST.command("select", "Vox1", "Vox2");
        String menu = printed("menu");
        assertTrue(menu.contains("ara_bridge_edit_pitch_editor: Edit with ARA > Edit in Pitch Editor"));
        assertFalse(menu.contains("Tune Shop"));
        assertTrue(printed("run", "ara_bridge_edit_pitch_editor")
            .contains("Pitch Editor added to 'Vox', editing 2 clips"));
        // The edit action inserted the plug-in at the front of Vox.
        xWe device = (xWe) track("Vox").devices.get(0);
        assertEquals(EDITOR, device.AeR().Bpn());
        try (Client peer = Client.connect()) {
            peer.hello("track", "Vox", "deviceId", id(device));
            // The peer first gets the track snapshot, then an edit message naming the ids of the
            // two selected clips in snapshot order.
            List<Object> ids = list(peer.receive("snapshot").get("clips")).stream().map(r -> r.get("id")).toList();
            assertEquals(ids, peer.receive("edit").get("clips"));
            assertEquals(2, ids.size());
        }
    }

    @Test
    void peersGetTheirTracksSnapshotWheneverItChanges() throws Exception {
        try (Client peer = peerOn("Keys")) {
            Map<String, Object> snapshot = peer.receive("snapshot");
            assertEquals("Keys", snapshot.get("track"));
            // The Keys snapshot carries the project tempo of 120 and arranger true.
            assertEquals(120.0, snapshot.get("tempo"));
            assertEquals(true, snapshot.get("arranger"));
            assertEquals(2, list(snapshot.get("clips")).size());
            // syncExec runs the change on the host's thread; the expression change makes the mod
            // push a new snapshot whose first clip now has gain.
            dpN.TVZ().syncExec(() -> BitwigOps.setExpression(track("Keys"), true, 0.0, 1.0));
            assertTrue(list(peer.receive("snapshot").get("clips")).get(0).containsKey("gain"));
        }
        // After the client closes, no bridge stays bound to the Keys track id.
        until("disconnect", () -> ArabridgeMod.bridges().stream()
            .noneMatch(p -> p.trackId.equals(id(track("Keys")))));
    }

    @Test
    void placementMovesThePluginToTheFrontAndWarnsOnce() throws Exception {
        // After these three inserts the device order is eq, first, second, so neither Pitch Editor
        // starts at the front.
        xWe first = insert("Guitar", EDITOR, 0);
        insert("Guitar", "com.example.eq", 0);
        xWe second = insert("Guitar", EDITOR, 2);
        try (Client a = Client.connect(); Client b = Client.connect()) {
            // Both peers share the same projectId and pluginPath but differ in pid, which causes
            // the host-process warning below.
            a.hello("trackId", id(track("Guitar")), "deviceId", id(first), "pid", 1,
                "projectId", "p", "pluginPath", "/pe");
            assertEquals(false, a.receive("snapshot").get("arranger"));
            // The first hello moved its device ahead of the eq.
            assertEquals(first, track("Guitar").devices.get(0));
            untilOutput("Pitch Editor moved to the start of 'Guitar'");
            b.hello("trackId", id(track("Guitar")), "deviceId", id(second), "pid", 2,
                "projectId", "p", "pluginPath", "/pe");
            // The second peer brings the warnings for the reversed clip, the second ARA plug-in
            // and the second process.
            untilOutput("'Guitar2' on 'Guitar' is reversed");
            untilOutput("'Guitar' has more than one ARA plug-in");
            untilOutput("Pitch Editor runs in more than one plug-in host process");
            // Resync sends new snapshots; the counts of one afterwards show that each warning is
            // given once, not on every snapshot.
            ArabridgeMod.resync();
            a.receive("snapshot");
            b.receive("snapshot");
            assertEquals(1, count("is reversed"));
            assertEquals(1, count("has more than one ARA plug-in"));
            assertEquals(1, count("runs in more than one plug-in host process"));
        }
    }

    @Test
    void resyncSendsEverySnapshotAgain() throws Exception {
        try (Client peer = peerOn("Bass")) {
            Map<String, Object> snapshot = peer.receive("snapshot");
            // The resync action reports its result, and the peer gets a snapshot equal to the
            // first because nothing changed.
            assertTrue(printed("run", "ara_bridge_resync").contains("clips sent again"));
            assertEquals(snapshot, peer.receive("snapshot"));
        }
    }

    @Test
    void aChangedSelectionIsSentToTheTracksPeers() throws Exception {
        try (Client peer = peerOn("Pad")) {
            // Keeps the ids of the clips named Pad2, which the select message must list after Pad2
            // is selected in the host.
            List<Object> ids = list(peer.receive("snapshot").get("clips")).stream()
                .filter(r -> r.get("name").equals("Pad2")).map(r -> r.get("id")).toList();
            HOST.command("select", "Pad2");
            assertEquals(ids, peer.receive("select").get("clips"));
        }
    }

    @Test
    void bounceRendersEachModificationAndAppliesTheFiles() throws Exception {
        // The plugin field "PE" shows up in brackets in the bounce file names.
        try (Client peer = peerOn("Drums", "plugin", "PE")) {
            peer.receive("snapshot");
            HOST.command("select", "Drums1");
            // The bounce entry is hidden until the menu_bounce preference is on.
            assertFalse(printed("menu").contains("ara_bridge_bounce"));
            HOST.command("pref", "menu_bounce", "true");
            assertTrue(printed("menu").contains("ara_bridge_bounce"));
            HOST.command("run", "ara_bridge_bounce");
            // The request holds one job per modification, each with a modification key and a path
            // to a file created in advance; here the second file is still empty.
            Map<String, Object> request = peer.receive("bounce");
            List<Map<String, Object>> jobs = list(request.get("jobs"));
            assertEquals(2, jobs.size());
            Path done = Path.of((String) jobs.get(0).get("path")), empty = Path.of((String) jobs.get(1).get("path"));
            assertEquals("a (PE).wav", done.getFileName().toString());
            assertEquals(0, Files.size(empty));
            // Only the first file gets content, and only its modification is reported, so one file
            // is applied and the unreported empty file is deleted.
            Files.writeString(done, "bounced");
            peer.send(Json.write(Map.of("type", "bounced", "id", request.get("id"),
                "results", List.of(Map.of("modification", jobs.get(0).get("modification"))))));
            untilOutput("applied 1 bounced files to 'Drums'");
            assertFalse(Files.exists(empty));
            // The new snapshot points the first clip at the bounced file.
            assertEquals(done.toString(), list(peer.receive("snapshot").get("clips")).get(0).get("path"));
        } finally {
            HOST.command("pref", "menu_bounce", "false");
        }
    }

    @Test
    void thePluginFolderIsRegisteredOnceThePreferencesAreReady() throws Exception {
        Path folder = runtime().resolve("plugins");
        Files.createDirectories(folder);
        // Nothing is registered while the host's preferences are not yet loaded.
        assertFalse(output().contains("plug-in folder registered"));
        // Setting the flag on the CHR.Grk() instance lets the mod register the folder, and
        // pluginLocations then holds exactly that folder.
        CHR.Grk().preferencesLoaded = true;
        untilOutput("plug-in folder registered with Bitwig: " + folder);
        assertEquals(List.of(folder.toFile()), CHR.Grk().pluginLocations);
    }

    @Test
    void theControlChannelAnswersOnlyWithTheDebugFile() throws Exception {
        Path debug = runtime().resolve("debug");
        try (Client peer = Client.connect()) {
            // This command goes out before the debug file exists; because the first ctl-reply read
            // below answers "nope", this command got no reply.
            peer.send("{\"type\":\"ctl\",\"cmd\":\"selection\"}").hello("track", "Nowhere");
            // Waits until the hello is registered before the debug file is created.
            until("hello", () -> ArabridgeMod.bridges().stream().anyMatch(p -> p.track.equals("Nowhere")));
            Files.createFile(debug);
            peer.send("{\"type\":\"ctl\",\"cmd\":\"nope\"}");
            // With the debug file present, an unknown command gets a reply that echoes the command
            // with an error.
            Map<String, Object> reply = peer.receive("ctl-reply");
            assertEquals("nope", reply.get("cmd"));
            assertEquals("unknown command", reply.get("error"));
            peer.send("{\"type\":\"ctl\",\"cmd\":\"state\"}");
            // The state reply lists the host's tracks, with Vox first.
            assertEquals("Vox", list(peer.receive("ctl-reply").get("tracks")).get(0).get("name"));
        } finally {
            Files.deleteIfExists(debug);
        }
    }

    @Test
    void theSandboxHookGroupsBridgePluginsTogether() {
        // A bridge plug-in is grouped by format and architecture; any other plug-in is grouped by
        // its own id and architecture.
        assertTrue(printed("sandbox", EDITOR).contains("sandbox group: format:CLAP:x86_64"));
        assertTrue(printed("sandbox", "com.other.synth").contains("sandbox group: plugin:com.other.synth:x86_64"));
    }
}
