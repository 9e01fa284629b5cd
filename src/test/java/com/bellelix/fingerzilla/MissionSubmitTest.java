/*
 * Plays the first mission until its countdown ends, then checks the leaderboard scores and
 * achievements that the end of a mission sends, as read from the log lines Host.openFeintLogs
 * collects.
 */
package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MissionSubmitTest {
	@Test
	public void finishedMissionSubmitsScoresAndAchievements() throws Exception {
		Host host = new Host().start();
		// Seeding 250 lifetime squishes and 99 combos before the mission decides which achievement
		// thresholds are crossed, as the last assertion checks.
		host.prefs().edit().putInt("FZLifetimePeopleSquish:0", 250).putInt("FZLifetimeCombos:0", 99).commit();
		host.openFirstMission();
		// Let the countdown run out: only its last second is played.
		GameLogic.m_flElapsedMissionTime = GameLogic.m_flInitialCountdown - 1;
		// Clearing the log here keeps start-up lines out of the score and achievement lists read
		// below.
		ShadowLog.clear();
		host.advance(5);
		assertTrue(host.scene() instanceof EndGameScene);

		// Score and lifetime dollars are read only after the mission ends, because the expected
		// log lines carry their final values.
		int nScore = GameLogic.m_nScore;
		int nLifetime = host.prefs().getInt("FZLifetimeDollars:0", -1);
		List<String> logs = Host.openFeintLogs("score");
		for (String strLine : new String[] {
				"score " + nLifetime + " submitted to board 832246",
				"score " + GameLogic.m_nDestroyedCount + " submitted to board 175323",
				"score 250 submitted to board 175393",
				"score 0 submitted to board 175333",
				"score " + nScore + " submitted to board board_set1_mission1"})
			assertTrue(strLine + " in " + logs, logs.contains(strLine));
		// 250 people: the 100 and 250 thresholds unlock, the higher ones and the 99 combos send nothing.
		assertEquals(List.of("achievement 185783 unlocked", "achievement 185793 unlocked"),
				Host.openFeintLogs("achievement"));
	}
}
