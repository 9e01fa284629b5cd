// Stand-in for the social sign-in SDK's Facebook session: no network. The friends list comes
// from the JSON file named by system property "facebook.friends", shaped
// {"data":[{"name":"...","id":"..."},...]}. authorize answers onComplete when that file holds at
// least one entry, else onCancel; request("me/friends") returns the file's text.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();

		void onFacebookError(FacebookError e);

		void onError(DialogError e);
	}

	public Facebook(String appId) {
	}

	/** Answers on the main looper, as the sign-in dialog would. */
	public void authorize(Activity activity, final DialogListener listener) {
		boolean fFriends = false;
		try {
			fFriends = new JSONObject(readFriends()).getJSONArray("data").length() >= 1;
		}
		catch (Exception e) {
			Log.d("FZ", "Facebook stand-in: no friends file (" + e.getMessage() + ")");
		}
		final boolean fComplete = fFriends;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (fComplete) {
					listener.onComplete(new Bundle());
				}
				else {
					listener.onCancel();
				}
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws IOException {
		if (!"me/friends".equals(graphPath)) {
			throw new FileNotFoundException("Facebook stand-in: no data for " + graphPath);
		}
		return readFriends();
	}

	private static String readFriends() throws IOException {
		String strFile = System.getProperty("facebook.friends");
		if (strFile == null) {
			throw new FileNotFoundException("property facebook.friends not set");
		}
		return new String(Files.readAllBytes(Paths.get(strFile)), StandardCharsets.UTF_8);
	}
}
