/*
 * Feeds the game a Facebook friends JSON file and a contacts text file through system properties,
 * then turns on the names pack and both name sources. A trip through the options scene and back
 * follows, after which the friends list is checked. GameLogic.resetNames then builds the name pool
 * from these sources, and the test checks which contacts pass the filter and that turning contacts
 * off leaves only the friends.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsNamesTest {
	@Test
	public void backFromOptionsBringsFriendsAndFilteredContactsIntoTheNamesPool() throws Exception {
		File fileFriends = File.createTempFile("friends", ".json");
		// The names in the data array become the friend names; the ids are not checked here.
		Files.write(fileFriends.toPath(), "{\"data\":[{\"name\":\"Ann Lee\",\"id\":\"1\"},{\"name\":\"Bob Ray\",\"id\":\"2\"}]}".getBytes());
		File fileContacts = File.createTempFile("contacts", ".txt");
		// Kept: "Carl Mint", "Eve Stone". Dropped: the blacklist ("voicemail", "mobile", "help"),
		// an "@", no space, and 3 characters or fewer.
		Files.write(fileContacts.toPath(), Arrays.asList("Carl Mint", "Voicemail Box", "T-Mobile Help", "bob@x.org", "Dana", "A B", "Eve Stone"));
		// Both properties are set before the host starts, so the whole game run in this test sees
		// them.
		System.setProperty("facebook.friends", fileFriends.getPath());
		System.setProperty("contacts", fileContacts.getPath());
		Host host = new Host().start();

		UtilityManager.setContentStatusForKey("Fingerzilla_NP", true);
		UtilityManager.setContentStatusForKey("FingerzillaUseContacts", true);
		UtilityManager.setContentStatusForKey("FingerzillaUseFacebook", true);
		// Menu opens options and back leaves it; the friends list is checked only after this round
		// trip.
		host.key(KeyEvent.KEYCODE_MENU);
		host.advance(1);
		assertTrue(host.scene() instanceof OptionsScene);
		host.key(KeyEvent.KEYCODE_BACK);
		host.advance(1);
		assertTrue(host.scene() instanceof MainMenuScene);
		assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), MainActivity.getFacebookFriends());

		// The next mission's reset builds the pool of names victims may carry.
		GameLogic.resetNames();
		assertEquals(new HashSet<String>(Arrays.asList("Ann Lee", "Bob Ray", "Carl Mint", "Eve Stone")), GameLogic.m_dictCurrentCFNames.map.keySet());
		// At least one name the game offers for a "person" victim must come from the pool built
		// above.
		assertTrue(GameLogic.getNameArrayForType("person", null).stream().anyMatch(GameLogic.m_dictCurrentCFNames.map::containsKey));

		// With contacts off, only the friends stay.
		UtilityManager.setContentStatusForKey("FingerzillaUseContacts", false);
		GameLogic.resetNames();
		assertEquals(new HashSet<String>(Arrays.asList("Ann Lee", "Bob Ray")), GameLogic.m_dictCurrentCFNames.map.keySet());
	}
}
