package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The rating countdown (5 at the first launch) drops once per first-time completion; at 0 the mission map asks
 * for a rating. "Quit Asking" and "Rate" both store -1, and "Rate" opens the market page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressRatingTest {
	@Test
	public void firstTimeCompletionsCountDownToThePromptAndEitherAnswerStopsIt() throws Exception {
		Host host = new Host().start();
		assertEquals(5, host.prefs().getInt("FingerzillaRatingPrompt", 0));
		host.prefs().edit().putInt("FingerzillaRatingPrompt", 1).commit();
		assertTrue(host.tap("title_new_game"));
		host.advance(3);
		assertTrue(host.tap("Metro City"));
		host.advance(3);
		assertNull(Host.find(host.scene(), "Rate us!"));

		// In a mission, the rewards of a completion: a repeat completion leaves the countdown, a first one counts.
		assertTrue(host.tap("Downtown Stomp"));
		host.advance(4);
		assertTrue(host.scene() instanceof GameScene);
		MainActivity.setCountForSet(0, 0, 1);
		GameLogic.grantRewards();
		assertEquals(1, host.prefs().getInt("FingerzillaRatingPrompt", 0));
		MainActivity.setCountForSet(0, 0, 0);
		GameLogic.grantRewards();
		assertEquals(0, host.prefs().getInt("FingerzillaRatingPrompt", 0));

		// Back on the mission map the prompt shows.
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(4);
		assertTrue(host.scene() instanceof MissionScene);
		assertNotNull(Host.find(host.scene(), "Rate us!"));
		while (Shadows.shadowOf(host.activity).getNextStartedActivity() != null)
			;
		assertTrue(host.tap("Quit Asking"));
		assertEquals(-1, host.prefs().getInt("FingerzillaRatingPrompt", 0));
		assertNull(Shadows.shadowOf(host.activity).getNextStartedActivity());
		reopenMissions(host);
		assertNull(Host.find(host.scene(), "Rate us!"));

		host.prefs().edit().putInt("FingerzillaRatingPrompt", 0).commit();
		reopenMissions(host);
		assertTrue(host.tap("Rate Fingerzilla"));
		assertEquals(-1, host.prefs().getInt("FingerzillaRatingPrompt", 0));
		Intent intent = Shadows.shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.bellelix.fingerzilla", intent.getDataString());
	}

	private static void reopenMissions(Host host) {
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(2);
		assertTrue(host.tap("Metro City"));
		host.advance(3);
	}
}
