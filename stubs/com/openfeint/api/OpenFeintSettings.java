// Stand-in for the leaderboard SDK's settings (name, key, secret, id); nothing reads them offline.
package com.openfeint.api;

public class OpenFeintSettings {
	public OpenFeintSettings(String name, String key, String secret, String id) {
	}
}
