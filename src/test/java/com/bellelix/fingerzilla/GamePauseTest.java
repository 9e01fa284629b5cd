package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.cocos2d.nodes.CCDirector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamePauseTest {
	private Host host;

	/** Taps a button by name. */
	private void tap(String strName) {
		assertTrue(strName, host.tap(strName));
	}

	private boolean isPaused() {
		return CCDirector.sharedDirector().getIsPaused();
	}

	/** Checks the pause panel is up, the director paused and the mission clock stopped. */
	private void assertPausedWithPanel() {
		assertTrue(isPaused());
		assertNotNull(Host.find(host.scene(), "GAME PAUSED"));
		float flElapsed = GameLogic.m_flElapsedMissionTime;
		host.advance(2);
		assertEquals(flElapsed, GameLogic.m_flElapsedMissionTime, 0);
	}

	/** Continue closes the panel and the clock runs again. */
	private void continueGame() {
		tap("Continue");
		assertFalse(isPaused());
		assertNull(Host.find(host.scene(), "GAME PAUSED"));
		float flElapsed = GameLogic.m_flElapsedMissionTime;
		host.advance(1);
		assertTrue(GameLogic.m_flElapsedMissionTime > flElapsed + 0.5f);
	}

	@Test
	public void pauseContinueAndQuitLeaveOnlyTheBoostUsedUp() throws Exception {
		host = new Host().start();
		// What buying the Time Extend boost in the store leaves stored.
		host.prefs().edit().putBoolean("Fingerzilla_Boost_TimeExtend", true).putInt("Fingerzilla_Boost_TimeExtend:count", 3).commit();
		tap("title_new_game");
		host.advance(3);
		tap("mission_asteroid");
		host.advance(4);
		tap("Downtown Stomp");
		host.advance(6);
		assertTrue(host.scene() instanceof GameScene);
		tap("OK");
		host.advance(2);
		assertFalse(isPaused());

		// The clock, the menu key and the app leaving and returning each pause behind the panel.
		tap("cooper_clock");
		assertPausedWithPanel();
		continueGame();

		host.key(KeyEvent.KEYCODE_MENU);
		assertPausedWithPanel();
		continueGame();

		host.pause();
		host.resume();
		assertPausedWithPanel();

		// OpenFeint opens the dashboard and leaves the game paused.
		tap("OpenFeint");
		assertTrue(ShadowLog.getLogsForTag("FZ").stream().anyMatch(log -> log.msg.contains("dashboard leaderboards")));
		assertTrue(isPaused());

		// End Mission goes back to the mission map, saves nothing and uses up one boost.
		tap("End Mission");
		host.advance(3);
		assertTrue(host.scene() instanceof MissionScene);
		assertFalse(isPaused());
		assertEquals(0, MainActivity.getCountForSet(0, 0));
		assertEquals(0, MainActivity.getScoreForSet(0, 0));
		assertEquals(2, host.prefs().getInt("Fingerzilla_Boost_TimeExtend:count", -1));
		assertTrue(host.prefs().getBoolean("Fingerzilla_Boost_TimeExtend", false));
	}
}
