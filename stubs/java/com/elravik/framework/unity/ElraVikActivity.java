/*
 * Stand-in for the channel plugin framework's game-start call: nativeLoadPlugins creates the
 * plugins the developer info names (ElraVikPlugins, class names) with the game activity given to
 * PluginWrapper.init, and keeps them for the game.
 */
package com.elravik.framework.unity;

import android.content.Context;

import com.elravik.framework.PluginHelper;
import com.elravik.framework.PluginWrapper;

import java.util.ArrayList;
import java.util.List;

public class ElraVikActivity {

    private static final String LOG_TAG = "ElraVikActivity";
    private static final List<Object> sPlugins = new ArrayList<Object>();

    public static void nativeLoadPlugins() {
        sPlugins.clear();
        String names = PluginHelper.getParamsInfo().get("ElraVikPlugins");
        if (names == null) {
            return;
        }
        for (String name : names.split(",")) {
            try {
                sPlugins.add(Class.forName(name.trim()).getConstructor(Context.class)
                        .newInstance(PluginWrapper.getContext()));
            } catch (Exception e) {
                PluginHelper.LogE(LOG_TAG, "load plugin " + name + " fail", e);
            }
        }
    }

    /** The plugins created at game start. */
    public static List<Object> getPlugins() {
        return new ArrayList<Object>(sPlugins);
    }
}
