// Stand-in for the leaderboard SDK's entry point: offline, no user is logged in and there is no
// current user.
package com.openfeint.api;

import android.content.Context;
import android.util.Log;

import com.openfeint.api.resource.CurrentUser;

public class OpenFeint {
	public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		Log.d("FZ", "OpenFeint stand-in: initialize (offline)");
	}

	public static boolean isUserLoggedIn() {
		return false;
	}

	public static boolean isNetworkConnected() {
		return false;
	}

	public static CurrentUser getCurrentUser() {
		return null;
	}
}
