/* Stand-in for the Qihoo ad SDK's logger: hands on to android.util.Log. */
package com.qihoo.gamead;

import android.util.Log;

public class AdLogger {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
