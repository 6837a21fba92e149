package com.eltera.ice.playback360.dataprocess;

import android.util.Log;

/**
 * For print log.
 * 
 * @see Log.e
 * @see Log.i
 * @see Log.d
 */
public class LogProcess {

	private static final boolean IS_ENABLE_LOG = true;  // General settin to control show logcat or not.
	
	private static final String LOG_STYLE = "@@@@@@@@";  // example: @@@@@@@@ LogTest @@@@@@@@
	/**
	 * A level is printed when its mode is at or above this value; with 0 every level passes.
	 */
	private static final int SHOW_LOG_MODE_DEFAULT = 0;  // 0:show all level of log, 1:show error/info level of log, 2:show error level off log.
	private static final int LOG_MODE_DEBUG = 0;
	private static final int LOG_MODE_ERROR = 1;
	/**
	 * Error and info share mode 1, so they are always enabled or disabled together.
	 */
	private static final int LOG_MODE_INFO = 1;
	
	/**
	 * Check if enable show this leval of log.
	 *  
	 * @param mode current mode.
	 * @return Enable log.
	 */
	public static boolean isShowThisLeveryLog(int mode) {
		// With logging enabled and the default mode 0, this returns true for every non-negative
		// mode.
		if (IS_ENABLE_LOG && mode >= SHOW_LOG_MODE_DEFAULT) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Print information log style.
	 * 
	 * @param TAG class name.
	 * @param msg message.
	 */
	public static void i(String TAG, String msg) {
		if (isShowThisLeveryLog(LOG_MODE_INFO)) {
			Log.i(TAG, LOG_STYLE + " " + msg + " " + LOG_STYLE);
		}
	}
	
	/**
	 * Print debug log style.
	 * 
	 * @param TAG class name.
	 * @param msg message.
	 */
	public static void d(String TAG, String msg) {
		if (isShowThisLeveryLog(LOG_MODE_DEBUG)) {
			Log.d(TAG, LOG_STYLE + " " + msg + " " + LOG_STYLE);
		}
	}
	
	/**
	 * Print error log style.
	 * 
	 * @param TAG class name.
	 * @param msg message.
	 */
	public static void e(String TAG, String msg) {
		if (isShowThisLeveryLog(LOG_MODE_ERROR)) {
			Log.e(TAG, LOG_STYLE + " " + msg + " " + LOG_STYLE);
		}
	}
}
