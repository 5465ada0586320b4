/*
 * Picks how to read the device's Android ID according to the platform API level. newInstance
 * stores the context in a static field that every instance shares. It returns a subclass that
 * reads the ID through that context from either Settings.System or Settings.Secure.
 */
package com.valriza;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

abstract class IAndroidID
{
    /**
     * Overwritten on every newInstance call, so every existing instance reads through the most
     * recent context.
     */
    protected static Context context;

    abstract String getAndroidID();

    static IAndroidID newInstance(Context ctx)
    {
        context = ctx;

        IAndroidID method;

        // Settings.Secure is not available before API level 3
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE)
        {
            method = new SystemAndroidID();
        }
        else
        {
            method = new SecureAndroidID();
        }

        return method;
    }

    private static class SecureAndroidID extends IAndroidID
    {
        @Override
        public String getAndroidID()
        {
            // Settings.Secure.getString returns null when the key is absent. GUID.generateUID
            // normalizes null and empty values before hashing.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    private static class SystemAndroidID extends IAndroidID
    {
        @Override
        public String getAndroidID()
        {
            return Settings.System.getString(context.getContentResolver(), "android_id");
        }
    }

}
