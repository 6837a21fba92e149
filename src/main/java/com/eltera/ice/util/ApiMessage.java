/*
 * Turns API status codes into localized error text and shows it in an OK dialog that cannot be
 * cancelled. showDialog parses the code string, gets the text from getMessage, and posts the
 * dialog's show to the main looper. Pressing OK dismisses it, and also finishes the screen when
 * the context is the video playback activity. The context and builder live in static fields shared
 * by both methods, so the most recent call's context wins.
 */
package com.eltera.ice.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eltera.ice.R;
import com.eltera.ice.playback.nouse.IJKVideoPlayback;

import java.util.Locale;

public class ApiMessage {

	static Context mContext;
	static AlertDialog.Builder mDialog;
	/**
	 * Negative local codes that getMessage maps to network messages, kept apart from the positive
	 * server status codes.
	 */
	public static final int ERROR_CONNECTION_TIME_OUT = -998;
	public static final int ERROR_CONNECT_SERVER_EXCEPTION = -997;
	public static final int ERROR_NO_NETWORKCONNECTIVITY = -999;


	public static void showDialog(Context context, String code, boolean is_login_screen){
		Log.d("Swing", "showDialog code:"+code);
		mContext = context;
		mDialog = new AlertDialog.Builder(context);
		if(code != null){
			// A non-numeric code makes Integer.valueOf throw NumberFormatException; a null code
			// leaves the dialog without a message.
			int status_code = Integer.valueOf(code);
			mDialog.setMessage(getMessage(context, status_code, is_login_screen));
		}
		mDialog.setCancelable(false);
		mDialog.setPositiveButton(mContext.getString(R.string.ok)
				, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				/*
				* mContext may be called by different classes, for example
				* IJKVideoPlayback. Close the IJKVideoPlayback and go back.
				* */
				Activity mCurrentActivity = (Activity) mContext;
				// The cast above requires the stored context to be an Activity; any other context
				// makes it throw when OK is pressed.
				if (mCurrentActivity instanceof IJKVideoPlayback) {
                    ((IJKVideoPlayback)mContext).finish();
				}
			}
		});
		// Shown on the main thread, as callers run on their api threads.
		final AlertDialog.Builder dialog = mDialog;
		// The builder was copied to a final local before posting, so a later showDialog call that
		// replaces the static mDialog cannot change what this runnable shows.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				dialog.show();
			}
		});
	}
	/**
	 * Codes 401, 1411, 1416, 1420 and 1425 give the generic login failure on the login screen and
	 * specific text elsewhere; for example, 1416 gives loginFailed on that screen and
	 * emailNotExist otherwise.
	 */
	public static String getMessage(Context context, int code, boolean is_login_screen){
		mContext = context;
		String status = "";
		switch(code) {
			case 204:
				status = mContext.getString(R.string.serverNoContent);
				break;
			case 400:
				status =  mContext.getString(R.string.badRequest);
				break;
			case 401:
				if(is_login_screen){
					status =  mContext.getString(R.string.loginFailed);
				}else {
					status =  mContext.getString(R.string.userAuthFail);
				}
				break;
			case 403:
			case 404:
			case 500:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1400:
				status =  mContext.getString(R.string.missingOrErrorParameters);
				break;
			case 1401:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1402:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1403:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1404:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1405:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1406:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1407:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1411:
				if(is_login_screen){
					status =  mContext.getString(R.string.loginFailed);
				}else {
					status =  mContext.getString(R.string.cannotRetrieveUsereInfo);
				}
				break;
			// The connect-exception and timeout codes share one timeout message.
			case ERROR_CONNECT_SERVER_EXCEPTION:
			case ERROR_CONNECTION_TIME_OUT:
				status =  mContext.getString(R.string.networkConnectionTimeout);
				break;
			case ERROR_NO_NETWORKCONNECTIVITY:
				status =  mContext.getString(R.string.noNetworkConnectivity);
				break;
			case 1412:
				status =  mContext.getString(R.string.cannotCreateUser);
				break;
			case 1415:
				status =  mContext.getString(R.string.loginFailed);
				break;
			case 1416:
				if(is_login_screen){
					status =  mContext.getString(R.string.loginFailed);
				}else {
					status =  mContext.getString(R.string.emailNotExist);
				}
				break;
			case 1420:
				if(is_login_screen){
					status =  mContext.getString(R.string.loginFailed);
				}else {
					status =  mContext.getString(R.string.usernameNotExist);
				}
				break;
			case 1421:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1422:
				status =  mContext.getString(R.string.serverError);
				break;
			case 1425:
				if(is_login_screen){
					status =  mContext.getString(R.string.loginFailed);
				}else {
					status =  mContext.getString(R.string.emailNotVerified);
				}
				break;
			case 1429:
				status =  mContext.getString(R.string.notValidEmail);
				break;
			case 1454:
				status =  mContext.getString(R.string.deactivateFailed);
				break;
			case 1215:
				status =  mContext.getString(R.string.userExisted);
				break;
			case 1217:
				status =  mContext.getString(R.string.emailExisted);
				break;
			case 1218:
				status =  mContext.getString(R.string.usernameExisted);
				break;
			// Any code not listed, including any unexpected negative one, falls back to the
			// generic error text.
			default:
				status =  mContext.getString(R.string.error);
				break;
		}
		// The result is prefixed with the code, e.g. -998 gives "[-998] " followed by the timeout
		// text; %d is formatted with the device's default locale.
		return String.format(Locale.getDefault(), "[%d] %s", code, status);
	}
}
