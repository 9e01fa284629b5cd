package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "Buy for 50" on Harbor Havoc: with more tokens than it costs the map says so and OK spends them and opens it;
 * with too few there is no such popup and the buy panel opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressBuyMissionTest {
	@Test
	public void buyingAMissionSpendsTokensOrOpensTheBuyPanel() throws Exception {
		Host host = new Host().start();
		host.prefs().edit().putInt("FZLifetimeDollars:0", 1500).putInt("tokens", 70).commit();
		openSet1(host);
		assertNotNull(Host.find(host.scene(), "enough tokens to buy"));

		assertTrue(host.tap("Buy for 50"));
		assertNotNull(Host.find(host.scene(), "Buy New Level"));
		assertTrue(host.tap("Ok"));
		host.advance(2);
		assertEquals(20, host.prefs().getInt("tokens", 0));
		assertEquals(-1, MainActivity.getCountForSet(0, 1));
		assertTrue(host.scene() instanceof MissionScene);
		assertNull(Host.find(host.scene(), "Buy New Level"));
		assertNull(Host.find(host.scene(), "Buy for"));
		assertEquals(2, host.show().split("label_new", -1).length - 1);
		assertNotNull(Host.find(host.scene(), "20"));

		// Too few tokens: the sorry alert, whose "Get Some" opens the buy panel; nothing is spent.
		MainActivity.setCountForSet(0, 1, 0);
		((MissionScene) host.scene()).constructMissionSet(0);
		host.advance(0.5f);
		assertNull(Host.find(host.scene(), "enough tokens to buy"));
		assertTrue(host.tap("Buy for 50"));
		assertNotNull(Host.find(host.scene(), "Not Enough Tokens"));
		assertTrue(host.tap("Get Some"));
		host.advance(4);
		assertTrue(host.scene() instanceof AddOnsScene);
		assertNotNull(Host.find(host.scene(), "Get Free Tokens"));
		assertEquals(20, host.prefs().getInt("tokens", 0));
		assertEquals(0, MainActivity.getCountForSet(0, 1));
	}

	private static void openSet1(Host host) {
		assertTrue(host.tap("title_new_game"));
		host.advance(3);
		assertTrue(host.tap("Metro City"));
		host.advance(3);
	}
}
