/*
 * Gates Android logcat output behind one process-wide debug flag. The flag starts false, so
 * nothing is written until SetDebug(true) is called. Every shortcut method funnels into one of two
 * Log overloads, which build a tag from the caller's class name and pick the logcat level from the
 * LogType.
 */
package com.talrarel.time.studio.STFramework;

import android.util.Log;

public final class Debug {

	public static void SetDebug(boolean iIsDebug) {
		// Static and unsynchronized, so it applies to every caller in the process at once.
		Debug.sIsDebug = iIsDebug;
	}

	public static boolean IsDebug() {
		return Debug.sIsDebug;
	}

	public static enum LogType {
		DEBUG, WARNING, ERROR
	}

	private static boolean sIsDebug = false;

	/**
	 * Filled with the caller's simple class name, so a call from Inventory gets the tag
	 * "ST[Inventory]".
	 */
	private static final String TAG_FORMAT = "ST[%s]";

	public static void Log(final LogType iLogType, final Class<?> iClass, String iMessage) {
		// The tag is built only inside this check, so calls made while debugging is off cost no
		// formatting.
		if (IsDebug()) {
			final String aTag = String.format(TAG_FORMAT, iClass.getSimpleName());

			switch (iLogType) {
			case DEBUG:
				Log.d(aTag, iMessage);
				break;
			case WARNING:
				Log.w(aTag, iMessage);
				break;
			case ERROR:
				Log.e(aTag, iMessage);
				break;
			}
		}
	}

	/**
	 * Same as the overload above, but hands the throwable to logcat so its stack trace is printed
	 * after the message.
	 */
	public static void Log(final LogType iLogType, final Class<?> iClass, String iMessage, final Throwable iException) {
		if (IsDebug()) {
			final String aTag = String.format(TAG_FORMAT, iClass.getSimpleName());

			switch (iLogType) {
			case DEBUG:
				Log.d(aTag, iMessage, iException);
				break;
			case WARNING:
				Log.w(aTag, iMessage, iException);
				break;
			case ERROR:
				Log.e(aTag, iMessage, iException);
				break;
			}
		}
	}

	/**
	 * The six Log* shortcuts only fix the LogType. Their output is still dropped unless the debug
	 * flag is on.
	 */
	public static void LogDebug(Class<?> iClass, String iMessage) {
		Log(LogType.DEBUG, iClass, iMessage);
	}

	public static void LogWarning(Class<?> iClass, String iMessage) {
		Log(LogType.WARNING, iClass, iMessage);
	}

	public static void LogError(Class<?> iClass, String iMessage) {
		Log(LogType.ERROR, iClass, iMessage);
	}

	public static void LogDebug(Class<?> iClass, String iMessage, final Throwable iException) {
		Log(LogType.DEBUG, iClass, iMessage, iException);
	}

	public static void LogWarning(Class<?> iClass, String iMessage, final Throwable iException) {
		Log(LogType.WARNING, iClass, iMessage, iException);
	}

	public static void LogError(Class<?> iClass, String iMessage, final Throwable iException) {
		Log(LogType.ERROR, iClass, iMessage, iException);
	}

}
