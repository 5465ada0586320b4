package com.valriza.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.valriza.LogTag;
import com.valriza.TelephonyInfo;

import java.io.InputStream;

/**
 * Only Activity contexts are accepted; createView(Context) must run before the helpers that read
 * mContext or mTelephonyInfo.
 */
public abstract class PaymentLayout extends FrameLayout {
    public Context mContext;
    private TelephonyInfo mTelephonyInfo;
    
    public PaymentLayout(Context context) {
        super(context);
    }
    
    public void createView(Context context) {
        // Rejects a non-Activity context before any field is set.
        if( !Activity.class.isInstance(context)) {
            throw new RuntimeException("Your context must implement Activity to work");
        }
        mContext = context;
        // This is the only place mTelephonyInfo is set, so getSimOperator throws
        // NullPointerException if called earlier.
        mTelephonyInfo = new TelephonyInfo(mContext);
        this.addView(createView());
    }
    
    protected abstract View createView();
    
    /**
     * from dp to px, used to support different screen size.
     * @param dpValue
     * @return
     */
    public int dp2px(float dpValue) {
        // mContext is null until createView(Context) has run.
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 11dp at density 1.5 gives
        // 16.5 + 0.5, which becomes 17.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * read Bitmap from assets, used for custom style resources.
     * @param urlImage
     * @return Bitmap
     */
    public Bitmap getBitmapFromAssets(String urlImage) {
        Bitmap bitmap = null;
        // Uses the view's own resources, so this works before createView(Context) sets mContext.
        AssetManager am = getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open(urlImage);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            // A missing or unreadable asset is only logged, and the method returns null.
            LogTag.verbose("getImageFromAssetsFile() error: " + e);
        } finally{
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogTag.verbose("getImageFromAssetsFile() error: " + e);
            }
        }

        return bitmap;
    }
    
    /**
     * read Drawable from assets, used for custom style resources.
     * @param urlImage
     * @return Drawable
     */
    public Drawable getDrawableFromAssets(String urlImage) {
        Drawable drawable = null;
        AssetManager am = getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open(urlImage);
            drawable = Drawable.createFromStream(is, null);
            is.close();
        } catch (Exception e) {
            LogTag.verbose("getImageFromAssetsFile() error: " + e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogTag.verbose("getImageFromAssetsFile() error: " + e);
            }
        }
        return drawable;
    }
    
    /**
     * from px to dp, used to support different screen size.
     * @param pxValue
     * @return int
     */
    public int px2dp(float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // For example, 45px at density 3.0 gives 15.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * from px to sp, used to support different screen size.
     * @param pxValue
     * @return int
     */
    public int px2sp(float pxValue) {
        // scaledDensity also includes the user's font size setting, so the result changes with
        // that setting as well as with screen density.
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * from sp to px, used to support different screen size.
     * @param spValue
     * @return int
     */
    public int sp2px(float spValue) {
        final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
    
    /**
     * 获得SIM卡的类型
     * @return String
     */
    public String getSimOperator() {
        return mTelephonyInfo.getSimOperator();
    }
}
