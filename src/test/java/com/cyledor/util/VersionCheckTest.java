/*
 * Runs VersionTask for a channel against the version server. It checks that an update dialog
 * appears only when the server's newest versionCode is above the installed 1, and that accepting
 * the dialog opens the APK URL. The check helper builds the URL, runs the task to completion,
 * drains the main looper so VersionHandler can show any dialog, and asserts that exactly one
 * request reached the server.
 */
package com.cyledor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cyledor.GameState;
import com.cyledor.constants.ConfigParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;
import stubs.server.VersionServer;

/**
 * The version check as the game activity runs it, against the version server (installed
 * versionCode 1).
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        GameState.reset();
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AlertDialog check(String channel) throws Exception {
        String url = VersionTask.getVersionInstall(activity, ConfigParams.getInstance().getAppId(), channel, false);
        VersionTask task = new VersionTask(url, activity, new VersionHandler(activity));
        task.execute();
        // Waits at most 5000 ms for the task to finish before the main looper is drained, where
        // VersionHandler acts on the result.
        task.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.received("/version/check").size());
        // Gives null when no dialog was shown during this test, which the same-version case relies
        // on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsOffered() throws Exception {
        // Version code 2 is above the installed 1, so the offer dialog must appear.
        VersionServer.setNewest("300008", "c-new", 2, "http://127.0.0.1:18089/version/apk/new.apk");
        AlertDialog offer = check("c-new");
        assertTrue(offer.isShowing());
        // The positive button leads to an ACTION_VIEW intent on the download URL given above.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("http://127.0.0.1:18089/version/apk/new.apk", install.getDataString());
    }

    @Test
    public void theSameVersionIsNotOffered() throws Exception {
        // Version code 1 equals the installed one, so no dialog is expected.
        VersionServer.setNewest("300008", "c-same", 1, "http://127.0.0.1:18089/version/apk/same.apk");
        assertNull(check("c-same"));
    }
}
