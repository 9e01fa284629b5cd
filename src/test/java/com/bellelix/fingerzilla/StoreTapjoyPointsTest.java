/*
 * The tapjoy.points property gives the points total seen at start and resume. Only the rise over
 * the total stored in FZTapPoints is credited, and the new total is then stored.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTapjoyPointsTest {
	@Test
	public void pointRiseIsCreditedOnce() throws Exception {
		// Set before start, so the first launch sees 300 against a stored 0 and credits all 300.
		System.setProperty("tapjoy.points", "300");
		Host host = new Host().start();
		assertEquals(300, MainActivity.getCurrency("tokens"));
		assertEquals(300, host.prefs().getInt("FZTapPoints", 0));

		// The same total again (add-ons menu, restart) adds nothing.
		assertTrue(host.tap("title_addons"));
		host.advance(3);
		host.pause();
		host.resume();
		assertEquals(300, MainActivity.getCurrency("tokens"));

		// A rise of 50 is credited on the next restart, and only once.
		System.setProperty("tapjoy.points", "350");
		host.pause();
		host.resume();
		assertEquals(350, MainActivity.getCurrency("tokens"));
		host.pause();
		host.resume();
		assertEquals(350, MainActivity.getCurrency("tokens"));
		assertEquals(350, host.prefs().getInt("FZTapPoints", 0));
		// Cleared so that later tests in the same run start with no points.
		System.clearProperty("tapjoy.points");
	}
}
