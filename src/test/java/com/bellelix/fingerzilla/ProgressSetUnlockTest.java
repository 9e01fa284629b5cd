package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Set 2 (Night Town) opens once set 1's last mission has been completed: the chapter map then shows the set's
 * marker (the bronze dot). Set 3 (Specials) shows on the chapter map once one of its missions has all its keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressSetUnlockTest {
	@Test
	public void setsOpenByLastMissionAndByKeys() throws Exception {
		Host host = new Host().start();
		assertTrue(host.tap("title_new_game"));
		host.advance(3);
		assertTrue(host.scene() instanceof ChapterScene);
		assertFalse(MainActivity.isSetUnlocked(1));
		assertEquals(1, dots(host));
		assertNull(Host.find(host.scene(), "Specials"));

		// Completing set 1's second-to-last mission opens nothing; its last mission opens set 2.
		MainActivity.setCountForSet(0, 1, 1);
		reopen(host);
		assertFalse(MainActivity.isSetUnlocked(1));
		assertEquals(1, dots(host));
		MainActivity.setCountForSet(0, 2, 1);
		reopen(host);
		assertTrue(MainActivity.isSetUnlocked(1));
		assertEquals(2, dots(host));

		// Set 3: "Ghost Town" needs two keys, "Rush Hour" one; one key of the pair is not enough.
		MainActivity.unlockDef("Fingerzilla_LP");
		reopen(host);
		assertFalse(MainActivity.isChapterUnlocked(2));
		assertNull(Host.find(host.scene(), "Specials"));
		MainActivity.lockDef("Fingerzilla_LP");
		MainActivity.unlockDef("special_key_1");
		reopen(host);
		assertTrue(MainActivity.isChapterUnlocked(2));
		assertTrue(host.tap("Specials"));
		host.advance(4);
		assertTrue(host.scene() instanceof MissionScene);
		assertNotNull(Host.find(host.scene(), "Rush Hour"));
	}

	private static void reopen(Host host) {
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(2);
		assertTrue(host.tap("title_new_game"));
		host.advance(3);
	}

	/** The chapter map's set markers: dot.png sprites drawn at scale 2 or more (the line dots are smaller). */
	private static int dots(Host host) {
		return dots(host.scene());
	}

	private static int dots(CCNode node) {
		int n = "dot.png".equals(Host.label(node)) && node.getScale() >= 2 ? 1 : 0;
		for (CCNode child : node.getChildren())
			n += dots(child);
		return n;
	}
}
