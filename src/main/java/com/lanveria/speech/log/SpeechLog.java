/*
 * Wraps android.util.Log so info and error messages reach logcat only after setDebug(true); the
 * volatile flag lets any thread switch it.
 */
package com.lanveria.speech.log;

import android.util.Log;

/**
 * 日志工具类，调试模式关闭时不输出
 */
public final class SpeechLog {

	private static volatile boolean debug;

	private SpeechLog() {
	}

	public static void setDebug(boolean debug) {
		SpeechLog.debug = debug;
	}

	public static void info(String tag, String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (debug) {
			Log.e(tag, msg);
		}
	}
}
