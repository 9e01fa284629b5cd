package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.cocos2d.types.CGPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAbilityTest {
	private Host host;

	/** Taps a button by name. */
	private void tap(String strName) {
		assertTrue(strName, host.tap(strName));
	}

	@Test
	public void powerSmashSpendsThreeChargesAndHitsTheBuildingTenTimes() throws Exception {
		host = new Host().start();
		// What buying the Mutation Pack in the store leaves stored.
		host.prefs().edit().putBoolean("Fingerzilla_MP", true).putInt("Fingerzilla_MP:count", 5).commit();
		host.openFirstMission();
		host.advance(1);
		GameScene game = (GameScene) host.scene();
		int nSmash = GameScene.TABBAR_BUTTON.TABBAR_POWER_SMASH.ordinal();
		for (String strTab : new String[] {"tabbar_fire_breath", "tabbar_gobble", "tabbar_power_smash", "tabbar_roar"})
			assertNotNull(strTab, Host.find(game, strTab));

		// With fewer than 3 charges the tab does not arm.
		game.addTabbarCount(2, nSmash);
		tap("tabbar_power_smash");
		assertEquals(-1, game.getCurrentTabbar());
		game.addTabbarCount(1, nSmash);
		tap("tabbar_power_smash");
		assertEquals(nSmash, game.getCurrentTabbar());

		// The next tap on a building smashes it 10 times: the city hall in the middle of the screen (10 hits) is destroyed.
		Building hall = game.mMovableLayer.getBuildingTouchedV2(CGPoint.ccp(200, 480 - 200));
		assertTrue(hall.isRequired());
		assertEquals(3, hall.getStage());
		// No random explosion: its fire would hit a neighbour, which may fall and earn a charge of its own.
		hall.m_nExplodeChance = 0;
		host.tap(200, 200);
		assertEquals(0, hall.getStage());
		assertEquals(1, GameLogic.m_nDestroyedCount);
		// 3 charges spent; destroying the building earns 1 back. The tab is no longer armed.
		assertEquals(1, game.m_nCountTabbar[nSmash]);
		assertEquals(-1, game.getCurrentTabbar());
	}
}
