/*
 * Stand-in for the crash-reporting SDK's CrashReport. The real SDK, once initialised, reports to its
 * maker's servers, which no run or test here may reach: this one only records its initialisation.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private static String appId;

    public static void initCrashReport(Context context, String crashReportAppID, boolean isDebug) {
        appId = crashReportAppID;
    }

    /** The app id the app initialised crash reporting with, or null before that. */
    public static String getAppId() {
        return appId;
    }
}
