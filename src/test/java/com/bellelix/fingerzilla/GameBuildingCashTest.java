package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A hit on a building: a stage off when its health runs out, cash = stage x value x (1 + panic), the bonus on destruction. */
@RunWith(RobolectricTestRunner.class)
public class GameBuildingCashTest {
	@Test
	public void hitsTakeStagesAndPayCashWithPanic() throws Exception {
		Host host = new Host().start();
		host.openFirstMission();

		Building build = (Building) Host.find(host.scene(), "city_hall_3");
		build.m_nExplodeChance = 0;
		build.m_nFireChance = 0;
		assertEquals(3, build.getStage());

		// A hit that leaves health: the stage stays, cash 3 x value x 1.5.
		GameLogic.m_flPanic = 0.5f;
		int nScore = GameLogic.getScore();
		build.m_nHealth = 2;
		build.touch();
		assertEquals(3, build.getStage());
		assertEquals(nScore + (int) (3 * build.m_nCashValue * 1.5f), GameLogic.getScore());

		// The last point of health: one stage off, paid at the new stage.
		GameLogic.m_flPanic = 0.0f;
		nScore = GameLogic.getScore();
		build.touch();
		assertEquals(2, build.getStage());
		assertEquals(nScore + 2 * build.m_nCashValue, GameLogic.getScore());

		// The destroying blow pays only the destruction bonus (500 for a city hall) and counts the building.
		build.setStage(1);
		build.m_nHealth = 1;
		GameLogic.m_flPanic = 0.0f;
		nScore = GameLogic.getScore();
		int nDestroyed = GameLogic.m_nDestroyedCount;
		build.touch();
		assertEquals(0, build.getStage());
		assertEquals(nScore + 500, GameLogic.getScore());
		assertEquals(nDestroyed + 1, GameLogic.m_nDestroyedCount);
		assertTrue(GameLogic.m_flPanic >= 0.03f);
	}
}
