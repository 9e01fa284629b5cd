/*
 * Walks from the title screen to the help pages and turns them with horizontal drags. After each
 * swipe, pageAndDot checks that the page index and the lit dot agree. Back then returns to the
 * options scene.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsHelpTest {
	@Test
	public void helpPagesTurnBySwipeWithTheDotsAndBackReturnsToOptions() throws Exception {
		Host host = new Host().start();
		assertTrue(host.tap("title_help_and_options"));
		host.advance(2);
		assertTrue(host.tap("title_help.png"));
		host.advance(1);
		HelpScene scene = (HelpScene) host.scene();
		assertEquals("0", pageAndDot(scene));
		assertNotNull(Host.find(scene, "Destruction!"));

		// A drag from x 250 to x 50 turns forward and the reverse drag turns back; a half-second
		// advance runs before each check.
		host.drag(250, 240, 50, 240);
		host.advance(0.5f);
		assertEquals("1", pageAndDot(scene));
		assertNotNull(Host.find(scene, "Tokens + Add-Ons"));
		host.drag(250, 240, 50, 240);
		host.advance(0.5f);
		assertEquals("2", pageAndDot(scene));
		// The last page stops further swipes.
		host.drag(250, 240, 50, 240);
		host.advance(0.5f);
		assertEquals("2", pageAndDot(scene));
		host.drag(50, 240, 250, 240);
		host.advance(0.5f);
		assertEquals("1", pageAndDot(scene));

		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(1);
		assertTrue(host.scene() instanceof OptionsScene);
	}

	/** The page shown, checked against the one lit dot. */
	private static String pageAndDot(HelpScene scene) {
		int nLit = -1;
		// Scans every dot and keeps the index of the last one showing page_dot_on.png; if none is
		// lit, -1 remains, and the comparison with the current page fails.
		for (int i = 0; i < scene.m_nodePageDots.getChildren().size(); i++) {
			CCNode dot = scene.m_nodePageDots.getChildren().get(i);
			if ("page_dot_on.png".equals(Host.label(dot)))
				nLit = i;
		}
		assertEquals(scene.getCurrentPage(), nLit);
		return String.valueOf(nLit);
	}
}
