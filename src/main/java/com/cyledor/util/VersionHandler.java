/*
 * Main-thread handler for the update check. VersionTask posts MSG_NEW_VERSION with the install URL
 * in obj. handleMessage then shows a confirm dialog whose positive button opens that URL with an
 * ACTION_VIEW intent. Other message codes are dropped, and so are messages that arrive while the
 * activity is finishing.
 */
package com.cyledor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Acts on VersionTask's answer on the main thread: offers the newer version's install.
 */
public class VersionHandler extends Handler {
	public static final int MSG_NEW_VERSION = 1;

	private Activity mActivity;

	public VersionHandler(Activity activity) {
		// Bound to the main looper, so the dialog is built on the UI thread even when the handler
		// is constructed on another thread.
		super(Looper.getMainLooper());
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// Skipping a finishing activity avoids building a dialog on a window that is going away.
		if (msg.what != MSG_NEW_VERSION || mActivity.isFinishing()) {
			return;
		}
		// Kept final so the click listener can capture it.
		final String installUrl = (String) msg.obj;
		new AlertDialog.Builder(mActivity).setTitle("发现新版本")
				.setMessage("是否下载并安装新版本？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)));
					}
				}).setNegativeButton("取消", null).show();
	}
}
