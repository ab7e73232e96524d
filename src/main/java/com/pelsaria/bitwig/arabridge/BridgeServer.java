/*
 * Listens on a UNIX domain socket for plug-in connections and gives each accepted connection a
 * Peer and its own daemon reader thread. The accept thread adds peers to a copy-on-write list, so
 * other threads can call bridges() while readers add and remove entries. Each reader splits the
 * stream into lines and parses each line as a JSON object. It either updates the peer's volatile
 * fields or hands bounced and ctl messages to asyncExec. Outgoing messages for every peer go
 * through one shared single-thread executor, so writes never interleave. start() must run before
 * any connection is accepted, and stop() closes the channel, which ends the accept loop.
 */
package com.pelsaria.bitwig.arabridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.dpN;

/**
 * The UNIX socket the ARA Bridge audio plug-in dials back into. Each plug-in instance
 * connects and streams newline-separated JSON, while commands travel the other way.
 *
 * <p>All writes are confined to one sender thread.
 */
final class BridgeServer {

    /**
     * One daemon thread shared by all peers. It runs tasks one at a time in submission order, so
     * messages leave in the order sendAsync was called. The daemon flag keeps this thread from
     * holding the JVM open.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "ara-bridge-send");
        thread.setDaemon(true);
        return thread;
    });

    /** One connected plug-in instance. */
    static final class Peer {

        final SocketChannel channel;
        /**
         * Empty until a hello arrives. bridges() treats a non-empty instance as a completed
         * handshake, and readLoop logs a disconnect only for such peers.
         */
        volatile String instance = "";
        /**
         * These identity fields are overwritten by every hello. trackId is also the key EditFlow
         * uses to look up a pending pick.
         */
        volatile String track = "";
        volatile String projectId = "";
        volatile String trackId = "";
        volatile String deviceId = "";
        volatile String plugin = "";
        volatile String pluginPath = "";
        /** The plug-in descriptor as reported in hello. */
        volatile String descriptor = "";
        /**
         * True only when hello carries the JSON boolean true; a missing key or a string value
         * leaves it false.
         */
        volatile boolean bound;
        /**
         * documentTracks, clips and analysis come only from status messages, never from hello.
         */
        volatile int documentTracks;
        volatile String error = "";
        /**
         * Taken from hello's pid number, cast to long, so any fractional part is truncated.
         */
        volatile long pid;
        volatile int clips;
        volatile double analysis;
        /** The payload last sent; cleared when hello reports another track. */
        volatile String lastSent = "";
        /** The key map reported in hello. */
        volatile Map<String, String> keys;

        /**
         * The peer owns its channel, and readLoop closes it when the stream ends.
         */
        Peer(final SocketChannel channel) {
            this.channel = channel;
        }

        /** Queues one message on the sender thread. */
        void sendAsync(final String json) {
            // Returns at once and the write happens later on SENDER, so a write failure is only
            // logged and never reaches the caller.
            SENDER.execute(() -> send(json));
        }

        /** Writes one newline-terminated message. */
        private synchronized void send(final String json) {
            try {
                final ByteBuffer buffer = ByteBuffer
                    .wrap((json + "\n").getBytes(StandardCharsets.UTF_8));
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            } catch (final IOException ex) {
                ArabridgeMod.MOD.log("send to bridge " + instance + " failed: " + ex.getMessage());
            }
        }

        @Override
        public String toString() {
            return "bridge " + instance + " pid " + pid + " track '" + track + "' " + trackId;
        }
    }

    private final Path socket;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    private volatile ServerSocketChannel server;

    BridgeServer(final Path socket) {
        this.socket = socket;
    }

    /** Peers that completed the hello handshake. */
    List<Peer> bridges() {
        // Leaves out peers that connected but have not yet sent hello, and returns a new
        // unmodifiable list each call.
        return peers.stream().filter(peer -> !peer.instance.isEmpty()).toList();
    }

    void start() throws IOException {
        // Removes a leftover socket file first, because binding a UNIX socket to an existing path
        // fails.
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        final ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socket));
        // Published to the volatile field before the accept thread starts, so acceptLoop sees the
        // channel on its first check.
        server = channel;
        final Thread thread = new Thread(this::acceptLoop, "ara-bridge-accept");
        thread.setDaemon(true);
        thread.start();
        ArabridgeMod.MOD.log("listening on " + socket);
    }

    /**
     * Closing the server makes the blocked accept() throw, which ends acceptLoop. If close throws,
     * the socket file is not deleted, and peer connections stay open either way.
     */
    void stop() {
        try {
            if (server != null) {
                server.close();
            }
            Files.deleteIfExists(socket);
        } catch (final IOException ignored) {
            // Ignored on shutdown.
        }
    }

    private void acceptLoop() {
        while (server != null && server.isOpen()) {
            try {
                // Blocks until a plug-in connects. The peer is listed right away but appears in
                // bridges() only after its hello sets instance.
                final Peer peer = new Peer(server.accept());
                peers.add(peer);
                final Thread reader = new Thread(() -> readLoop(peer), "ara-bridge-peer");
                reader.setDaemon(true);
                reader.start();
            } catch (final IOException ex) {
                // Closed during shutdown; anything else ends the server.
                if (server != null && server.isOpen()) {
                    // Only logged while the server is still open; after stop() the exception is
                    // expected, and the loop exits silently in both cases.
                    ArabridgeMod.MOD.log("accept failed", ex);
                }
                return;
            }
        }
    }

    private void readLoop(final Peer peer) {
        try (final BufferedReader reader = new BufferedReader(
            new InputStreamReader(Channels.newInputStream(peer.channel), StandardCharsets.UTF_8))) {
            String line;
            // readLine returns null when the plug-in closes its end, which ends the loop normally.
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    handle(peer, line);
                }
            }
        } catch (final IOException ex) {
            ArabridgeMod.MOD.log(peer + " read failed: " + ex.getMessage());
        } finally {
            // Runs on every exit path, so a peer never stays in the list after its stream ends or
            // fails.
            peers.remove(peer);
            if (!peer.instance.isEmpty()) {
                ArabridgeMod.MOD.log(peer + " disconnected");
            }
            try {
                peer.channel.close();
            } catch (final IOException ignored) {
                // Already gone.
            }
        }
    }

    /** Runs on the connection thread: parse the line and re-dispatch what touches the host. */
    private void handle(final Peer peer, final String line) {
        final Map<String, Object> message;
        try {
            // A line that fails to parse is logged and dropped without closing the connection.
            message = Json.parseObject(line);
        } catch (final RuntimeException ex) {
            ArabridgeMod.MOD.log("bad message from bridge: " + line);
            return;
        }
        switch (Json.str(message.get("type"))) {
            case "hello" -> hello(peer, message);
            case "status" -> {
                peer.clips = Json.integer(message.get("clips"));
                peer.analysis = Json.number(message.get("analysis"));
                peer.documentTracks = Json.integer(message.get("documentTracks"));
            }
            // Bounce results go through asyncExec rather than running on the reader thread. A
            // RuntimeException there is logged and shown as a toast instead of killing the reader.
            case "bounced" -> dpN.TVZ().asyncExec(() -> {
                try {
                    BounceFlow.bounced(message);
                } catch (final RuntimeException ex) {
                    ArabridgeMod.MOD.log("bounce failed", ex);
                    ArabridgeMod.toast("bounce failed: " + ex);
                }
            });
            case "ctl" -> {
                if (Control.enabled()) {
                    // The marker is checked on the reader thread, and the command runs through
                    // asyncExec. The reply goes back to the same peer by way of the sender thread,
                    // and a disabled channel sends no reply at all.
                    dpN.TVZ().asyncExec(() -> peer.sendAsync(Json.write(Control.run(message, this))));
                }
            }
            default -> {
                // Unknown types are ignored.
            }
        }
    }

    private static void hello(final Peer peer, final Map<String, Object> message) {
        // Captured before the overwrite so a change of track can be detected. For example, going
        // from id 7 'Vox' to id 7 'Vox 2' compares '7|Vox' with '7|Vox 2' and counts as a change.
        final String tokenBefore = peer.trackId + "|" + peer.track;
        peer.instance = Json.str(message.get("instance"));
        peer.track = Json.str(message.get("track"));
        peer.projectId = Json.str(message.get("projectId"));
        peer.trackId = Json.str(message.get("trackId"));
        peer.deviceId = Json.str(message.get("deviceId"));
        peer.plugin = Json.str(message.get("plugin"));
        peer.pluginPath = Json.str(message.get("pluginPath"));
        peer.descriptor = Json.str(message.get("descriptor"));
        peer.bound = Boolean.TRUE.equals(message.get("bound"));
        peer.error = Json.str(message.get("error"));
        peer.pid = (long) Json.number(message.get("pid"));
        if (message.get("keys") instanceof Map<?, ?> keys) {
            // Built as a new map and assigned once, so readers of the volatile field never see it
            // half filled. A hello without keys keeps the previous map.
            final HashMap<String, String> map = new HashMap<>();
            keys.forEach((key, value) -> map.put(Json.str(key), Json.str(value)));
            peer.keys = map;
        }
        // A changed track has nothing the plug-in holds yet.
        if (!tokenBefore.equals(peer.trackId + "|" + peer.track)) {
            // An empty lastSent also makes EditFlow.flush skip this peer until a payload is sent
            // again.
            peer.lastSent = "";
        }
        ArabridgeMod.MOD.log("hello from " + peer + " plugin " + peer.plugin
            + (peer.error.isEmpty() ? "" : " error " + peer.error));
    }
}
