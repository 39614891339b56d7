package com.brineria.gameworks_payment_java.utility;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public class GLog {
	private static final String TAG = "GameworksPayment";
	
	public static void Log(final String msg) {
		// Debug level; filter logcat on TAG to see every SDK message.
		Log.d(TAG, msg);
	}
	
	public static void LogWarning(final String msg) {
		Log.w(TAG, msg);
	}
	
	public static void LogError(final String msg) {
		Log.e(TAG, msg);
	}
}
