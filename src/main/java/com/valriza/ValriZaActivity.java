/*
 * Serves as the launch screen: it reads a payment type from the first line of the bundled filter
 * asset. It then hands off to a partner splash activity, shows a density-dependent splash image
 * for a configured time, or goes straight on. Unless a partner splash activity is launched
 * instead, it ends by starting the class named in its dest_activity meta-data and finishing
 * itself; the back key is ignored meanwhile.
 */
package com.valriza;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.cmgame.billing.api.GameOpenActivity;

import com.unicom.dcLoader.welcomeview;
import com.valriza.payment.PaymentSdkType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

public class ValriZaActivity extends Activity {
    
    /**
     * 2000 ms. Used when "splash_time" meta-data is absent or cannot be read.
     */
    private static final int SLASH_TIME = 2000; // 默认闪屏展示时间
    
    /**
     * Posted by showSplash so the destination activity starts once the splash time has passed.
     */
    private Runnable mNewActivityRunnable = new Runnable() {

        @Override
        public void run() {
            startNeedActivity();
        }
        
    };
    
    /**
     * Reads the stream to its end and closes it.
     */
    private byte[] getBytes(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        int size = 1024;
        byte[] buf = new byte[size];
        while ((len = is.read(buf, 0, size)) != -1) {
            bos.write(buf, 0, len);
            bos.flush();
        }
        
        if (is != null) {
            is.close();
        }
        
        return bos.toByteArray();
    }
    
    /**
     * Returns null when the activity has no meta-data or the lookup fails;
     * startActivityFromMetadata then throws.
     */
    private String getDestActivity() {
        String dest = null;
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            dest = ai.metaData.getString("dest_activity");
        } catch (Exception e) {}
        
        return dest;
    }
    
    private String getFilter() {
        InputStream is = null;
        BufferedReader br = null;
        
        try {
            is = getAssets().open("filter");
            br = new BufferedReader(new InputStreamReader(is));
            // Only the first line is used; a missing asset or an empty line yields null.
            String s = br.readLine();
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            
            return s;
        } catch (Exception e) {
            return null;
        }  finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
            
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Parses the field before the first bar: a filter line of 3|abc gives 3. No asset, an empty
     * line or a non-numeric field gives -1, which selects the default splash path.
     */
    private int getReportSdkType() {
        int type = -1;
        try {
            String str = getFilter();
            if (str != null) {
                String[] params = str.split("\\|");
                if (params.length >= 1) {
                    type = Integer.parseInt(params[0]);
                }
            }
        } catch (Exception e) {}
        
        return type;
    }
    
    private int getSplashTime() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // An absent key uses SLASH_TIME; if the activity has no meta-data at all the call
            // throws and the same default is returned.
            return ai.metaData.getInt("splash_time", SLASH_TIME);
        } catch (Exception e) {}
        
        return SLASH_TIME;
    }
    
    /**
     * Shows the SDK splash only for a MAIN + LAUNCHER launch; otherwise it goes straight to the
     * destination activity.
     */
    private void loadSplashActivity(int type) {
        LogTag.debug("call loadSplashActivity()");
        Set<String> category = getIntent().getCategories();
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && category != null && 
                category.contains(Intent.CATEGORY_LAUNCHER)) {
            Intent i = new Intent();
            // showLogo calls this only with these two types, each mapped to its own splash
            // component.
            if (type == PaymentSdkType.GB_TYPE) {
                i.setComponent(new ComponentName(getPackageName(), GameOpenActivity.class.getName()));
            } else if (type == PaymentSdkType.UNIPAY_OFFLINE_TYPE) {
                i.setComponent(new ComponentName(getPackageName(), welcomeview.class.getName()));
            }
            
            LogTag.debug("loadSplashActivity(): " + i);
            startActivity(i);
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            finish();
        } else {
            startNeedActivity();
        }
    }
    
    private void showChannelLogo() throws Exception {
        InputStream is = null;
        try {
            // Screens denser than baseline get the 960x640 image, others the 480x320 one; a
            // missing asset is rethrown so showLogo falls back to the destination activity.
            if (this.getResources().getDisplayMetrics().density > 1.0f) {
                is = getResources().getAssets().open("splash/960x640/splash.png");
            } else {
                is = getResources().getAssets().open("splash/480x320/splash.png");
            }
            
            byte[] bys = getBytes(is);
            showSplash(BitmapFactory.decodeByteArray(bys, 0, bys.length));
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                is.close();
            } catch (Exception e) {}
        }
    }
    
    private void showLogo() {
        int type = getReportSdkType();
        switch (type) {
        case PaymentSdkType.GB_TYPE:
            loadSplashActivity(PaymentSdkType.GB_TYPE);
            break;
            
        case PaymentSdkType.UNIPAY_OFFLINE_TYPE:
            loadSplashActivity(PaymentSdkType.UNIPAY_OFFLINE_TYPE);
            break;

        default:
            try {
                showChannelLogo();
            } catch (Exception e) {
                startNeedActivity();
            }
            break;
        }
    }
    
    private void showSplash(Bitmap bitmap) {
        LogTag.debug("call showSplash()");
        
        ImageView iv = new ImageView(this);
        // FIT_XY stretches the image over the whole view regardless of its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setBackgroundColor(getResources().getColor(android.R.color.white));
        iv.setImageBitmap(bitmap);
        
        setContentView(iv);
        
        // Created on the main thread in onCreate's call chain, so the runnable starts the next
        // activity on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(mNewActivityRunnable, getSplashTime());
    }
    
    /**
     * An empty class name throws; a name that resolves to no activity is ignored, and this
     * activity finishes either way.
     */
    private void startActivityFromMetadata(String className) {
        if (TextUtils.isEmpty(className)) {
            throw new RuntimeException("Dest activity is null!");
        }
        
        try {
            Intent i = new Intent();
            i.setClassName(this, className);
            startActivity(i);
        } catch (ActivityNotFoundException e) {}
        
        finish();
    }
    
    private void startNeedActivity() {
        startActivityFromMetadata(getDestActivity());
    }
    
    @Override
    public void onBackPressed() {
    	// 闪屏期间屏蔽返回键
    }

    /**
     * No layout is set first; the splash path supplies its own view and the other paths leave at
     * once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LogTag.info("call ValriZaActivity onCreate");
        showLogo();
    }
}
