package com.eltera.ice.history;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

public class TimelineUtility {
	/**
	 * Get the total size of the screen, includes navigation bar.
	 */
	public static int getScreenWidth(Context mContext) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// The context must be an Activity or the cast fails.
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		display.getRealMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}
	
	/**
	 * Get the different between the total size of the screen and
	 * size of the screen without navigation bar. Available for API17 and after.
	 */
	public static int getScreenWidthDiff(Context mContext) {
		DisplayMetrics displaymetricsR = new DisplayMetrics();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		display.getRealMetrics(displaymetricsR);
		display.getMetrics(displaymetrics);
		// The usable width minus the real width is zero or negative, for example -144 when a
		// 144-pixel side navigation bar is present.
		return displaymetrics.widthPixels - displaymetricsR.widthPixels;
	}

	/**
	 * Get current time.
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
		
	public static float getScale(long base, long timeRange) {
		// Long division truncates before the float conversion, so 5,400,000 over 3,600,000 gives
		// 1.0, not 1.5.
		return timeRange / base;
	}
}
