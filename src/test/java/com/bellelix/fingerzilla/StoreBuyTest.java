/*
 * Buys an add-on with 30 tokens. A 20-token buy leaves 10, sets the content flag, shows the
 * purchase text and logs a bubble and a ping. The next 20-token item then shows the free-tokens
 * offer instead of a confirmation and spends nothing, and back leads through the category menu to
 * the main menu.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreBuyTest {
	/**
	 * Scans every Robolectric log entry for a message containing the text, skipping entries
	 * without a message. StoreTokenPackTest uses it too.
	 */
	static boolean logged(String strText) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(strText))
				return true;
		return false;
	}

	@Test
	public void buyWithEnoughTokensThenTooFewThenBackToMainMenu() throws Exception {
		Host host = new Host().start();
		// 30 tokens covers the first 20-token buy and leaves 10, too few for the second.
		MainActivity.adjustCurrency("tokens", 30);

		assertTrue(host.tap("title_addons"));
		host.advance(3);
		assertTrue(host.scene() instanceof AddOnsMenuScene);
		assertTrue(host.tap("title_game_boosts"));
		host.advance(3);
		assertTrue(host.scene() instanceof AddOnsScene);

		// Boats, 20 tokens: ask, then confirm.
		host.buy("Buy for 20");
		assertEquals(10, MainActivity.getCurrency("tokens"));
		assertTrue(host.prefs().getBoolean("FingerzillaContentBoats", false));
		assertNotNull(Host.find(host.scene(), "Purchased!"));
		assertNotNull(Host.find(host.scene(), "You have 10 Shiny Tokens"));
		assertTrue(logged("Bubble -- You've purchased Boats!"));
		assertTrue(logged("pingme.php"));

		// Next page (Mutation Pack, 20 tokens) with only 10: the buy panel opens, nothing is spent.
		host.drag(280, 300, 40, 300);
		host.advance(1);
		assertTrue(host.tap("Buy for 20"));
		host.advance(1);
		// No "Yes!" means no confirmation was offered.
		assertNull(Host.find(host.scene(), "Yes!"));
		assertNotNull(Host.find(host.scene(), "Get Free Tokens!"));
		assertEquals(10, MainActivity.getCurrency("tokens"));
		assertFalse(host.prefs().getBoolean("Fingerzilla_MP", false));

		// Cancel, then back twice: category menu, then main menu.
		assertTrue(host.tap("Cancel"));
		host.advance(6);
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(2);
		assertTrue(host.scene() instanceof AddOnsMenuScene);
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(2);
		assertTrue(host.scene() instanceof MainMenuScene);
	}
}
