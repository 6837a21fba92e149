/*
 * Static helpers for forms and dialogs: format and length checks for user names, emails, passwords
 * and device names, a weekday string builder, and shortcuts for AlertDialog and Toast. Format and
 * length checks are separate methods, so callers must run both. Each int overload resolves a
 * string resource and delegates to its String version.
 */
package com.eltera.ice.did.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.eltera.ice.R;
import com.eltera.ice.did.cloud.Neighbor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIUtils {
	private static Calendar calendar;

	/**
	 * Inclusive bounds for the length checks below. For example, a user name needs 3 to 20
	 * characters and a password 8 to 15.
	 */
	private class FieldLimit {
		public static final int MIN_NAME_LENGTH = 3;
		public static final int MAX_NAME_LENGTH = 20;
		public static final int MIN_PWD_LENGTH = 8;
		public static final int MAX_PWD_LENGTH = 15;
		public static final int MIN_DEVICE_NAME = 2;
		public static final int MAX_DEVICE_NAME = 20;
	}
	
	/**
	 * Monday:1 Tuesday: 2 Wednesday: 3 Thursday: 4 Friday: 5 Saturday: 6
	 * Sunday: 7
	 */

	private enum Weekday {
		MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7);

		private int dayOrder;

		Weekday(int order) {
			this.dayOrder = order;
		}
	}

	public static String getWeekStr(ArrayList<String> weekdays) {
		String weekStr = "";
		UIUtils.calendar = Calendar.getInstance(Locale.ENGLISH);

		StringBuffer weekParam = new StringBuffer();
		for (String day : weekdays) {
			// Each day is followed by a quote, comma, quote separator. So ["1","3"] becomes
			// 1","3"," and cutting the last three characters leaves 1","3.
			weekParam.append(day).append("\",\"");
		}

		// A list holding only an empty string produces exactly three characters, so it is treated
		// like an empty list.
		if (weekParam.toString().length() > 3) {
			weekStr = weekParam.toString().substring(0, weekParam.toString().length() - 3);
		}

		if (weekStr.isEmpty()) {
			// When no days are given, today's weekday number is returned instead, for example "3"
			// on a Wednesday.
			int firstWeekday = getCurrentWeekday(UIUtils.calendar);
			weekStr = Integer.toString(firstWeekday);
		}

		return weekStr;
	}

	private static int getCurrentWeekday(Calendar calendar) {
		// Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting one gives Monday 1
		// and Sunday 0, and Sunday is then mapped to 7.
		int firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (firstWeekday == 0) {
			firstWeekday = Weekday.SUNDAY.dayOrder;
		}

		return firstWeekday;
	}

	public static boolean isUserNameValid(String string) {
		boolean isValid = false;
		String expression = "^[a-zA-Z0-9-_\\.]+$";
		CharSequence inputStr = string;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public static boolean isUserNameLengthValid(String string) {
		if (string.length() >= FieldLimit.MIN_NAME_LENGTH
				&& string.length() <= FieldLimit.MAX_NAME_LENGTH) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isEmailValid(String string) {
		boolean isValid = false;
		String expression = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z]{2,4}$";
		CharSequence inputStr = string;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static String escapeString(String s) {
		if (s != null) {
			// Backslashes and double quotes are removed, not escaped, so a"b\c becomes abc. Null
			// passes through unchanged.
			s = s.replace("\\", "");
			s = s.replace("\"", "");
		}
		return s;
	}

	public static boolean isDeviceNameValid(String string) {
		if (string.length() >= FieldLimit.MIN_DEVICE_NAME
				&& string.length() <= FieldLimit.MAX_DEVICE_NAME) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isPasswordValid(String string) {
		boolean isValid = false;
		// The star lets an empty string pass, so pair this check with isPasswordLengthValid. Any
		// non-alphanumeric character fails.
		String expression = "^[a-zA-Z0-9]*$";
		CharSequence inputStr = string;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public static boolean isPasswordLengthValid(String string) {
		if (string.length() >= FieldLimit.MIN_PWD_LENGTH
				&& string.length() <= FieldLimit.MAX_PWD_LENGTH) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isStringEmpty(String str) {
		// Only null or zero length counts as empty; whitespace such as " " does not.
		if (str == null || str.length() <= 0) {
			return true;
		}
		return false;
	}
	
	public static void showAlertDialog(Context context, int msgId, DialogInterface.OnClickListener listener) {
		showAlertDialog(context, context.getResources().getString(msgId), listener);
	}
	
	public static void showAlertDialog(Context ctx, String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx).setTitle(null).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, listener)
                .show();
	}
	
	public static void showAlertDialog(Context context, int msgId, int positiveId, int negativeId, DialogInterface.OnClickListener listener, ArrayList<Neighbor> list) {
		showAlertDialog(context, context.getResources().getString(msgId), positiveId, negativeId, listener, list);
	}
	
	public static void showAlertDialog(Context ctx, String msg, int positiveId, int negativeId, DialogInterface.OnClickListener listener, ArrayList<Neighbor> list) {
		String devicesName = "";
		for (int i = 0; i < list.size(); i++) {
			// The names are placed after a blank line below the message, one name per line. So
			// "Remove?" with A and B becomes "Remove?\n\nA\nB".
			devicesName += "\n" + list.get(i).getName();
		}
		msg += "\n" + devicesName;
		
		// Both buttons share one listener, which must tell them apart by its which argument.
		// Because the dialog is not cancelable, a button is the only way to close it.
		new AlertDialog.Builder(ctx).setTitle(null)
	            .setMessage(msg)
	            .setCancelable(false)
                .setPositiveButton(positiveId, listener)
                .setNegativeButton(negativeId, listener)
                .show();
	}

	public static void showAlertDialog(Context ctx, int messageId){
        new AlertDialog.Builder(ctx).setTitle(null)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, null).show();
	}
	
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
