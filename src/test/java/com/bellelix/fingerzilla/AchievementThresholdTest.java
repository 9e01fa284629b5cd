package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AchievementThresholdTest {
	@Test
	public void belowThresholdSendsNothingOrProgressAtThresholdUnlocks() throws Exception {
		new Host().start();
		ShadowLog.clear();
		// The game's form: nothing below the threshold, an unlock at or above it.
		OFManager.attemptAchievement("185783", 99, 100, false);
		OFManager.attemptAchievement("185783", 100, 100, false);
		OFManager.attemptAchievement("185793", 300, 250, false);
		// With partial progress allowed, below the threshold reports the percentage; 99.9% is still progress.
		OFManager.attemptAchievement("192193", 75, 100, true);
		OFManager.attemptAchievement("192313", 999, 1000, true);
		OFManager.attemptAchievement("192323", 1000, 1000, true);
		assertEquals(List.of("achievement 185783 unlocked", "achievement 185793 unlocked",
				"achievement 192193 progress 75.0%", "achievement 192313 progress 99.9%", "achievement 192323 unlocked"),
				Host.openFeintLogs("achievement"));
	}
}
