/*
 * Stand-in for the app hardening library's loader (com.secneo.sdkp.DexHelper), which cannot be had
 * here: install records the jar asked for; there is no protected jar to load.
 */
package com.secneo.sdkp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DexHelper {

    private static final List<String> installed = new ArrayList<String>();

    public static void install(Context context, String jarName) {
        installed.add(jarName);
    }

    /** The jars install was asked for, in order. */
    public static List<String> installed() {
        return new ArrayList<String>(installed);
    }
}
