/*
 * Collects device facts for the report. The Android ID comes through IAndroidID; OS release,
 * device name, manufacturer and model come from android.os.Build. The IMEI comes through a
 * TelephonyInfo made at construction, plus the Wi-Fi MAC address and a root flag from su file
 * checks. Every getter reads fresh on each call; only the TelephonyInfo is kept.
 */
package com.valriza;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.File;

/**
 * The device's part of the report. Values that cannot be read come back as null.
 */
public class DeviceInfo
{
    private final Context mContext;
    private final TelephonyInfo mTelephonyInfo;

    public DeviceInfo(Context context)
    {
        mContext = context;
        // Created once per DeviceInfo and reused for every getImei call.
        mTelephonyInfo = new TelephonyInfo(context);
    }

    public String getAndroidID()
    {
        return IAndroidID.newInstance(mContext).getAndroidID();
    }

    public String getOSVer()
    {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName()
    {
        return Build.DEVICE;
    }

    public String getImei()
    {
        return mTelephonyInfo.getImei();
    }

    public String getMac()
    {
        try
        {
            // Any exception from the service lookup or the connection info is caught, and the
            // method returns null.
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            return info.getMacAddress();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * "1" when an su binary is found in the usual places, else "0".
     */
    public String getRootStatus()
    {
        // Checked in order; the first path that exists returns "1" without looking at the rest.
        String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };
        for (String path : paths)
        {
            if (new File(path).exists())
            {
                return "1";
            }
        }
        return "0";
    }

    public String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public String getModel()
    {
        return Build.MODEL;
    }
}
