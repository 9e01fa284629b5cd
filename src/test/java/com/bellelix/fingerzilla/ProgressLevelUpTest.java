package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A mission's results raise the player level: the alert names the new title and its unlock items, which are granted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressLevelUpTest {
	@Test
	public void resultsThatRaiseTheLevelShowTheAlertAndGrantTheUnlockItems() throws Exception {
		Host host = new Host().start();
		host.prefs().edit().putInt("FZLifetimeDollars:0", 1000).commit();
		assertEquals(0, MainActivity.getLevelCurrent());

		// Results worth 4,500 take the lifetime dollars to 5,500: past level 1 (1,500) into level 2 (5,000).
		finishMission(host, "Downtown Stomp", 4500);
		assertTrue(host.scene() instanceof EndGameScene);
		assertTrue(host.prefs().getInt("FZLifetimeDollars:0", 0) >= 5500);
		assertEquals(2, MainActivity.getLevelCurrent());
		// A jump of two levels shows the newest level only.
		assertNotNull(Host.find(host.scene(), "Knuckle Buster"));
		assertNull(Host.find(host.scene(), "Thumb Tack"));
		assertNotNull(Host.find(host.scene(), "You are now level 3"));
		assertNotNull(Host.find(host.scene(), "New: The Specials map"));
		// The unlock items of every level reached are granted.
		assertTrue(MainActivity.isDefUnlocked("police_car"));
		assertTrue(MainActivity.isDefUnlocked("special_key_1"));

		assertTrue(host.tap("Okay"));
		host.advance(1);
		assertNull(Host.find(host.scene(), "Knuckle Buster"));
	}

	/** Plays a mission through the game's own code, then lets its clock run out with the given score. */
	private static void finishMission(Host host, String strMission, int nScore) {
		if (!(host.scene() instanceof MissionScene)) {
			assertTrue(host.tap("title_new_game"));
			host.advance(3);
			assertTrue(host.tap("Metro City"));
			host.advance(3);
		}
		assertTrue(host.tap(strMission));
		host.advance(4);
		host.tap("OK");
		GameLogic.m_nScore = nScore;
		GameLogic.m_flElapsedMissionTime = GameLogic.m_flInitialCountdown;
		host.advance(5);
	}
}
