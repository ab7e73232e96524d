/*
 * Tests the setup steps around the bridge. PluginInstall.ensure copies the shipped bundle only
 * when os.name reports macOS and copies it again when the shipped content changes, and touch
 * refreshes the installed bundle's time. PluginScan.read parses the catalog leniently.
 * ArabridgeHooks.sandboxGroup changes only the group of a bridge plug-in that has no mode in the
 * registry. The os.name property and the catalog file are put back in finally blocks.
 */
package com.pelsaria.bitwig.arabridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bitwig.flt.device.CuM;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.aij;
import unnamed.aim;

/** Installing the shipped plug-in, reading the scan's catalog and the sandbox hook. */
class SetupTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void ensureMirrorsTheShippedBundleOnMacOnly(@TempDir Path dir) throws IOException {
        Path shipped = dir.resolve("shipped"), helper = shipped.resolve("Contents/Helpers/scan");
        Files.createDirectories(helper.getParent());
        Files.writeString(helper, "one");
        Path install = dir.resolve("plugins"), bundle = install.resolve(PluginInstall.BUNDLE);
        String os = System.getProperty("os.name");
        // Here the test machine is not a Mac, so ensure returns this message without copying
        // anything.
        assertEquals("not macOS, plug-in not installed", PluginInstall.ensure(shipped, install));
        // ensure reads os.name when it is called, so setting the property switches it onto the Mac
        // path.
        System.setProperty("os.name", "Mac OS X");
        try {
            assertEquals("no shipped plug-in at " + dir.resolve("none"), PluginInstall.ensure(dir.resolve("none"), install));
            assertEquals("plug-in installed to " + bundle, PluginInstall.ensure(shipped, install));
            // The copied helper must stay executable after install.
            assertTrue(Files.isExecutable(bundle.resolve("Contents/Helpers/scan")));
            assertEquals("plug-in up to date at " + bundle, PluginInstall.ensure(shipped, install));
            // New content in the shipped helper makes ensure copy the bundle again rather than
            // report it up to date.
            Files.writeString(helper, "two");
            assertEquals("plug-in installed to " + bundle, PluginInstall.ensure(shipped, install));
            assertEquals("two", Files.readString(bundle.resolve("Contents/Helpers/scan")));
        } finally {
            System.setProperty("os.name", os);
        }
        // touch moves the Contents time forward from 0; on a missing install folder it throws.
        Files.setLastModifiedTime(bundle.resolve("Contents"), FileTime.fromMillis(0));
        PluginInstall.touch(install);
        assertTrue(Files.getLastModifiedTime(bundle.resolve("Contents")).toMillis() > 0);
        assertThrows(IOException.class, () -> PluginInstall.touch(dir.resolve("none")));
    }

    @Test
    void readKeepsTheCatalogsObjectsAndSurvivesBadFiles() throws IOException {
        // Waits for the start's scan so that it can't rewrite the catalog in the middle of this
        // test.
        Host.until("the start's scan", () -> !PluginScan.running());
        String catalog = Files.readString(PluginScan.catalog());
        try {
            Files.writeString(PluginScan.catalog(), "{\"plugins\":[{\"clapId\":\"c\",\"name\":\"N\"},3,{}]}");
            // The bare number 3 is dropped; the empty object reads as an entry with two empty
            // strings.
            assertEquals(List.of(new PluginScan.Entry("c", "N"), new PluginScan.Entry("", "")), PluginScan.read());
            Files.writeString(PluginScan.catalog(), "{\"plugins\":");
            // A truncated catalog gives an empty list and logs that it could not be read.
            assertEquals(List.of(), PluginScan.read());
            Host.untilOutput("could not read " + PluginScan.catalog());
        } finally {
            Files.writeString(PluginScan.catalog(), catalog);
        }
    }

    @Test
    void theSandboxHookChangesOnlyABridgeHostedIndividually() {
        aij registry = new aij();
        CuM bridge = new CuM("com.pelsaria.arabridge.x"), other = new CuM("com.other");
        // For a bridge id with no mode in the registry, the hook replaces the given group with the
        // aij.cfM group.
        assertEquals(aij.cfM(aim.FzB, bridge, "CLAP", "arm"),
            ArabridgeHooks.sandboxGroup("given", registry, bridge, "CLAP", "arm"));
        // Another plug-in, a null plug-in or a null registry leaves the given group unchanged.
        assertEquals("given", ArabridgeHooks.sandboxGroup("given", registry, other, "CLAP", "arm"));
        assertEquals("given", ArabridgeHooks.sandboxGroup("given", registry, null, "CLAP", "arm"));
        assertEquals("given", ArabridgeHooks.sandboxGroup("given", null, bridge, "CLAP", "arm"));
        // Once the registry holds a mode for the bridge id, the hook no longer changes its group.
        registry.modes.put("com.pelsaria.arabridge.x", aim.FzB);
        assertEquals("given", ArabridgeHooks.sandboxGroup("given", registry, bridge, "CLAP", "arm"));
    }
}
