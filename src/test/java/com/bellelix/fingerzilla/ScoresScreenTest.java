/*
 * Seeds the stored lifetime counters (keys ending ":0"), opens the scores screen from the main
 * menu and checks each row's printed value, with thousands separators and a dollar sign on damage
 * (5250 shows as "$5,250", 3456 as "3,456"). It then checks that the two dashboard buttons log
 * their calls in tap order, and that back returns to where the screen was opened from: the main
 * menu, or the mission map.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScoresScreenTest {
	@Test
	public void scoresScreenShowsStoredLifetimeValuesOpensDashboardAndGoesBack() throws Exception {
		Host host = new Host().start();
		// Written with commit before the screen is opened, so the values are already stored when
		// the scores screen reads them.
		host.prefs().edit().putInt("FZLifetimeDollars:0", 5250).putInt("FZLifetimeBuildingsDestroy:0", 12)
			.putInt("FZLifetimePeopleSquish:0", 3456).putInt("FZLifetimeVehiclesSquish:0", 78)
			.putInt("FZLifetimeFlyingSquish:0", 9).putInt("FZLifetimeSailingSquish:0", 4)
			.putInt("FZLifetimeNamedSquish:0", 21).putInt("FZLifetimeCombos:0", 6).commit();

		tap(host, "title_scores");
		host.advance(2);
		assertTrue(host.scene() instanceof StatsScene);
		assertNotNull(Host.find(host.scene(), "Lifetime"));
		// This row is checked for a name, not for one of the seeded counters.
		assertEquals("Knuckle Buster", valueOn(host, "Level 3:"));
		assertEquals("$5,250", valueOn(host, "Damage Caused:"));
		assertEquals("12", valueOn(host, "Buildings Destroyed:"));
		assertEquals("3,456", valueOn(host, "People Squished:"));
		assertEquals("78", valueOn(host, "Vehicles Crushed:"));
		assertEquals("9", valueOn(host, "Helicopters Swatted:"));
		assertEquals("4", valueOn(host, "Sailboats Sunk:"));
		assertEquals("21", valueOn(host, "Named Victims Eaten:"));
		assertEquals("6", valueOn(host, "Combos Earned:"));

		// Clearing the log first leaves openFeintLogs only the lines from the two taps below, in
		// the order they were made.
		ShadowLog.clear();
		tap(host, "title_high_scores");
		tap(host, "title_achievements");
		assertEquals(List.of("dashboard leaderboards", "dashboard achievements"), Host.openFeintLogs("dashboard"));

		host.key(android.view.KeyEvent.KEYCODE_BACK);
		host.advance(2);
		assertTrue(host.scene() instanceof MainMenuScene);

		// From the mission map, back returns to the mission map.
		tap(host, "title_new_game");
		host.advance(3);
		tap(host, "mission_asteroid");
		host.advance(4);
		assertTrue(host.scene() instanceof MissionScene);
		// Opened a second time, now from the mission map, to check that back returns there rather
		// than to the main menu.
		tap(host, "title_scores");
		host.advance(2);
		assertTrue(host.scene() instanceof StatsScene);
		host.key(android.view.KeyEvent.KEYCODE_BACK);
		host.advance(4);
		assertTrue(host.scene() instanceof MissionScene);
	}

	/**
	 * The name is the assertion message, so a failed tap reports which label was not found.
	 */
	private static void tap(Host host, String strName) {
		assertTrue(strName, host.tap(strName));
	}

	/** The text of the label on the same line as the title, without its leading dots. */
	private static String valueOn(Host host, String strTitle) {
		CCNode title = Host.find(host.scene(), strTitle);
		assertNotNull(strTitle, title);
		float y = Host.screenRect(title).origin.y;
		for (CCNode node : title.getParent().getChildren())
			if (node != title && node instanceof CCLabel && Math.abs(Host.screenRect(node).origin.y - y) < 0.5f)
				return ((CCLabel) node).getString().replaceAll("^[ .]+", "");
		return null;
	}
}
