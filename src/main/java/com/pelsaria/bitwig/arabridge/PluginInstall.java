/*
 * Mirrors a shipped plug-in bundle directory into an install directory and copies only when the
 * content digest differs. ensure() digests relative paths and file bytes of both trees. On a
 * mismatch it builds a staging copy beside the target, deletes the old bundle and moves the
 * staging copy into place. touch() only resets modification times. Every walk uses sorted path
 * order, so digests and copies are repeatable.
 */
package com.pelsaria.bitwig.arabridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/** Keeps the shipped ARA bridge plug-in mirrored into Bitwig's plug-in folder. */
final class PluginInstall {

    static final String BUNDLE = "ARA Bridge.clap";

    private PluginInstall() {
    }

    /**
     * Installs or replaces the plug-in only when the shipped bundle's complete content
     * differs from the installed one. Only done on macOS.
     */
    static String ensure(final Path shipped, final Path installDir) throws IOException {
        // Any os.name containing "mac" after lowercasing passes; a missing property counts as not
        // macOS.
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            return "not macOS, plug-in not installed";
        }
        if (!Files.isDirectory(shipped)) {
            return "no shipped plug-in at " + shipped;
        }
        Files.createDirectories(installDir);
        final Path bundle = installDir.resolve(BUNDLE);
        // Only the digest is compared. Timestamps and permissions are ignored, so a bundle that
        // differs only in executable bits is left alone.
        if (Files.isDirectory(bundle) && digest(shipped).equals(digest(bundle))) {
            return "plug-in up to date at " + bundle;
        }
        // Staging sits in the install directory under a dot-prefixed name, so the final move stays
        // on one file system. A leftover copy from an interrupted run is deleted first.
        final Path staging = installDir.resolve("." + BUNDLE + ".tmp");
        deleteTree(staging);
        copyTree(shipped, staging);
        // The old bundle must go before the move, since moving onto an existing non-empty
        // directory fails. Between these two steps no bundle is installed.
        deleteTree(bundle);
        Files.move(staging, bundle, StandardCopyOption.ATOMIC_MOVE);
        return "plug-in installed to " + bundle;
    }

    /** Updates only the modification times of the installed bundle, leaving its files in place. */
    static String touch(final Path installDir) throws IOException {
        final Path bundle = installDir.resolve(BUNDLE);
        final FileTime now = FileTime.fromMillis(System.currentTimeMillis());
        // The bundle directory and every path under it get the same timestamp. If the bundle is
        // missing, Files.walk throws.
        for (final Path path : files(bundle)) {
            Files.setLastModifiedTime(path, now);
        }
        return "plug-in touched so Bitwig rescans it: " + bundle;
    }

    private static List<Path> files(final Path root) throws IOException {
        try (Stream<Path> stream = Files.walk(root)) {
            // Sorted because Files.walk does not guarantee an order, and a fixed order keeps the
            // digest stable.
            return stream.sorted().toList();
        }
    }

    private static String digest(final Path root) throws IOException {
        final MessageDigest digest = Hashing.sha256();
        for (final Path path : files(root)) {
            if (!Files.isRegularFile(path)) {
                continue;
            }
            // Each file adds its relative path and then its bytes, so a rename changes the digest
            // just as an edit does. Directories add nothing, so an empty directory has no effect.
            digest.update(root.relativize(path).toString().getBytes(StandardCharsets.UTF_8));
            digest.update(Files.readAllBytes(path));
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void copyTree(final Path from, final Path to) throws IOException {
        for (final Path source : files(from)) {
            // The relative path is joined to the target as a string. Sorted order puts each
            // directory before its contents, so parents exist before files land in them.
            final Path target = to.resolve(from.relativize(source).toString());
            if (Files.isDirectory(source)) {
                Files.createDirectories(target);
            } else {
                // Without options, Files.copy fails if the target exists. Deleting the staging
                // tree beforehand prevents that.
                Files.copy(source, target);
                final String parent = source.getParent().getFileName().toString();
                // Files directly inside a MacOS or Helpers directory are made executable for all
                // users. Every other file keeps default permissions.
                if (parent.equals("MacOS") || parent.equals("Helpers")) {
                    target.toFile().setExecutable(true, false);
                }
            }
        }
    }

    private static void deleteTree(final Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse order visits children before their parent, so each directory is already
            // empty when it is deleted.
            for (final Path item : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(item);
            }
        }
    }
}
