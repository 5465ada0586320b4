/*
 * Launches ValriZaActivity with different 'filter' assets and checks which activity it starts.
 * Types 0 and 103 hand a launcher start to an SDK splash, and a start that is not from the
 * launcher goes straight to ActivitySplash. Any other type shows the logo and starts
 * ActivitySplash after the splash time. With the app's own assets removed, ActivitySplash starts
 * at once. The filter is put above the app's assets by swapping the AssetManager's ApkAssets, and
 * restoreAssets puts the saved set back after each test.
 */
package com.valriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.cmgame.billing.api.GameOpenActivity;

import com.unicom.dcLoader.welcomeview;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ValriZaActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AssetManager assets;
    /**
     * The app's ApkAssets as first seen in the test; every overlay is built on this set rather
     * than on the previous overlay.
     */
    private ApkAssets[] original;

    @After
    public void restoreAssets() {
        if (original != null) {
            // Puts the app's own ApkAssets back; original stays null when the test made no
            // overlay, so there is nothing to restore.
            assets.setApkAssets(original, true);
        }
    }

    /** Puts a "filter" asset with the given first line above the app's own assets. */
    private void overlayFilter(String line, boolean keepAppAssets) throws Exception {
        File zip = tmp.newFile();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("assets/filter"));
        // The asset holds the given line followed by a newline, making it the file's first line.
        zos.write((line + "\n").getBytes("UTF-8"));
        zos.closeEntry();
        zos.close();
        assets = RuntimeEnvironment.getApplication().getAssets();
        if (original == null) {
            original = assets.getApkAssets();
        }
        ApkAssets overlay = ApkAssets.loadFromPath(zip.getPath());
        // The overlay always goes last, above the rest; with keepAppAssets false there are only 2
        // slots, original[0] and the overlay, so the app's remaining assets are dropped.
        ApkAssets[] next = new ApkAssets[keepAppAssets ? original.length + 1 : 2];
        if (keepAppAssets) {
            System.arraycopy(original, 0, next, 0, original.length);
        } else {
            next[0] = original[0];
        }
        next[next.length - 1] = overlay;
        assets.setApkAssets(next, true);
    }

    private ActivityController<ValriZaActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ValriZaActivity.class, intent);
    }

    @Test
    public void filterType0And103HandTheLaunchToTheSdkSplash() throws Exception {
        overlayFilter("0|report", true);
        Activity a = launch().setup().get();
        // Type 0 starts GameOpenActivity and finishes the launching activity.
        assertEquals(GameOpenActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // This second overlay replaces the first, because overlayFilter builds on the saved
        // original.
        overlayFilter("103", true);
        a = launch().setup().get();
        assertEquals(welcomeview.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // not a launcher start: straight to the destination
        a = Robolectric.buildActivity(ValriZaActivity.class).setup().get();
        assertEquals("com.cyledor.activity.ActivitySplash",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherTypeShowsTheLogoForSplashTimeThenTheDestActivity() {
        // Without an overlay nothing is started at first, because the logo is showing.
        Activity a = launch().setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Advancing the looper 2000 ms covers the splash time, after which ActivitySplash is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("com.cyledor.activity.ActivitySplash",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutLogoTheDestActivityStartsAtOnce() throws Exception {
        // Only original[0] and the overlay remain, so without the app's assets there is no logo
        // and ActivitySplash starts at once.
        overlayFilter("256", false);
        Activity a = launch().setup().get();
        assertEquals("com.cyledor.activity.ActivitySplash",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
