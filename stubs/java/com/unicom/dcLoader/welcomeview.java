/*
 * Stand-in for the Unicom payment SDK's splash screen (com.unicom.dcLoader.welcomeview), which
 * cannot be had here: a plain red placeholder for a moment, then the app's next activity
 * (stubs.SdkSplashActivity), so the start chain continues.
 */
package com.unicom.dcLoader;

import android.graphics.Color;

import stubs.SdkSplashActivity;

public class welcomeview extends SdkSplashActivity {

    @Override
    protected int color() {
        return Color.rgb(0xc0, 0x20, 0x20);
    }
}
