/*
 * Not a stand-in itself: the plain splash screen that the carrier SDKs' splash stand-ins
 * (cn.cmgame.billing.api.GameOpenActivity, com.unicom.dcLoader.welcomeview) show. A placeholder in
 * the SDK's colour for a moment, then the app's next activity (the launcher activity's
 * "dest_activity" meta-data), so the start chain continues.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public abstract class SdkSplashActivity extends Activity {

    /** How long the placeholder shows, in ms. */
    public static final int SPLASH_TIME = 1000;

    /** The placeholder's colour. */
    protected abstract int color();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = new View(this);
        v.setBackgroundColor(color());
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
