// Stand-in for the leaderboard SDK's dashboard: opens nothing, logs what was asked for.
package com.openfeint.api.ui;

import android.util.Log;

public class Dashboard {
	public static void open() {
		Log.d("FZ", "OpenFeint stand-in: dashboard open");
	}

	public static void openLeaderboards() {
		Log.d("FZ", "OpenFeint stand-in: dashboard leaderboards");
	}

	public static void openLeaderboard(String leaderboardID) {
		Log.d("FZ", "OpenFeint stand-in: dashboard leaderboard " + leaderboardID);
	}

	public static void openAchievements() {
		Log.d("FZ", "OpenFeint stand-in: dashboard achievements");
	}
}
