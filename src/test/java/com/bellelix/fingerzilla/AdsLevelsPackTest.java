package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsLevelsPackTest {
	private static void playFirstMission(Host host) {
		assertTrue(host.tap("title_new_game"));
		host.advance(3);
		host.tap(80, 120);
		host.advance(4);
		assertTrue(host.scene() instanceof MissionScene);
		host.tap(80, 100);
		host.advance(5);
		assertTrue(host.scene() instanceof GameScene);
	}

	@Test
	public void bannerShowsInTheGameOnlyWithoutTheLevelsPackAndShrinksTheScreen() throws Exception {
		Host host = new Host().start();
		assertEquals(480f, MainActivity.SCREEN_MAJOR, 0);

		// Without the levels pack: a banner at the top, visible, and the screen 50 shorter.
		playFirstMission(host);
		View ad = host.activity.adView;
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(host.activity.getLayout(), ad.getParent());
		assertEquals(430f, MainActivity.SCREEN_MAJOR, 0);

		// Leaving the game (back quits it) hides the banner and gives the height back.
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(3);
		assertTrue(host.scene() instanceof MissionScene);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertEquals(480f, MainActivity.SCREEN_MAJOR, 0);

		// With the levels pack owned: no banner and the full height.
		MainActivity.unlockDef("Fingerzilla_LP");
		host.advance(1);
		host.tap(80, 100);
		host.advance(5);
		assertTrue(host.scene() instanceof GameScene);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertEquals(480f, MainActivity.SCREEN_MAJOR, 0);
	}
}
