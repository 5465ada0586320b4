/*
 * Stand-in for the China Mobile billing SDK's splash screen (cn.cmgame.billing.api.GameOpenActivity),
 * which cannot be had here: it shows a plain placeholder for a moment, then starts the app's next
 * activity (the launcher activity's "dest_activity" meta-data) so the start chain continues.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class GameOpenActivity extends Activity {

    /** How long the placeholder shows, in ms. */
    public static final int SPLASH_TIME = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = new View(this);
        v.setBackgroundColor(Color.rgb(0x00, 0x80, 0x40));
        setContentView(v);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startNext();
            }
        }, SPLASH_TIME);
    }

    private void startNext() {
        try {
            Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
            ActivityInfo ai = getPackageManager().getActivityInfo(launcher.getComponent(), PackageManager.GET_META_DATA);
            startActivity(new Intent().setClassName(this, ai.metaData.getString("dest_activity")));
        } catch (Exception e) {
            // no next activity named: the splash just ends
        }
        finish();
    }
}
