/*
 * Opens the token panel, checks that the free-tokens button logs an offers call, and that a token
 * pack bought while BillingService is unpaid adds nothing. After sPaidForTests is set, the 1,800
 * pack adds its payload to the balance and shows it.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellelix.fingerzilla.purchase.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTokenPackTest {
	@Test
	public void unpaidPackAddsNothingPaidPackAddsPayload() throws Exception {
		Host host = new Host().start();
		host.openStore("title_game_boosts");
		assertTrue(host.tap("coin.png"));
		host.advance(1);

		assertTrue(host.tap("Get Free Tokens!"));
		host.advance(1);
		assertTrue(StoreBuyTest.logged("Tapjoy stand-in: showOffers"));

		assertTrue(host.tap("800 Tokens"));
		host.advance(2);
		// With sPaidForTests false, BillingService answers RESULT_USER_CANCELED, so the balance
		// stays 0.
		assertTrue(StoreBuyTest.logged("com.bellelix.fingerzilla.fz_currency_0 payload 800 (not paid)"));
		assertEquals(0, MainActivity.getCurrency("tokens"));

		// The flag is read when the request is made, so it must be set before the tap.
		BillingService.sPaidForTests = true;
		assertTrue(host.tap("1,800 Tokens"));
		host.advance(2);
		assertEquals(1800, MainActivity.getCurrency("tokens"));
		assertTrue(StoreBuyTest.logged("Bubble -- You gained 1,800 Tokens!"));
		assertNotNull(Host.find(host.scene(), "You have 1,800 Shiny Tokens"));
	}
}
