/*
 * Checks the launch counters that gate two offers. Each call to MainActivity.startPontiflex or
 * showFeaturedApp advances its stored counter. An offer counts as fired when its log message
 * appears more often after the call than before. The loop covers counters 1 to 12, and then the
 * locale and the levels-pack unlock are changed to check the skip paths.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OffersLaunchCounterTest {
	/**
	 * Counts exact message matches under one tag in the Robolectric log, so comparing two counts
	 * shows whether one call logged the offer.
	 */
	private static int count(String strTag, String strMessage) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(strTag))
			if (item.msg.equals(strMessage))
				n++;
		return n;
	}

	@Test
	public void pontiflexOnCounter2Mod5InTheUsAndFeaturedAppOnCounter1Mod3() throws Exception {
		Host host = new Host().start();
		// The first launch used counter 0 of each and showed neither.
		assertEquals(1, host.prefs().getInt("LAUNCHES_FOR_PONTIFEX", 0));
		assertEquals(1, host.prefs().getInt("LAUNCHES_FOR_TAPJOY_FEATURED_APP", 0));

		List<Integer> pontiflex = new ArrayList<Integer>();
		List<Integer> featured = new ArrayList<Integer>();
		for (int nCounter = 1; nCounter <= 12; nCounter++) {
			int nShown = count("Ads", "  Launching Pontifex!");
			host.activity.startPontiflex();
			if (count("Ads", "  Launching Pontifex!") > nShown)
				pontiflex.add(nCounter);
			nShown = count("TapjoyConnect", "Launching Tapjoy featured app.");
			host.activity.showFeaturedApp();
			// The advance runs before the featured count is taken, so a log line the game writes
			// during that tenth of a second still counts for this counter.
			host.advance(0.1f);
			if (count("TapjoyConnect", "Launching Tapjoy featured app.") > nShown)
				featured.add(nCounter);
		}
		// Pontiflex fired at counters 2, 7 and 12, where the counter mod 5 is 2, and the featured
		// app fired at 1, 4, 7 and 10, where the counter mod 3 is 1; after twelve more calls both
		// stored counters read 13.
		assertEquals(List.of(2, 7, 12), pontiflex);
		assertEquals(List.of(1, 4, 7, 10), featured);
		assertEquals(true, MainActivity.sgfDoingPontiflex);
		assertEquals(13, host.prefs().getInt("LAUNCHES_FOR_PONTIFEX", 0));
		assertEquals(13, host.prefs().getInt("LAUNCHES_FOR_TAPJOY_FEATURED_APP", 0));

		// Outside the US the turn passes without the offers, and the counter still advances.
		RuntimeEnvironment.setQualifiers("de-rDE");
		host.prefs().edit().putInt("LAUNCHES_FOR_PONTIFEX", 17).commit();
		host.activity.startPontiflex();
		assertEquals(1, count("Ads", "Skipping Pontifex due to non-US."));
		assertEquals(18, host.prefs().getInt("LAUNCHES_FOR_PONTIFEX", 0));

		// With the levels pack owned, Pontiflex is off and its counter stands still.
		RuntimeEnvironment.setQualifiers("en-rUS");
		MainActivity.unlockDef("Fingerzilla_LP");
		host.prefs().edit().putInt("LAUNCHES_FOR_PONTIFEX", 22).commit();
		host.activity.startPontiflex();
		assertEquals(3, count("Ads", "  Launching Pontifex!"));
		assertEquals(22, host.prefs().getInt("LAUNCHES_FOR_PONTIFEX", 0));
	}
}
