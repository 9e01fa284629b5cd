package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTimeExtendTest {
	private Host host;


	@Test
	public void timeExtendMakesTheCountdownHalfAgainAsLongThenIsUsedUp() throws Exception {
		host = new Host().start();
		// What buying Time Extend in the store leaves stored, with the last use left.
		host.prefs().edit().putBoolean("Fingerzilla_Boost_TimeExtend", true).putInt("Fingerzilla_Boost_TimeExtend:count", 1).commit();
		host.openFirstMission();

		// The mission's 75 s countdown becomes 112.5 s (shown 1:52 at the start).
		assertEquals(112.5f, GameLogic.m_flInitialCountdown, 0.01f);
		assertNotNull(Host.find(host.scene(), "1:5"));
		// Past the plain 75 s the mission still runs (the clock is moved on rather than waited out).
		GameLogic.m_flElapsedMissionTime = 80;
		host.advance(1);
		assertTrue(host.scene() instanceof GameScene);
		assertFalse(GameLogic.isGameOver());

		// The mission ends when the longer countdown runs out, and the last use is gone.
		GameLogic.m_flElapsedMissionTime = 111;
		host.advance(4);
		assertTrue(GameLogic.isGameOver());
		assertFalse(host.scene() instanceof GameScene);
		assertEquals(0, host.prefs().getInt("Fingerzilla_Boost_TimeExtend:count", -1));
		assertFalse(host.prefs().getBoolean("Fingerzilla_Boost_TimeExtend", true));
	}
}
