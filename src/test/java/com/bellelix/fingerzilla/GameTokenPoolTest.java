/*
 * Checks the token pool's growth against lifetime dollars, comparing only differences from the
 * pool read first, so whatever the pool held before does not matter.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token pool grows by one for each 100,000 boundary the lifetime dollars cross. */
@RunWith(RobolectricTestRunner.class)
public class GameTokenPoolTest {
	@Test
	public void poolGrowsPerHundredThousand() throws Exception {
		Host host = new Host();
		host.start();

		// Starting at 95,000: +4,999 stops at 99,999, +1 reaches 100,000, and +250,000 to 350,000
		// crosses 200,000 and 300,000, two more.
		MainActivity.setScoreForLifetime(95000);
		float flPool = UtilityManager.getContentFloatForKey("FingerzillaTokensPool");
		MainActivity.incrementScoreForLifetime(4999);		// 99,999: none
		assertEquals(flPool, UtilityManager.getContentFloatForKey("FingerzillaTokensPool"), 0.001f);
		MainActivity.incrementScoreForLifetime(1);		// 100,000: one
		assertEquals(flPool + 1, UtilityManager.getContentFloatForKey("FingerzillaTokensPool"), 0.001f);
		MainActivity.incrementScoreForLifetime(250000);		// 350,000: two more
		assertEquals(flPool + 3, UtilityManager.getContentFloatForKey("FingerzillaTokensPool"), 0.001f);
		assertEquals(350000, MainActivity.getScoreForLifetime());
	}
}
