/*
 * Buys the Mutation Pack twice with 100 tokens: each buy adds 5 uses and takes 20 tokens, so the
 * counts go 5 and 80, then 10 and 60.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreConsumableTest {
	@Test
	public void buyingAPackTwiceAddsItsUsesEachTime() throws Exception {
		Host host = new Host().start();
		MainActivity.adjustCurrency("tokens", 100);
		host.openStore("title_game_boosts");
		// Page 2: Mutation Pack, 5 uses for 20 tokens.
		host.drag(280, 300, 40, 300);
		host.advance(1);
		host.buy("Buy for 20");
		assertEquals(5, UtilityManager.getLimitedKeyCount("Fingerzilla_MP"));
		assertEquals(80, MainActivity.getCurrency("tokens"));

		// A consumable stays on sale after the rebuilt page.
		assertEquals(1, ((AddOnsScene) host.scene()).getCurrentPage());
		host.buy("Buy for 20");
		assertEquals(10, UtilityManager.getLimitedKeyCount("Fingerzilla_MP"));
		assertEquals(60, MainActivity.getCurrency("tokens"));
	}
}
