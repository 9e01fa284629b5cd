// Stand-in for the leaderboard SDK's game-feed settings: the alignment value the game passes.
package com.openfeint.gamefeed;

public class GameFeedSettings {
	public enum AlignmentType {
		TOP,
	}
}
