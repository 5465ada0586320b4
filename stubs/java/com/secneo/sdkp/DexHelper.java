/*
 * Stand-in for the app hardening library's loader (com.secneo.sdkp.DexHelper), which cannot be had
 * here: install records the jar asked for and the context; there is no protected jar to load.
 */
package com.secneo.sdkp;

import android.content.Context;

public class DexHelper {

    private static Context context;
    private static String jar;

    public static void install(Context context, String jarName) {
        DexHelper.context = context;
        DexHelper.jar = jarName;
    }

    /** The jar last installed into this context, or null. */
    public static String installedJar(Context context) {
        return context == DexHelper.context ? jar : null;
    }
}
