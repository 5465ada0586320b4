/*
 * Stand-in for the channel plugin framework's IActivityCallback: the game activity's lifecycle
 * and results, which PluginWrapper forwards to the plugins.
 */
package com.elravik.framework;

import android.content.Intent;

public interface IActivityCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void onNewIntent(Intent intent);

    void onPause();

    void onRestart();

    void onResume();

    void onStop();
}
