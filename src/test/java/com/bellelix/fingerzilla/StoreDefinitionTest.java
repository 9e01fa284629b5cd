/*
 * Buys Core Levels with 100 tokens, which unlocks its definition. It then buys a level from the
 * next page and checks that the player level rises by one and that tokens are spent.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreDefinitionTest {
	@Test
	public void coreLevelsUnlocksItsDefinitionAndBuyALevelRunsItsFunction() throws Exception {
		Host host = new Host().start();
		// A large balance keeps the level's price, which this test does not fix, affordable.
		MainActivity.adjustCurrency("tokens", 100000);
		assertFalse(MainActivity.isDefUnlocked("Fingerzilla_LP"));
		host.openStore("title_levels");

		// Core Levels (100 tokens, isDefinition).
		host.buy("Buy for 100");
		assertTrue(MainActivity.isDefUnlocked("Fingerzilla_LP"));
		assertEquals(99900, MainActivity.getCurrency("tokens"));

		// Buy a Level: its funcOnPurchase raisePlayerLevel lifts the level by one.
		int nLevel = MainActivity.getLevelCurrent();
		host.drag(280, 300, 40, 300);
		host.advance(1);
		host.buy("Buy for");
		assertEquals(nLevel + 1, MainActivity.getLevelCurrent());
		// The price is not checked exactly, only that some tokens went.
		assertTrue(MainActivity.getCurrency("tokens") < 99900);
	}
}
