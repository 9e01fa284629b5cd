// Stand-in for the leaderboard SDK's delegate; the game overrides nothing in it.
package com.openfeint.api;

public abstract class OpenFeintDelegate {
}
