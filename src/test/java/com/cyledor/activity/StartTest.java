/*
 * Follows the launch chain as Android would run it. It takes the package's launcher intent, builds
 * that activity, runs the main looper for 10 s of clock so delayed steps fire, and takes the next
 * intent the activity started. The chain must be exactly three activities, and the last one must
 * stay open.
 */
package com.cyledor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyledor.GameState;
import com.valriza.ValriZaActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * The start as Android does it: the manifest's launcher activity, then each activity the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherChainReachesTheGameActivity() throws Exception {
        GameState.reset();
        // The stub server answers the SDK's network calls and is stopped in finally even when an
        // assertion fails.
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            List<String> chain = new ArrayList<String>();
            Activity activity = null;
            // The cap of four ends the loop if activities keep starting others; a fourth entry
            // then fails the equality check.
            while (intent != null && chain.size() < 4) {
                chain.add(intent.getComponent().getClassName());
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // the logo's splash_time, the fade
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                intent = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(List.of(ValriZaActivity.class.getName(), ActivitySplash.class.getName(),
                    SuperStarActivity.class.getName()), chain);
            assertFalse(activity.isFinishing());
        } finally {
            server.stop();
        }
    }
}
