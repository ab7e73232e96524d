/*
 * Prepares, once per test JVM, everything the mod needs before the host example loads it. That
 * covers a temporary mods root with the scanner stub, a plugins.json left by an earlier scan,
 * plug-in folders under VST3_PATH, and a properties project of six tracks with two audio clips
 * each. Standard output is teed into a buffer so that tests can wait for, slice and count what is
 * printed. All of this happens in static initialisation, so calling the empty start() is enough to
 * trigger it.
 */
package com.pelsaria.bitwig.arabridge;

import static org.junit.jupiter.api.Assertions.fail;

import com.bitwig.flt.app.CHR;
import com.bitwig.flt.document.core.master.device.xWe;
import com.bitwig.flt.document.core.master.g2L;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import unnamed.xJo;

/** The mod started once per test run, as the host example starts it, with its output captured. */
final class Host {

    static final Path ROOT;
    /**
     * Declared before the static block, as OUT is, so both exist by the time the block runs;
     * static initialisers run in text order.
     */
    static final HostExample HOST = new HostExample();
    static final g2L PROJECT;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        try {
            ROOT = Files.createTempDirectory("ara-bridge-test");
            // Set before the host opens or loads anything, so that the mod's folders resolve under
            // ROOT.
            System.setProperty("bml.mods", ROOT.toString());
            Path nativeDir = ROOT.resolve("ara-bridge/native");
            Path scanner = nativeDir.resolve("ARA Bridge.clap/Contents/Helpers/arabridge-scan");
            Files.createDirectories(scanner.getParent());
            Files.copy(Path.of("stubs/mods/ara-bridge/native/ARA Bridge.clap/Contents/Helpers/arabridge-scan"),
                scanner);
            // Needs the VST3_PATH environment variable. Two plug-in folders are created there,
            // while the stored scan below knows only one of them.
            for (String plugin : new String[] {"Pitch Editor", "Tune Shop"})
                Files.createDirectories(Path.of(System.getenv("VST3_PATH"), plugin + ".vst3"));
            // A scan from an earlier run that knew one plug-in.
            Files.createDirectories(ROOT.resolve("ara-bridge/runtime"));
            Files.writeString(ROOT.resolve("ara-bridge/runtime/plugins.json"),
                "{\"plugins\":[{\"clapId\":\"com.pelsaria.arabridge.pitch-editor\",\"name\":\"Pitch Editor\"}]}");
            Path project = ROOT.resolve("project/test.properties");
            Files.createDirectories(project.resolveSibling("audio"));
            for (String audio : new String[] {"a.wav", "b.wav", "c.wav"})
                Files.writeString(project.resolveSibling("audio/" + audio), "audio");
            // Each track gets clips named after it: for example, Vox1 plays audio/a.wav from 8 and
            // Vox2 plays audio/b.wav from 16, both 4 long. Guitar uses its launcher, Guitar2 is
            // reversed and Pad1 uses REPITCH.
            StringBuilder text = new StringBuilder("tempo=120\ntracks=Vox,Keys,Bass,Guitar,Drums,Pad\n"
                + "track.Guitar.launcher=true\nclip.Guitar2.reversed=true\nclip.Pad1.algorithm=REPITCH\n");
            for (String track : new String[] {"Vox", "Keys", "Bass", "Guitar", "Drums", "Pad"}) {
                text.append("track.").append(track).append(".clips=").append(track).append("1,")
                    .append(track).append("2\n");
                for (int i = 1; i <= 2; i++) {
                    String clip = "clip." + track + i + ".";
                    text.append(clip).append("file=audio/").append(i == 1 ? "a" : "b").append(".wav\n")
                        .append(clip).append("start=").append(i * 8).append('\n')
                        .append(clip).append("length=4\n");
                }
            }
            Files.writeString(project, text);
            PrintStream console = System.out;
            // Every byte still reaches the console and is also copied into OUT under its lock,
            // since output may come from other threads while a test reads it.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    synchronized (OUT) { OUT.write(b); }
                }
            }, true));
            PROJECT = HOST.open(project.toFile());
            HOST.load();
            // Cleared after loading, so preferencesReady reports false until a test sets it.
            CHR.Grk().preferencesLoaded = false;
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Host() {}

    /** Starts the mod once; every test class calls it first. */
    static void start() {}

    static Path runtime() {
        return ROOT.resolve("ara-bridge/runtime");
    }

    static String output() {
        synchronized (OUT) {
            return OUT.toString(StandardCharsets.UTF_8);
        }
    }

    static int count(String text) {
        // Splitting with limit -1 keeps trailing empty pieces, so the count is the number of
        // pieces minus one: x in a x b x gives three pieces, so two matches. Pattern.quote makes
        // text match literally.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Checks the condition first, then every 20 ms, and fails the test once about 10 s have
     * passed.
     */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void untilOutput(String text) {
        until(text, () -> output().contains(text));
    }

    /** What the host example prints for one command. */
    static String printed(String... command) {
        // Marks the output length before the command, so text printed earlier is left out of the
        // result.
        int mark = output().length();
        HOST.command(command);
        return output().substring(mark);
    }

    static xJo track(String name) {
        // Throws NoSuchElementException when no track has that name.
        return ProjectModel.tracks(PROJECT).stream().filter(t -> t.cb_().equals(name)).findFirst()
            .orElseThrow();
    }

    /** Inserts a CLAP device at index and returns it. */
    static xWe insert(String track, String descriptor, int index) {
        // The error text from insertClap is not checked; an index outside the chain surfaces as
        // the exception from get.
        BitwigOps.insertClap(track(track), descriptor, index);
        return (xWe) track(track).devices.get(index);
    }

    static String id(Object hostObject) {
        // Any object that is neither an xJo nor an xWe fails the cast.
        return String.valueOf(hostObject instanceof xJo t ? t.kFU() : ((xWe) hostObject).kFU());
    }
}
