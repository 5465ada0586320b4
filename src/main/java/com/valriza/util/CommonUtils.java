/*
 * Converts dp to pixels and looks up resource ids by name for views built in code.
 */
package com.valriza.util;

import android.content.Context;

/**
 * Small helpers for views built in code.
 */
public class CommonUtils {

	/**
	 * Rounds dp to the nearest pixel for the context's screen density.
	 */
	public static int dpToPx(Context context, float dp) {
		// With density 1.5, 3 dp gives 4.5, which rounds to 5 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The id of the named resource of the given type in the app's package, 0 when none.
	 */
	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
