/*
 * Wraps android.util.Log under one tag and swallows any exception thrown by logging. Only
 * d(String) is gated: it prints nothing until showDebugInfo is called, and then writes at info
 * level.
 */
package com.privirix.sdk;

import android.util.Log;

public class QCLogger {

	public static final String LogTag = "QCSDK";
	private static boolean hideDebugInfo = true;

	public static void showDebugInfo(){
		hideDebugInfo = false;
	}

	public static void d(String msg){
		try {
			if (!hideDebugInfo) {
				Log.i(LogTag, msg);
			}
		}catch (Exception exception){
		}
	}

	/**
	 * Unlike d(String), this overload ignores hideDebugInfo.
	 */
	public static void d(Exception error){
		try {
			Log.d(LogTag, "catch error", error);
		}catch (Exception exception){
		}
	}

	public static void i(String msg){
		try {
			Log.i(LogTag, msg);
		}catch (Exception exception){
		}
	}

	/**
	 * Writes the stack trace and then the exception's message again as its own line.
	 */
	public static void i(Exception error){
		try {
			Log.i(LogTag, "catch error", error);
			QCLogger.i(error.getMessage());
		}catch (Exception exception){
		}
	}

	public static void w(String msg){
		try {
			Log.w(LogTag, msg);
		}catch (Exception exception){
		}
	}

	public static void w(Exception error){
		try {
			Log.w(LogTag, "catch error", error);
		}catch (Exception exception){
		}
	}
}
