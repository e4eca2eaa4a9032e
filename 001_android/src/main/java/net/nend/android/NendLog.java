/*
 * Wraps android.util.Log. v and d check the static NendDeviceParams.mIsDebuggable on every call,
 * so they follow whatever the last NendDeviceParams.init read. e, infoMessage and errorMessage
 * always write, and errorMessage turns a numeric code into fixed text under NendConstants.LOG_TAG.
 */
package net.nend.android;

import android.util.Log;

/**
 * SDK log.
 * 
 * Error and info lines are always written; debug and verbose lines only while the app's
 * meta-data NendDebuggable is true (NendDeviceParams.mIsDebuggable).
 */
public final class NendLog {

	public static void v(String tag, String msg) {
		if (NendDeviceParams.mIsDebuggable) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (NendDeviceParams.mIsDebuggable) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (NendDeviceParams.mIsDebuggable) {
			Log.d(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		// Log.e refuses a null message, and callers pass exception messages and answers that may be null.
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void infoMessage(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void errorMessage(int code) {
		errorMessage(code, null);
	}

	/**
	 * Logs the text for the error code, with the detail when one is given.
	 */
	public static void errorMessage(int code, String detail) {
		// Example: errorMessage(420, "statuscode=400") logs "[420] ad not found. statuscode=400",
		// while errorMessage(110) passes a null detail and logs only "[110] api key is missing.".
		String msg = "[" + code + "] " + getMessage(code);
		if (detail != null) {
			msg += " " + detail;
		}
		Log.e(NendConstants.LOG_TAG, msg);
	}

	private static String getMessage(int code) {
		// Any code without a case here, such as 300, gives "unknown error.", so a new code needs
		// its own case.
		switch (code) {
		case 110:
			return "api key is missing.";
		case 120:
			return "spot id is missing or invalid.";
		case 400:
			return "ad server error.";
		case 410:
			return "invalid parameters.";
		case 420:
			return "ad not found.";
		case 430:
			return "ads out of stock.";
		case 510:
			return "illegal ad values.";
		default:
			return "unknown error.";
		}
	}
}
