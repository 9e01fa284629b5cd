package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IscOnceTest {
	private static List<String> shownTitles() {
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
		return titles;
	}

	private static void requestAll(Host host) {
		UtilityManager.sendISCGetMessagesRequest();
		host.advance(1);
		UtilityManager.sendISCGetAppsRequest();
		host.advance(1);
		UtilityManager.sendISCGetRewardsRequest();
		host.advance(1);
	}

	@Test
	public void serverMessageRewardAndSisterAppsCountOnlyOnce() throws Exception {
		File dir = Files.createTempDirectory("isc").toFile();
		Files.write(new File(dir, "apps.txt").toPath(), List.of("Tower Stomp", "Tower Stomp Free", "Harbor Smash"));
		Files.write(new File(dir, "messages.txt").toPath(), List.of(
				"m1::1::0::x::News::Big update::::::Okay", "m2::0::0::x::Off::inactive::::::Okay"));
		Files.write(new File(dir, "rewards.txt").toPath(), List.of(
				"r1::x::0::Gift::Fifty tokens::x::50", "r2::x::1::Claimed::already::x::70"));
		System.setProperty("isc.dir", dir.getPath());
		Host host = new Host().start();

		// At start the game pings, fetches messages and apps: the active message shows, and each
		// new sister app without "Free" in its name pays 200 tokens.
		assertEquals(List.of("News"), shownTitles());
		assertEquals(400, host.prefs().getInt("tokens", 0));
		assertTrue(host.prefs().getBoolean("FzAndroid_HasSeen_Tower Stomp", false));
		assertTrue(host.prefs().getBoolean("FzAndroid_HasSeen_Harbor Smash", false));

		// The unclaimed reward adds its tokens and shows an alert; the claimed one does nothing.
		UtilityManager.sendISCGetRewardsRequest();
		host.advance(1);
		assertEquals(450, host.prefs().getInt("tokens", 0));
		assertEquals(List.of("News", "Gift"), shownTitles());

		// Asking again credits and shows nothing more.
		requestAll(host);
		assertEquals(450, host.prefs().getInt("tokens", 0));
		assertEquals(List.of("News", "Gift"), shownTitles());
	}
}
