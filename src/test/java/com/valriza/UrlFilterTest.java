/*
 * Checks that UrlFilter counts connections per URL and refuses a URL after 100 allowed calls while
 * other URLs still pass. It also checks that firing the alarm the filter scheduled clears the
 * counts.
 */
package com.valriza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {

    @Test
    public void aUrlIsRefusedPast100CallsUntilTheDailyClear() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UrlFilter filter = new UrlFilter(app);
        for (int i = 0; i < 100; i++) {
            assertTrue(filter.canConnect(app, "http://a/"));
        }
        // The 101st call for the same URL is refused; counts are kept per URL, so b still passes.
        assertFalse(filter.canConnect(app, "http://a/"));
        assertTrue(filter.canConnect(app, "http://b/"));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm the filter scheduled; once the looper has run its work, a is allowed
        // again.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(filter.canConnect(app, "http://a/"));
    }
}
