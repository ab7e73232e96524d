package com.pelsaria.bitwig.arabridge;

import static org.junit.jupiter.api.Assertions.fail;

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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A plug-in instance played by a test: a client of a UNIX socket reading JSON lines. */
final class Client implements AutoCloseable {

    private final SocketChannel channel;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** The mod's end of the connection, for a pair made without the server. */
    BridgeServer.Peer peer;

    private Client(SocketChannel channel) {
        this.channel = channel;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Channels.newInputStream(channel), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the mod's bridge socket. */
    static Client connect() throws IOException {
        return connect(Host.runtime().resolve("bridge.sock"));
    }

    static Client connect(Path socket) throws IOException {
        return new Client(SocketChannel.open(UnixDomainSocketAddress.of(socket)));
    }

    /** A connected pair whose mod end is a Peer that no server lists. */
    static Client pair() throws IOException {
        Path socket = Files.createTempDirectory("pair").resolve("s.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            Client client = new Client(SocketChannel.open(UnixDomainSocketAddress.of(socket)));
            client.peer = new BridgeServer.Peer(server.accept());
            return client;
        }
    }

    /** Says hello with the given fields over type, instance, bound and keys defaults. */
    Client hello(Object... fields) throws IOException {
        Map<String, Object> hello = new java.util.LinkedHashMap<>(Map.of("type", "hello",
            "instance", "i" + System.nanoTime(), "bound", true, "keys", Map.of(),
            "plugin", "Pitch Editor", "descriptor", "com.pelsaria.arabridge.pitch-editor"));
        for (int i = 0; i < fields.length; i += 2) hello.put((String) fields[i], fields[i + 1]);
        return send(Json.write(hello));
    }

    Client send(String line) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
        while (buffer.hasRemaining()) channel.write(buffer);
        return this;
    }

    /** The next message of that type, skipping others. */
    Map<String, Object> receive(String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            Map<String, Object> message = Json.parseObject(line);
            if (type.equals(message.get("type"))) return message;
        }
        fail("no " + type + " message");
        return null;
    }

    /** The next line already received, or null. */
    String poll(long millis) throws InterruptedException {
        return lines.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
