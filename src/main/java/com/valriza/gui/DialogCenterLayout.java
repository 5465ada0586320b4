/*
 * A LinearLayout that fills its parent in both directions and centres its children, so a smaller
 * child is placed in the middle.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public class DialogCenterLayout extends LinearLayout {
	
	public DialogCenterLayout (Context context) {
		super (context);
		setLayoutParams (new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.MATCH_PARENT));
		setGravity (Gravity.CENTER);
	}
}
