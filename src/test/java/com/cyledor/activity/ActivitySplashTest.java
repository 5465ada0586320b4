/*
 * Robolectric tests of the splash screen. They check which drawable the image view was loaded from
 * for each opType. They also step the fade by hand through Animation.getTransformation, then check
 * that the game activity starts and the splash finishes.
 */
package com.cyledor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.cyledor.GameState;
import com.cyledor.libsuperstar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Before
    public void setUp() throws Exception {
        GameState.reset();
    }

    private static int splashImage(ActivitySplash splash) {
        ImageView image = splash.findViewById(R.id.splash_img);
        // The shadow reports the resource id the drawable was created from, so the test compares
        // ids, not bitmaps.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fadesTheOperatorsImageThenStartsTheGame() {
        // no frames of their own: the test steps the fade by its clock
        ShadowChoreographer.setPaused(true);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // the shipped config: EDITON_CU
        assertEquals(R.drawable.splash_lt, splashImage(splash));

        Animation fade = splash.findViewById(R.id.splash_img).getAnimation();
        long start = SystemClock.uptimeMillis();
        Transformation t = new Transformation();
        assertTrue(fade.getTransformation(start, t));
        assertEquals(0.3f, t.getAlpha(), 0.01f);
        // up in 3 s, then back
        assertTrue(fade.getTransformation(start + 3000, t));
        // Both calls at +3000 ms must still report running, so reaching full alpha at the turn
        // does not end the animation.
        assertTrue(fade.getTransformation(start + 3000, t));
        assertEquals(1.0f, t.getAlpha(), 0.01f);
        fade.getTransformation(start + 5900, t);
        // At +5900 ms, 100 ms short of the 6000 ms total, the fade is still running and no
        // activity has started.
        assertFalse(fade.hasEnded());
        assertNull(shadowOf(splash).getNextStartedActivity());

        fade.getTransformation(start + 6000, t);
        assertTrue(fade.hasEnded());
        // Idling runs the main-looper work queued when the fade ended, before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SuperStarActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void otherOperatorTypesShowTheirImage() throws Exception {
        // Each case is an opType and the name of the drawable it must show; the expected id is
        // looked up by that name.
        String[][] cases = {{"EDITON_EGAME", "splash_dianxin"}, {"EDITON_MM", "splash_ydmm"},
                {"EDITON_NONE", "splash_logo"}};
        for (String[] c : cases) {
            GameState.setConfig("opType", c[0]);
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            // The failing opType is the assertion message, and each pass builds a fresh activity
            // after changing the config.
            assertEquals(c[0], splash.getResources().getIdentifier(c[1], "drawable",
                    splash.getPackageName()), splashImage(splash));
        }
    }
}
