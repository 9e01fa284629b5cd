package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Set 1 on the game data: mission n opens at level n; "Harbor Havoc" (mission 2) also has an unlock cost of 50
 * and opens once its count is nonzero; "Core City" (mission 3) is locked by the Fingerzilla_LP key and its
 * "Tap to Unlock" opens that add-on's page in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressMissionUnlockTest {
	@Test
	public void missionsOpenByLevelByCostAndCountAndByKey() throws Exception {
		Host host = new Host().start();
		assertTrue(host.tap("title_new_game"));
		host.advance(3);
		assertTrue(host.tap("Metro City"));
		host.advance(3);
		MissionScene scene = (MissionScene) host.scene();

		// Level 0: mission 1 is open and new, mission 2 waits for level 2 (shown one-based).
		assertTrue(MainActivity.isMissionUnlocked(0, 0));
		assertFalse(MainActivity.isMissionUnlocked(1, 0));
		assertNotNull(Host.find(scene, "Unlock at lvl 2"));
		assertNull(Host.find(scene, "Buy for"));

		// Level 1 (1,500 lifetime dollars): mission 2 meets its level but still costs 50 tokens.
		host.prefs().edit().putInt("FZLifetimeDollars:0", 1500).commit();
		rebuild(host, scene);
		assertEquals(1, MainActivity.getLevelCurrent());
		assertFalse(MainActivity.isMissionUnlocked(1, 0));
		assertNull(Host.find(scene, "Unlock at lvl"));
		assertNotNull(Host.find(scene, "Buy for 50"));
		assertEquals(1, count(host, "label_new"));

		// A nonzero count (-1 after buying) opens it, and the map shows it new.
		MainActivity.setCountForSet(0, 1, -1);
		rebuild(host, scene);
		assertTrue(MainActivity.isMissionUnlocked(1, 0));
		assertNull(Host.find(scene, "Buy for"));
		assertEquals(2, count(host, "label_new"));

		// The key-locked mission: locked without the key, whatever the level.
		host.prefs().edit().putInt("FZLifetimeDollars:0", 80000).commit();
		rebuild(host, scene);
		assertEquals(-1, MainActivity.getPlayerLevelToUnlock(2, 0));
		assertFalse(MainActivity.isMissionUnlocked(2, 0));
		assertNotNull(Host.find(scene, "Tap to Unlock"));

		// With the key it opens at level 2.
		MainActivity.unlockDef("Fingerzilla_LP");
		host.prefs().edit().putInt("FZLifetimeDollars:0", 1500).commit();
		rebuild(host, scene);
		assertFalse(MainActivity.isMissionUnlocked(2, 0));
		assertNotNull(Host.find(scene, "Unlock at lvl 3"));
		host.prefs().edit().putInt("FZLifetimeDollars:0", 5000).commit();
		rebuild(host, scene);
		assertTrue(MainActivity.isMissionUnlocked(2, 0));
		assertEquals(3, count(host, "label_new"));

		// "Tap to Unlock" opens the key's page in the store.
		MainActivity.lockDef("Fingerzilla_LP");
		rebuild(host, scene);
		assertTrue(host.tap("Tap to Unlock"));
		host.advance(4);
		assertTrue(host.scene() instanceof AddOnsScene);
		assertNotNull(Host.find(host.scene(), "Core Levels"));
	}

	private static void rebuild(Host host, MissionScene scene) {
		scene.constructMissionSet(0);
		host.advance(0.5f);
	}

	private static int count(Host host, String strName) {
		return host.show().split(strName, -1).length - 1;
	}
}
