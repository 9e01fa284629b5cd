package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A completed mission's star: bronze below 75% of par, silver below 90%, gold from there (mission 1 of set 0 has par 5000). */
@RunWith(RobolectricTestRunner.class)
public class GameStarRatingTest {
	@Test
	public void starFollowsScoreOverPar() throws Exception {
		Host host = new Host();
		host.start();

		assertNull(MainActivity.getPerformanceForSet(0, 0));
		int[] aScores = {3749, 3750, 4499, 4500};
		String[] aStars = {MainActivity.STAR_RATING_BRONZE, MainActivity.STAR_RATING_SILVER,
				MainActivity.STAR_RATING_SILVER, MainActivity.STAR_RATING_GOLD};
		for (int i = 0; i < aScores.length; i++) {
			MainActivity.setScoreForSet(0, 0, aScores[i]);
			assertEquals(aStars[i], MainActivity.getPerformanceForSet(0, 0));
		}

		// The mission map shows it on the completed mission.
		MainActivity.incrementCountForSet(0, 0);
		host.tap("new_game");
		host.advance(3);
		host.tap(80, 120);
		host.advance(3);
		assertNotNull(Host.find(host.scene(), "star_rating_gold"));
	}
}
