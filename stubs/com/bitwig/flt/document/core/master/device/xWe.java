/*
 * Stand-in for the host's CLAP device; not the real host. AeR() is its plug-in: Bpn() the plug-in
 * id, PD3() whether its window is open.
 */
package com.bitwig.flt.document.core.master.device;

import java.util.concurrent.atomic.AtomicLong;

public final class xWe {

    private static final AtomicLong IDS = new AtomicLong(1000);

    public final long id = IDS.incrementAndGet();
    public final Plugin plugin;

    public xWe(String descriptor) {
        plugin = new Plugin(descriptor);
    }

    public Object kFU() { return id; }

    public Plugin AeR() { return plugin; }

    /** The hosted plug-in. */
    public static final class Plugin {
        public final String descriptor;
        public final Window window = new Window();

        Plugin(String descriptor) {
            this.descriptor = descriptor;
        }

        public String Bpn() { return descriptor; }

        public Window PD3() { return window; }
    }

    /** Whether the plug-in's window is open. */
    public static final class Window {
        public volatile boolean open;

        public boolean getBoolValue() { return open; }
    }
}
