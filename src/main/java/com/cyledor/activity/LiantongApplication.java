/*
 * Initializes Bugly crash reporting and then the CocopayProxy when the application process starts,
 * before any activity is created.
 */
package com.cyledor.activity;

import android.app.Application;

import com.valriza.CocopayProxy;
import com.tencent.bugly.crashreport.CrashReport;

public class LiantongApplication extends Application {
	@Override  
    public void onCreate() {  
        super.onCreate();  
        //bugly
        CrashReport.initCrashReport(this,"YOUR_BUGLY_APP_ID",false);
        CocopayProxy.initializeOnApplication(this);
        
    }  
}
