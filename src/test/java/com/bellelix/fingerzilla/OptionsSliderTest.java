package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsSliderTest {
	@Test
	public void sliderSnapsToQuarterStepsStoresAndAppliesTheVolume() throws Exception {
		Host host = new Host().start();
		assertTrue(host.tap("title_help_and_options"));
		host.advance(1);
		assertTrue(host.scene() instanceof OptionsScene);
		C2DSlider sliderMusic = (C2DSlider) Host.find(host.scene(), "slider_track");
		assertEquals(0.75f, sliderMusic.getPercent(), 0.001f);

		// A tap at the left end of the music track (60..260 wide, y 80..100): the first change goes to 0.
		host.tap(61, 90);
		assertEquals(0f, sliderMusic.getPercent(), 0.001f);
		assertEquals(0f, SoundManager.musicGetVolume(), 0);
		assertEquals(0f, host.prefs().getFloat("FingerzillaVolumeMusic", -1), 0);

		// A drag of the effects knob to x 120 (0.3 of the track) snaps to 0.25.
		host.drag(210, 135, 120, 135);
		assertEquals(0.25f, SoundManager.soundsGetVolume(), 0);
		assertEquals(0.25f, host.prefs().getFloat("FingerzillaVolumeSFX", -1), 0);
		assertEquals(0f, host.prefs().getFloat("FingerzillaVolumeMusic", -1), 0);

		// The stored values come back on the next visit.
		host.key(android.view.KeyEvent.KEYCODE_BACK);
		host.advance(1);
		assertTrue(host.tap("title_help_and_options"));
		host.advance(1);
		sliderMusic = (C2DSlider) Host.find(host.scene(), "slider_track");
		assertEquals(0f, sliderMusic.getPercent(), 0.001f);
	}
}
