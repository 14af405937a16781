package com.pelvara.instaframe4u.common;

import android.util.Log;

/**
 * Debug logging.
 */
public class DebugInfo {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
