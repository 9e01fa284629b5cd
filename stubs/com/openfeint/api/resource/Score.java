// Stand-in for the leaderboard SDK's score: submitTo logs the score, its text and the board with
// Log.d. The callback argument is always null in the game.
package com.openfeint.api.resource;

import android.util.Log;

public class Score {
	final long mScore;
	final String mDisplayText;

	public Score(long score, String displayText) {
		mScore = score;
		mDisplayText = displayText;
	}

	public void submitTo(Leaderboard leaderboard, Object cb) {
		Log.d("FZ", "OpenFeint stand-in: score " + mScore + (mDisplayText == null ? "" : " (" + mDisplayText + ")")
				+ " submitted to board " + leaderboard.mID);
	}
}
