package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeysVolumeTest {
	@Test
	public void volumeKeysStepClampStoreAndShowAFadingSlider() throws Exception {
		Host host = new Host().start();
		PlacementScene scene = (PlacementScene) host.scene();
		assertEquals(1.0f, host.prefs().getFloat("FingerzillaVolumeMaster", -1), 0);

		// Up at the top stays at 1, still stored, and the slider overlay shows on the notify layer.
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1.0f, host.prefs().getFloat("FingerzillaVolumeMaster", -1), 0);
		assertNotNull(Host.find(scene.m_layNotify, "slider_track"));

		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0.9f, host.prefs().getFloat("FingerzillaVolumeMaster", -1), 0.001f);

		// Down past the bottom stops at 0.
		for (int i = 0; i < 10; i++)
			host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0f, host.prefs().getFloat("FingerzillaVolumeMaster", -1), 0);
		assertEquals(0f, SoundManager.getMasterVolume(), 0);
		// Each key replaces the overlay rather than stacking another.
		assertEquals(1, scene.m_layNotify.getChildren().size());

		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0.1f, host.prefs().getFloat("FingerzillaVolumeMaster", -1), 0.001f);
		assertEquals(0.1f, SoundManager.getMasterVolume(), 0.001f);

		// 1 s shown, 0.5 s fading, then removed.
		host.advance(2);
		assertNull(Host.find(scene.m_layNotify, "slider_track"));
		assertTrue(scene.m_layNotify.getChildren().isEmpty());
	}
}
