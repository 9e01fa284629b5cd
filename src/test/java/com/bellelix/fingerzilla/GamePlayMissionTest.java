package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The job: New Game, a chapter, an open mission, played until the clock runs out, the results, back to the missions. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayMissionTest {
	@Test
	public void playsAMissionToTheResultsAndBack() throws Exception {
		Host host = new Host();
		// Music an hour long, so the looping player never completes during the test.
		host.start();
		assertTrue(host.tap("new_game"));
		host.advance(3);
		host.tap(80, 120);			// Metro City
		host.advance(3);
		assertTrue(host.scene() instanceof MissionScene);
		host.tap(80, 100);			// mission 1
		host.advance(4);
		assertTrue(host.scene() instanceof GameScene);
		assertTrue(host.tap("OK"));		// intro panel
		for (int i = 0; i < 12; i++)
			host.tap(200, 200);		// the city hall
		assertTrue(GameLogic.getScore() > 0);

		host.advance(80);			// the countdown runs out
		assertTrue(host.scene() instanceof EndGameScene);
		int nSet = MainActivity.getSet(), nMission = MainActivity.getMission();
		int nScore = GameLogic.getScore();
		assertEquals(1, MainActivity.getCountForSet(nSet, nMission));
		assertEquals(nScore, MainActivity.getScoreForSet(nSet, nMission));
		assertEquals(nScore, MainActivity.getScoreForLifetime());

		assertTrue(host.tap("newspaper_corner"));
		host.advance(4);
		assertTrue(host.scene() instanceof MissionScene);
	}
}
