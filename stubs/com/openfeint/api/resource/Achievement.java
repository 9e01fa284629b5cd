// Stand-in for the leaderboard SDK's achievement: unlock and updateProgression log the id (and
// percent) with Log.d. The callback argument is always null in the game.
package com.openfeint.api.resource;

import android.util.Log;

public class Achievement {
	final String mID;

	public Achievement(String id) {
		mID = id;
	}

	public void updateProgression(float pctComplete, Object cb) {
		Log.d("FZ", "OpenFeint stand-in: achievement " + mID + " progress " + pctComplete + "%");
	}

	public void unlock(Object cb) {
		Log.d("FZ", "OpenFeint stand-in: achievement " + mID + " unlocked");
	}
}
