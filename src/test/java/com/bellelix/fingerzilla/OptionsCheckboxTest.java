/*
 * Drives the options screen with taps at fixed points and checks the contacts and Facebook
 * checkboxes. Without the names pack, a tap leads to the store's Names Pack page and stores
 * nothing. Once the pack's content key is set, taps toggle both options, store them in preferences
 * and swap the checkbox image.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsCheckboxTest {
	@Test
	public void checkboxOpensNamesPackPageUntilOwnedThenTogglesAndStores() throws Exception {
		Host host = new Host().start();
		assertTrue(host.tap("title_help_and_options"));
		host.advance(2);

		// Without the names pack: the contacts checkbox opens the store on the Names Pack page.
		host.tap(32, 200);
		host.advance(2);
		assertTrue(host.scene() instanceof AddOnsScene);
		assertNotNull(Host.find(host.scene(), "Names Pack"));
		// contains is used rather than getBoolean, so the check proves the key was never written,
		// not merely left false.
		assertFalse(host.prefs().contains("FingerzillaUseContacts"));

		// With the pack (the stored content a purchase leaves): the checkboxes toggle and store.
		UtilityManager.setContentStatusForKey("Fingerzilla_NP", true);
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(1);
		assertTrue(host.scene() instanceof OptionsScene);
		host.tap(32, 200);
		host.tap(32, 230);
		assertTrue(host.scene() instanceof OptionsScene);
		assertTrue(host.prefs().getBoolean("FingerzillaUseContacts", false));
		assertTrue(host.prefs().getBoolean("FingerzillaUseFacebook", false));
		assertEquals("checkbox_on.png", Host.label(Host.find(host.scene(), "checkbox_")));
		host.tap(32, 200);
		assertFalse(host.prefs().getBoolean("FingerzillaUseContacts", true));
		assertEquals("checkbox_off.png", Host.label(Host.find(host.scene(), "checkbox_")));
	}
}
