/*
 * Read-only view over the CocosInterface's IAppInfo. Each getter fetches getAppInfo() again on
 * every call and returns one field. getSDKVer instead returns the Config.SDK_VERSION constant.
 */
package com.valriza;

import com.valriza.framework.CocosInterface;

/**
 * The app's part of the report: the SDK's IAppInfo and the SDK version.
 */
public class AppInfo
{
    private final CocosInterface ccInc;

    public AppInfo(CocosInterface cocosInterface)
    {
        ccInc = cocosInterface;
    }

    public String getAppID()
    {
        // Needs getAppInfo() to be non-null at the time of the call; the same holds for every
        // getter below that reads it.
        return ccInc.getAppInfo().getAppId();
    }

    public String getSDKVer()
    {
        return Config.SDK_VERSION;
    }

    public String getAppName()
    {
        return ccInc.getAppInfo().getAppName();
    }

    public String getAppVer()
    {
        return ccInc.getAppInfo().getAppVersion();
    }

    public String getPackgeName()
    {
        return ccInc.getAppInfo().getPackage();
    }

    public String getAppChannel()
    {
        return ccInc.getAppInfo().getAppChannel();
    }
}
