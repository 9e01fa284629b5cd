// Stand-in for the offer SDK's log switch: only logs the setting.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	public static void enableLogging(boolean fEnable) {
		Log.d("FZ", "Tapjoy stand-in: enableLogging " + fEnable);
	}
}
