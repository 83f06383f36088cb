/*
 * Converts dp to px and px to sp with the display density of the given context, rounding to the
 * nearest int.
 */
package com.zalraria.utils;

import android.content.Context;

/**
 * 屏幕尺寸单位换算
 */
public class DisplayUtils {

	public static int dp2px(Context context, int dp) {
		// Adding 0.5 before truncation rounds half up: 3 dp at density 1.5 is 4.5, plus 0.5 gives
		// 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2sp(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
