// Stand-in for the leaderboard SDK's device helper: never a tablet.
package com.openfeint.internal;

import android.content.Context;

public class Util11 {
	public static boolean isPad(Context context) {
		return false;
	}
}
