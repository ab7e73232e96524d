/* Stand-in for the host's plug-in factory; not the real host. Hnt() is the plug-in's id. */
package com.bitwig.flt.device;

public record CuM(Object id) {
    public Object Hnt() { return id; }
}
