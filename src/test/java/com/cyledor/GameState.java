/*
 * Test helper that puts the game's static singletons back to empty before each test, using their
 * public fields and reflection on private ones. It then loads the config again and clears the
 * UnityPlayer and CallLog stubs. setConfig writes straight into the current config's Properties,
 * so it must follow reset. idleUntil drives the Robolectric main looper while background work runs
 * on other threads.
 */
package com.cyledor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyledor.analytics.AnalyticsWrapper;
import com.cyledor.constants.ConfigParams;
import com.cyledor.pay.IAPWrapper;
import com.cyledor.pay.wrapper.IAPValriZaWrapper;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubs.CallLog;

/** The game shell's process-wide state, reset between tests, and a wait on the main looper. */
public class GameState {

    /** Clears what earlier tests left and loads the shipped config. */
    public static void reset() throws Exception {
        IAPWrapper.instance = null;
        IAPWrapper.setActivity(null);
        IAPWrapper.setIAPResult(null);
        AnalyticsWrapper.instance = null;
        AnalyticsWrapper.setActivity(null);
        setStatic(IAPValriZaWrapper.class, "isInit", false);
        setStatic(ConfigParams.class, "instance", null);
        ConfigParams.getInstance().init(RuntimeEnvironment.getApplication());
        UnityPlayer.clear();
        CallLog.clear();
    }

    /** Sets a config value as if the shipped config held it. */
    public static void setConfig(String key, String value) throws Exception {
        Field field = ConfigParams.class.getDeclaredField("params");
        field.setAccessible(true);
        ((Properties) field.get(ConfigParams.getInstance())).setProperty(key, value);
    }

    /** Runs the main looper until the condition holds or 15 s pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is read again for the result, so it must have no side effects; after
            // 15000 ms the result is normally false.
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return condition.getAsBoolean();
            }
            // The short sleep gives threads off the looper, such as HTTP answers, time to post
            // their work.
            Thread.sleep(10);
        }
    }

    private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
