/*
 * Drives EditFlow, BounceFlow and Control against the test model built with Model and the mod
 * started by Host. Each test checks the text these return or print and the messages a plug-in end
 * receives. The flow tests give each track a Peer from Client.pair, set by hand to look bound and
 * ready, so no server takes part. The control test instead starts a BridgeServer on a temporary
 * socket and registers a document so that commands can find the track by name. Pending edits are
 * inspected through reflection on EditFlow's private PENDING map.
 */
package com.pelsaria.bitwig.arabridge;

import static com.pelsaria.bitwig.arabridge.Model.clip;
import static com.pelsaria.bitwig.arabridge.Model.event;
import static com.pelsaria.bitwig.arabridge.Model.regions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.document.core.master.device.xWe;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.TWN;
import unnamed.aBF;
import unnamed.ocL;
import unnamed.xJo;

/** EditFlow, BounceFlow and the control channel's rules. */
class FlowsTest {

    /**
     * The plug-in id that edits and bounces target, and that peer() gives every test peer as its
     * descriptor.
     */
    private static final String PLUGIN = "com.pelsaria.arabridge.flow";

    @BeforeAll
    static void start() {
        // Forces Host's static setup, which starts the mod once for the whole run.
        Host.start();
    }

    /**
     * Fills the Peer fields by hand instead of through a hello: track id, descriptor, plugin name,
     * bound, and a non-empty lastSent, which the first test shows a flush needs before it delivers
     * an edit.
     */
    private static Client peer(xJo track, String plugin) throws Exception {
        Client client = Client.pair();
        client.peer.trackId = String.valueOf(track.kFU());
        client.peer.descriptor = PLUGIN;
        client.peer.plugin = plugin;
        client.peer.bound = true;
        client.peer.lastSent = "{}";
        return client;
    }

    @Test
    void editWaitsForABoundReadyPeerOfItsPluginAndGoesStale() throws Exception {
        xJo track = Model.track();
        TWN clip = clip(track, 0, 1, event(0, 1, null));
        // An empty selection is refused before any device is added.
        assertEquals("select an audio clip first", EditFlow.edit(List.of(), PLUGIN, "Flow"));
        assertEquals("Flow added to 'T', editing 1 clip", EditFlow.edit(List.of(clip), PLUGIN, "Flow"));
        // The first edit inserted the device into an empty chain, so index 0 holds it.
        xWe device = (xWe) track.devices.get(0);
        TWN elsewhere = clip(Model.track(), 0, 1, event(0, 1, null));
        // With the device already present the reply drops the added wording and still counts one
        // clip, although a clip on another track is also selected; the device window is then
        // expected to be open.
        assertEquals("Flow, editing 1 clip", EditFlow.edit(List.of(clip, elsewhere), PLUGIN, "Flow"));
        assertTrue(device.AeR().PD3().getBoolValue());
        // PENDING is private, so it is read by reflection; it is keyed by track id.
        Field field = EditFlow.class.getDeclaredField("PENDING");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, EditFlow.Pending> pending = (Map<String, EditFlow.Pending>) field.get(null);
        try (Client client = peer(track, "Flow")) {
            BridgeServer.Peer peer = client.peer;
            // Three flushes that must not deliver: an unbound peer, a peer whose descriptor names
            // another plug-in, and a peer with an empty lastSent. The pending edit is still there
            // after all three.
            peer.bound = false;
            EditFlow.flush(List.of(peer));
            peer.bound = true;
            peer.descriptor = "com.pelsaria.arabridge.other";
            EditFlow.flush(List.of(peer));
            peer.descriptor = PLUGIN;
            peer.lastSent = "";
            EditFlow.flush(List.of(peer));
            assertTrue(pending.containsKey(peer.trackId));
            peer.lastSent = "{}";
            EditFlow.flush(List.of(peer));
            // Once the peer is ready, the edit carries the region ids of the clip and is removed
            // from PENDING.
            assertEquals(List.of(regions(track).get(0).id()), client.receive("edit").get("clips"));
            assertFalse(pending.containsKey(peer.trackId));
            // An entry 60001 ms old, one millisecond past a minute, is dropped by a flush even
            // when no peers are given.
            EditFlow.Pending old = new EditFlow.Pending(peer.trackId, PLUGIN, List.of("x"),
                System.currentTimeMillis() - 60_001);
            pending.put(peer.trackId, old);
            EditFlow.flush(List.of());
            assertFalse(pending.containsKey(peer.trackId));
        }
    }

    @Test
    void bounceReservesFreeNamesAndCleansUpAfterErrors(@TempDir Path dir) throws Exception {
        xJo track = Model.track();
        File take = Files.writeString(dir.resolve("Take 1.aif"), "audio").toFile();
        ocL event = event(0, 1, null);
        event.source = new com.bitwig.flt.document.core.master.qjn(take);
        TWN clip = clip(track, 0, 1, event);
        // With no peer on the track, the bounce is refused with this text.
        assertEquals("'T' has no running ARA plug-in", BounceFlow.bounce(List.of(clip), List.of()));
        try (Client client = peer(track, "P")) {
            // Two bounces in a row each reserve an output name. The second gets the suffix 2
            // because the first name is already taken, even though nothing has been written to it
            // yet.
            assertEquals("bouncing ARA edits on 'T'", BounceFlow.bounce(List.of(clip), List.of(client.peer)));
            assertEquals("bouncing ARA edits on 'T'", BounceFlow.bounce(List.of(clip), List.of(client.peer)));
            Map<String, Object> first = client.receive("bounce"), second = client.receive("bounce");
            @SuppressWarnings("unchecked")
            Map<String, Object> job = ((List<Map<String, Object>>) second.get("jobs")).get(0);
            Path kept = Path.of(Json.str(((List<Map<String, Object>>) first.get("jobs")).get(0).get("path")));
            Path empty = Path.of(Json.str(job.get("path")));
            assertEquals(List.of("Take 1 (P).wav", "Take 1 (P) 2.wav"),
                List.of(kept.getFileName().toString(), empty.getFileName().toString()));
            // Gives the first output some content so that it can be told apart from the reserved,
            // unwritten second one.
            Files.writeString(kept, "partly");
            // A result with an unknown id is passed in first, and the later results must still be
            // handled.
            BounceFlow.bounced(Map.of("id", "unknown"));
            // A job-level error and then a per-region error each print their own failure line.
            BounceFlow.bounced(Map.of("id", first.get("id"), "error", "disk full"));
            Host.untilOutput("bounce of 'T' failed: disk full");
            BounceFlow.bounced(Map.of("id", second.get("id"),
                "results", List.of(Map.of("modification", job.get("modification"), "error", "no license"))));
            Host.untilOutput("bounce of 'T' failed: no license");
            // After both failures the written file stays, the unwritten name leaves no file
            // behind, and the event still plays the original take.
            assertTrue(Files.exists(kept));
            assertFalse(Files.exists(empty));
            assertEquals(take.getPath(), event.Scv().LaE().getPath());
            // An event whose source has no file is placed first. The bounce must skip it, so
            // exactly one file is applied and the original event then plays the rendered path.
            clip.content.events.add(0, new ocL(0, 1, new com.bitwig.flt.document.core.master.qjn(null), null));
            BounceFlow.bounce(List.of(clip), List.of(client.peer));
            Map<String, Object> third = client.receive("bounce");
            @SuppressWarnings("unchecked")
            Map<String, Object> rendered = ((List<Map<String, Object>>) third.get("jobs")).get(0);
            BounceFlow.bounced(Map.of("id", third.get("id"),
                "results", List.of(Map.of("modification", rendered.get("modification")))));
            Host.untilOutput("applied 1 bounced files to 'T'");
            assertEquals(rendered.get("path"), event.Scv().LaE().getAbsolutePath());
        }
    }

    @Test
    void controlCommandsActOnTheNamedTrackAndReportErrors() throws Exception {
        xJo track = Model.track();
        track.name = "Ctl";
        ocL event = event(0, 1, null);
        clip(track, 0, 1, event);
        // Registering a document for the model's project lets Control find the track by the name
        // Ctl. The finally block removes it again so that other tests do not see it.
        aBF document = new aBF(track.project);
        CHR.Grk().documents.documents.add(document);
        Path socket = Files.createTempDirectory("ctl").resolve("s.sock");
        BridgeServer server = new BridgeServer(socket);
        server.start();
        try (Client client = Client.connect(socket)) {
            // Control passes on BitwigOps' error text, here for index 2 on an empty chain.
            assertEquals("index 2 is outside the chain of 0 devices", run("insert", "index", 2).get("error"));
            assertNull(run("insert", "plugin", PLUGIN).get("error"));
            // Replaces the device just inserted, so the window command that follows finds no
            // PLUGIN device and reports an IllegalArgumentException.
            assertNull(run("replace", "plugin", "com.example.eq").get("error"));
            assertEquals("no device at index 1 in the chain of 1 devices", run("replace", "index", 1).get("error"));
            assertEquals("java.lang.IllegalArgumentException: no " + PLUGIN + " on the track",
                run("window", "plugin", PLUGIN, "open", true).get("error"));
            run("insert", "plugin", PLUGIN);
            run("window", "plugin", PLUGIN, "open", true);
            assertTrue(((xWe) track.devices.get(0)).AeR().PD3().getBoolValue());
            assertEquals("java.lang.IllegalArgumentException: no clip 1", run("edit", "clip", 1).get("error"));
            assertEquals(PLUGIN + ", editing 1 clip", run("edit", "plugin", PLUGIN, "clip", 0).get("result"));
            // The pan ramp runs from -1 at the event's start 0.0 to 1 at its end 1.0, which the
            // region's JSON shows as two points.
            assertEquals(1, run("expression", "kind", "pan", "from", -1, "to", 1).get("events"));
            assertEquals(List.of(List.of(0.0, -1.0, 0.0, 0.0), List.of(1.0, 1.0, 0.0, 0.0)),
                regions(track).get(0).json().get("pan"));
            assertEquals(1, run("sample", "path", "/other.wav").get("events"));
            assertEquals("/other.wav", event.Scv().LaE().getPath());
            assertEquals("java.lang.IllegalArgumentException: no track Zed",
                Control.run(Map.of("cmd", "insert", "track", "Zed"), server).get("error"));
            // send needs the live server, so the test first waits until the hello has made the
            // client a bridge. The sent count of 1 is the one bridge reached.
            client.hello("track", "Ctl");
            Host.until("hello", () -> !server.bridges().isEmpty());
            assertEquals(1, Control.run(Map.of("cmd", "send", "track", "Ctl", "msg", Map.of("type", "x")),
                server).get("sent"));
            client.receive("x");
        } finally {
            server.stop();
            CHR.Grk().documents.documents.remove(document);
        }
    }

    /**
     * Builds a command for track Ctl from name-value pairs and runs it with no server, so only
     * commands that do not need the server go through here.
     */
    private static Map<String, Object> run(String cmd, Object... fields) {
        Map<String, Object> command = new java.util.HashMap<>(Map.of("cmd", cmd, "track", "Ctl"));
        for (int i = 0; i < fields.length; i += 2) command.put((String) fields[i], fields[i + 1]);
        return Control.run(command, null);
    }
}
