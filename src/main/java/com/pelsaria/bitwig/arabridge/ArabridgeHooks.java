/*
 * Gives Bitwig's code a replacement sandbox-group answer. It changes the result only for factories
 * whose Hnt() text contains the bridge id and whose registry.cfM mode is aim.IwV. Every other case
 * returns pluginDirectory unchanged.
 */
package com.pelsaria.bitwig.arabridge;

import com.bitwig.flt.device.CuM;

import unnamed.aij;
import unnamed.aim;

/** Hooks called from Bitwig's code. */
public final class ArabridgeHooks {

    private ArabridgeHooks() {}

    /** The sandbox group for a device; changed only for the bridge plug-in. */
    public static String sandboxGroup(String pluginDirectory, aij registry,
            CuM factory, String a, String b) {
        try {
            // String.valueOf turns a null Hnt() into "null", so contains never throws here.
            if (factory == null || !String.valueOf(factory.Hnt()).contains(ProjectModel.PLUGIN_PREFIX))
                return pluginDirectory;
            // Only the IwV mode is replaced; every other mode keeps Bitwig's answer.
            if (registry.cfM(factory, a, b) != aim.IwV)
                return pluginDirectory;
            // Computes the answer again through the static aij.cfM, with aim.FzB in place of the
            // registry's mode.
            return aij.cfM(aim.FzB, factory, a, b);
        } catch (Throwable t) {
            // Any failure falls back to Bitwig's own result.
            return pluginDirectory;
        }
    }
}
