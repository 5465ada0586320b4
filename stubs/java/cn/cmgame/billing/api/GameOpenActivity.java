/*
 * Stand-in for the China Mobile billing SDK's splash screen (cn.cmgame.billing.api.GameOpenActivity),
 * which cannot be had here: a plain green placeholder for a moment, then the app's next activity
 * (stubs.SdkSplashActivity), so the start chain continues.
 */
package cn.cmgame.billing.api;

import android.graphics.Color;

import stubs.SdkSplashActivity;

public class GameOpenActivity extends SdkSplashActivity {

    @Override
    protected int color() {
        return Color.rgb(0x00, 0x80, 0x40);
    }
}
