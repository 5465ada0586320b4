/*
 * Shows a full-screen splash image on a white background, then hands off to SuperStarActivity.
 * ConfigParams is initialized first because its op type picks the image and its scale type. An
 * alpha animation runs from 0.3 to 1.0 over 3000 ms, then reverses once back to 0.3 over another
 * 3000 ms, about 6 s in all. Its end callback is the only path into the game activity.
 */
package com.cyledor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.cyledor.constants.ConfigParams;
import com.cyledor.libsuperstar.R;

public class ActivitySplash extends Activity {
	
	/**
	 * Finishing here drops the splash from the back stack, so leaving the game does not return to
	 * it.
	 */
	private void startGameActivity() {
		startActivity(new Intent(this, SuperStarActivity.class));
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_splash_cyledor);
		ConfigParams.getInstance().init(ActivitySplash.this);
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setDuration(3000);
		// Fill-after holds the last frame until the activity switches, which is alpha 0.3 after
		// the reverse pass.
		animation.setFillAfter(true);
		ImageView mImageView = (ImageView) findViewById(R.id.splash_img);
		RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.id_splash_layout);

		if (mImageView == null) {
			mImageView = (ImageView) ((RelativeLayout) LayoutInflater.from(this)
					.inflate(R.id.id_splash_layout, null)).getChildAt(0);
		}
		if (splashLayout == null) {
			splashLayout = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.id.id_splash_layout, null);
		}

		splashLayout.setBackgroundColor(Color.WHITE);
		String optype = ConfigParams.getInstance().getOpType();
		// Only these three op types get their own drawables. Any other value falls to splash_logo
		// and leaves the ImageView's scale type unchanged.
		if (optype.equals("EDITON_CU")) {
			mImageView.setScaleType(ScaleType.CENTER);
			mImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.splash_lt));
		} else if (optype.equals("EDITON_EGAME")) {
			mImageView.setScaleType(ScaleType.FIT_CENTER);
			mImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.splash_dianxin));
		}else if (optype.equals("EDITON_MM")) {
			mImageView.setScaleType(ScaleType.FIT_CENTER);
			mImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.splash_ydmm));
		}
		else {
			mImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.splash_logo));
			
		} 
		mImageView.setAnimation(animation);

		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				startGameActivity();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}

		});
		
	}

}
