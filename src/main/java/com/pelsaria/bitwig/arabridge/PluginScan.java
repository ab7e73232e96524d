/*
 * Runs the scanner binary from the shipped plug-in bundle to rewrite plugins.json in the runtime
 * dir, and reads that file back as clapId/name entries. start launches at most one scan at a time
 * on a daemon thread. run installs or refreshes the scanner copy under bin, snapshots the list
 * with read, runs the process with its output in scan.log, then reads again to tell whether
 * anything changed. The volatile running flag is shared between callers and the scan thread.
 */
package com.pelsaria.bitwig.arabridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Keeps the mod's own list of ARA plug-ins ({@code plugins.json} in the runtime dir) current by running
 * the scanner shipped in the plug-in bundle.
 */
final class PluginScan {
    /**
     * Bounds how long run waits for the scanner; past it the process is killed and the result
     * reports a timeout.
     */
    private static final long TIMEOUT_MINUTES = 20;
    /**
     * Set under the class lock in start and cleared by the scan thread; volatile so running() on
     * any thread sees the current value.
     */
    private static volatile boolean running;

    private PluginScan() {}

    /** Where the mod keeps its own plug-in list. */
    static Path catalog() {
        return ArabridgeMod.runtime().resolve("plugins.json");
    }

    record Entry(String clapId, String name) {}

    record Result(boolean changed, String summary) {}

    /** The installed plug-in list, empty when none has been scanned yet. */
    static List<Entry> read() {
        List<Entry> entries = new ArrayList<>();
        try {
            // A missing file is the normal not-yet-scanned case, so it returns an empty list
            // without logging.
            if (!Files.isRegularFile(catalog())) return entries;
            Map<String, Object> root = Json.parseObject(Files.readString(catalog()));
            if (!(root.get("plugins") instanceof List<?> list)) return entries;
            for (Object item : list) {
                // Items that are not JSON objects are skipped silently.
                if (item instanceof Map<?, ?> p) {
                    entries.add(new Entry(Json.str(p.get("clapId")), Json.str(p.get("name"))));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Failures are logged, not thrown, and any entries added before the failure are still
            // returned.
            ArabridgeMod.MOD.log("could not read " + catalog() + ": " + e);
        }
        return entries;
    }

    static boolean running() {
        return running;
    }

    /**
     * Starts a scan on a background thread, passing {@code --force} to the scanner when {@code force}
     * is set; does nothing while a scan is already running. Calls back on the scanning thread with the
     * outcome.
     */
    static synchronized void start(boolean force, Consumer<Result> callback) {
        // The method is synchronized so this check and the set below are one step, and two callers
        // cannot both start a scan.
        if (running) return;
        running = true;
        Thread t = new Thread(() -> {
            Result result;
            try {
                result = run(force);
            } catch (IOException | RuntimeException e) {
                result = new Result(false, "scan failed: " + e);
                ArabridgeMod.MOD.log("plug-in scan failed", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result = new Result(false, "scan interrupted");
            } finally {
                // Cleared before the callback runs, so the callback may itself start another scan.
                running = false;
            }
            callback.accept(result);
        }, "ara-bridge-scan");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** The scanner binary, installing it from the bundle into the writable runtime dir when needed. */
    private static Path scanner() throws IOException {
        Path src = ArabridgeMod.shippedPlugin().resolve("Contents/Helpers/arabridge-scan");
        if (!Files.isRegularFile(src)) {
            throw new IOException("no scanner in " + src);
        }
        Path binDir = ArabridgeMod.runtime().resolve("bin");
        Files.createDirectories(binDir);
        Path dest = binDir.resolve("arabridge-scan");
        // Files.mismatch returns -1 only for identical content, so the copy runs when dest is
        // missing or differs from the bundle.
        if (!Files.isRegularFile(dest) || Files.mismatch(src, dest) != -1) {
            // Copy to a temp name and rename so a partially written binary can never be exec'd.
            Path tmp = binDir.resolve(".arabridge-scan.tmp");
            Files.copy(src, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x"));
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        return dest;
    }

    private static Result run(boolean force) throws IOException, InterruptedException {
        // scanner() runs first, so a bundle without a scanner throws an IOException, which start
        // reports as "scan failed".
        List<String> cmd = new ArrayList<>(List.of(scanner().toString(), "--out", catalog().toString()));
        if (force) cmd.add("--force");

        // Taken before the scanner overwrites the catalog, to compare against afterwards.
        List<Entry> before = read();
        Process p = new ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .redirectOutput(ArabridgeMod.runtime().resolve("scan.log").toFile())
                .start();
        if (!p.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            return new Result(false, "scan timed out");
        }
        if (p.exitValue() != 0) {
            return new Result(false, "scan failed with exit code " + p.exitValue() + ", see scan.log");
        }

        List<Entry> after = read();
        // List and record equality depend on order, so the same plug-ins listed in a different
        // order count as changed.
        boolean changed = !before.equals(after);
        // For example, entries named A and B give "2 ARA plug-ins: A, B", and an empty list gives
        // "0 ARA plug-ins".
        String summary = after.size() + " ARA plug-ins"
                + (after.isEmpty() ? "" : ": " + String.join(", ", after.stream().map(Entry::name).toList()));
        ArabridgeMod.MOD.log("scan finished, " + summary + (changed ? ", changed" : ", unchanged"));
        return new Result(changed, summary);
    }
}
