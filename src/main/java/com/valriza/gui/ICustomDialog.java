/*
 * Base for alert dialogs with no title that cannot be cancelled, whose content view a subclass
 * builds in onCreate from the context saved at construction. A null view leaves the content unset.
 */
package com.valriza.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public abstract class ICustomDialog extends AlertDialog {

	public Context mContext;

	public ICustomDialog(Context context) {
		super(context);
		mContext = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context passed here is the one given to the constructor.
		View view = createView(mContext);
		if (view != null)
			this.setContentView(view);
	}

	protected abstract View createView(Context context);

}
