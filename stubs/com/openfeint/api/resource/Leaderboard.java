// Stand-in for the leaderboard SDK's leaderboard: only its id.
package com.openfeint.api.resource;

public class Leaderboard {
	final String mID;

	public Leaderboard(String id) {
		mID = id;
	}
}
