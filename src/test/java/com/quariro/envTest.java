/*
 * Checks that env keeps the AssetManager handed to loadAssetManager, returns that same object from
 * getAssetManager, and gives null after unloadAssetManager.
 */
package com.quariro;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class envTest {

    @Test
    public void assetManagerGoesToNativeLibraryAndIsReleased() {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        env.loadAssetManager(assets);
        assertSame(assets, env.getAssetManager());
        env.unloadAssetManager();
        assertNull(env.getAssetManager());
    }
}
