/*
 * Base for skin layouts. createView checks that the context is an Activity, stores it, creates
 * TelephonyInfo, and wraps the subclass's getView result in a DialogCenterLayout. getBitmap and
 * getDrawable first look for res/<name> in the SkinManager zip, then fall back to
 * paylayout/res/<name> in assets. The remaining methods convert between dp, sp and px. mContext
 * and mTelephonyInfo are set only in createView, so the helpers depend on it having run first.
 */
package com.valriza.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valriza.LogTag;
import com.valriza.TelephonyInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipFile;

public abstract class PaymentLayoutModel {

	public Context mContext;
	private TelephonyInfo mTelephonyInfo;
	/**
	 * This is re-read from SkinManager on each zip lookup instead of being cached once.
	 */
	private ZipFile zipFile;
	/**
	 * PaymentLayoutEntry sets this before createView runs, and it may be null.
	 */
	public Map<String, String> params;

	/**
	 * 从assets里面获取Bitmap
	 *
	 * @param name
	 * @return
	 */
	private Bitmap getBitmapFromAssets(String name) {
		Bitmap bitmap = null;
		AssetManager am = mContext.getResources().getAssets();
		InputStream is = null;
		// Any failure, including a missing asset, is logged and returns null.
		try {
			is = am.open("paylayout/res/" + name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			LogTag.verbose("getBitmapFromAssets() error: " + e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				LogTag.verbose("getBitmapFromAssets() error: " + e);
			}
		}
		return bitmap;
	}

	/**
	 * 从SD卡中获取bitmap
	 *
	 * @param name
	 * @return
	 */
	private Bitmap getBitmapFromSdcard(String name) {
		zipFile = SkinManager.getInstance().getZipFile();
		if (zipFile != null) {
			try {
				// getEntry returns null for a missing entry, and getInputStream then throws. The
				// generic Exception branch catches that, so a missing image yields null and the
				// caller falls back to assets.
				InputStream inputStream = zipFile.getInputStream(zipFile.getEntry("res/" + name));
				try {
					// decodeStream returns null for data it cannot decode, which also triggers the
					// assets fallback.
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (FileNotFoundException e) {
				LogTag.verbose("getBitmapFromSdcard() error: " + e);
			} catch (IOException e) {
				LogTag.verbose("getBitmapFromSdcard() error: " + e);
			} catch (Exception e) {
				LogTag.verbose("getBitmapFromSdcard() error: " + e);
			}
		}
		return null;
	}

	/**
	 * 从assets里面获取Drawable
	 *
	 * @param name
	 * @return
	 */
	private Drawable getDrawableFromAssets(String name) {

		Drawable drawable = null;
		AssetManager am = mContext.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open("paylayout/res/" + name);
			drawable = Drawable.createFromStream(is, null);
			is.close();
		} catch (Exception e) {
			LogTag.verbose("getDrawableFromAssets() error: " + e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				LogTag.verbose("getDrawableFromAssets() error: " + e);
			}
		}
		return drawable;
	}

	/**
	 * 从SD卡中获取Drawable
	 *
	 * @param name
	 * @return
	 */
	private Drawable getDrawableFromSdcard(String name) {
		Drawable drawable = null;
		zipFile = SkinManager.getInstance().getZipFile();
		if (zipFile != null) {
			try {
				// A missing entry or undecodable data leaves drawable null, just as for bitmaps.
				InputStream inputStream = zipFile.getInputStream(zipFile.getEntry("res/" + name));
				try {
					drawable = Drawable.createFromStream(inputStream, null);
				} finally {
					inputStream.close();
				}
			} catch (FileNotFoundException e) {
				LogTag.verbose("getDrawableFromSdcard() error: " + e);
			} catch (IOException e) {
				LogTag.verbose("getDrawableFromSdcard() error: " + e);
			} catch (Exception e) {
				LogTag.verbose("getDrawableFromSdcard() error: " + e);
			}
		}
		return drawable;
	}

	public View createView(Context context) {
		
		// Any context that is not an Activity throws before any state is set.
		if( !Activity.class.isInstance(context)) {
            throw new RuntimeException("Your context must implement Activity to work");
        }
		mContext = context;
		zipFile = SkinManager.getInstance().getZipFile();
		mTelephonyInfo = new TelephonyInfo(mContext);
		// The returned view is the wrapper, with getView's view as its only child.
		DialogCenterLayout centerLayout = new DialogCenterLayout(mContext);
		centerLayout.addView(getView());
		return centerLayout;
	}

	/**
	 * PaymentLayoutEntry reads this and tolerates it throwing.
	 */
	protected abstract String getThemeVersion();

	/**
	 * This is called after mContext and mTelephonyInfo are set, so subclasses may use the helpers
	 * inside it.
	 */
	protected abstract View getView();

	/**
	 * from dp to px, used to support different screen size.
	 *
	 * @param dpValue
	 * @return
	 */
	public int dp2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest integer. For example,
		// 3dp at density 1.5 gives 4.5, plus 0.5 makes 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 判断SD卡中是否存在图标，如果不存在的话，就去assets里面找
	 *
	 * @param resName
	 * @return
	 */
	public Bitmap getBitmap(String resName) {
		// The zip skin takes priority. Assets are used only when the zip is absent, lacks the
		// entry, or cannot decode it, and if both fail the result is null.
		Bitmap bitmap = getBitmapFromSdcard(resName);
		if (bitmap == null) {
			bitmap = getBitmapFromAssets(resName);
		}
		return bitmap;
	}

	/**
	 * 判断SD卡中是否存在图标，如果不存在的话，就去assets里面找
	 *
	 * @param resName
	 * @return
	 */
	public Drawable getDrawable(String resName) {
		// Drawables use the same order: zip first, then assets, and null if both fail.
		Drawable drawable = getDrawableFromSdcard(resName);
		if (drawable == null) {
			drawable = getDrawableFromAssets(resName);
		}
		return drawable;
	}

	/**
	 * 获得SIM卡的类型
	 *
	 * @return
	 */
	public String getSimOperator() {
		// This throws NullPointerException until createView has set mTelephonyInfo.
		return mTelephonyInfo.getSimOperator();
	}

	/**
	 * from px to dp, used to support different screen size.
	 *
	 * @param pxValue
	 * @return int
	 */
	public int px2dp(float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// For example, 45px at density 1.5 gives 30, plus 0.5 truncates to 30.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * from px to sp, used to support different screen size.
	 *
	 * @param pxValue
	 * @return int
	 */
	public int px2sp(float pxValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity includes the user's font size setting, unlike the density used by px2dp.
		return (int) (pxValue / fontScale + 0.5f);
	}

	public void setParams(Map<String, String> params) {
		// The map is stored as given, not copied.
		this.params = params;
	}

	/**
	 * from sp to px, used to support different screen size.
	 *
	 * @param spValue
	 * @return int
	 */
	public int sp2px(float spValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		// For example, 12sp at scaledDensity 2.0 gives 24.5, which truncates to 24.
		return (int) (spValue * fontScale + 0.5f);
	}

}
