/*
 * Starts the game through the test host and checks what a fresh launch leaves behind: the main
 * menu scene with its four title buttons and version label, the title music playing, and the
 * default volume, rating-prompt and unlock preferences.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsMainMenuPlaysTitleLoopAndStoresDefaults() throws Exception {
		Host host = new Host().start();

		assertTrue(host.scene() instanceof MainMenuScene);
		// Each button name doubles as the assertion message, so a failure says which node is
		// missing.
		for (String strButton : new String[] {"title_new_game", "title_help_and_options", "title_addons", "title_scores"})
			assertNotNull(strButton, Host.find(host.scene(), strButton));
		assertNotNull(Host.find(host.scene(), "v 1.0"));

		// SoundManager keeps the current track in a private static field, so reflection reads it;
		// renaming that field makes getDeclaredField throw NoSuchFieldException.
		Field fieldMusic = SoundManager.class.getDeclaredField("strCurrentMusic");
		fieldMusic.setAccessible(true);
		assertEquals("RockzillaLoop.mp3", fieldMusic.get(null));
		assertTrue(SoundManager.sMediaPlayer.isPlaying());

		assertEquals(0.75f, host.prefs().getFloat("FingerzillaVolumeSFX", 0), 0);
		assertEquals(0.75f, host.prefs().getFloat("FingerzillaVolumeMusic", 0), 0);
		assertEquals(1.0f, host.prefs().getFloat("FingerzillaVolumeMaster", 0), 0);
		assertEquals(5, host.prefs().getInt("FingerzillaRatingPrompt", 0));
		assertTrue(host.prefs().getBoolean("FingerzillaDefUnlocks:house", false));
	}
}
