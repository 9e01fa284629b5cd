package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player level is the last entry of player_levels.plist whose score the lifetime dollars reach; reaching it grants its unlocks. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerLevelTest {
	@Test
	public void levelFollowsLifetimeScore() throws Exception {
		Host host = new Host();
		host.start();

		// Levels start at 0, 1500, 5000, 12000, 25000, 45000 and 80000.
		assertEquals(0, MainActivity.getLevelForScore(1499));
		assertEquals(1, MainActivity.getLevelForScore(1500));
		assertEquals(2, MainActivity.getLevelForScore(5000));
		assertEquals(5, MainActivity.getLevelForScore(79999));
		assertEquals(6, MainActivity.getLevelForScore(5000000));

		assertEquals(0, MainActivity.getLevelCurrent());
		MainActivity.incrementScoreForLifetime(5200);
		assertEquals(2, MainActivity.getLevelCurrent());
		assertTrue(MainActivity.isDefUnlocked("police_car"));
		assertTrue(MainActivity.isDefUnlocked("special_key_1"));
	}
}
