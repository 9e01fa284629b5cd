// Stand-in for the leaderboard SDK's logged-in user; offline there is none.
package com.openfeint.api.resource;

public class CurrentUser {
	public String name;
	String mUserID;

	public String userID() {
		return mUserID;
	}
}
