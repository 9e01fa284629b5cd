/*
 * Checks that a mission whose required buildings are all destroyed ends at once with the time
 * bonus, and that the results scene then saves that score.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With every required building destroyed the mission ends at once, paying $1000 for each second left. */
@RunWith(RobolectricTestRunner.class)
public class GameEndAllDestroyedTest {
	@Test
	public void endsOnAllDestroyedWithTimeBonus() throws Exception {
		Host host = new Host().start();
		host.openFirstMission();
		assertTrue(GameLogic.m_nTotalBuildings > 0);

		// With 15 seconds left the bonus is 15 x 1000 = 15000; setting the destroyed count to the
		// total, rather than destroying buildings, triggers the end.
		GameLogic.m_flElapsedMissionTime = GameLogic.m_flInitialCountdown - 15.0f;
		int nScore = GameLogic.getScore();
		GameLogic.m_nDestroyedCount = GameLogic.m_nTotalBuildings;
		host.advance(0.2f);
		assertTrue(GameLogic.isGameOver());
		assertEquals(nScore + 15000, GameLogic.getScore());

		host.advance(4);
		assertTrue(host.scene() instanceof EndGameScene);
		assertEquals(nScore + 15000, MainActivity.getScoreForSet(MainActivity.getSet(), MainActivity.getMission()));
	}
}
