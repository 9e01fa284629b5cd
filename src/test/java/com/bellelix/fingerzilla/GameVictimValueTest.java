package com.bellelix.fingerzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A squished victim pays value x (1 + panic) x the share of its lifetime left, doubled when named. */
@RunWith(RobolectricTestRunner.class)
public class GameVictimValueTest {
	@Test
	public void victimValueGrowsWithPanic() throws Exception {
		Host host = new Host().start();
		host.openFirstMission();

		Building build = (Building) Host.find(host.scene(), "city_hall_3");
		build.spawnVictim();
		build.spawnVictim();
		MapLayer layMap = MainActivity.getGameScene().mMovableLayer;
		assertFalse(layMap.m_aPeople.size() < 2);

		// Eating adds 0.012 panic before the value is taken: 0.488 + 0.012 = 0.5.
		Person person = victim(layMap.m_aPeople.get(0), false);
		GameLogic.m_flPanic = 0.488f;
		int nScore = GameLogic.getScore();
		person.crush();
		assertEquals(nScore + 112, GameLogic.getScore());	// 1.5 x 0.75 x 100

		person = victim(layMap.m_aPeople.get(1), true);
		GameLogic.m_flPanic = 0.988f;
		nScore = GameLogic.getScore();
		person.crush();
		assertEquals(nScore + 2 * 150, GameLogic.getScore());	// 2 x 0.75 x 100, named
	}

	/** A plain victim worth 100, a quarter through a 20 s life, that neither explodes nor carries a prize. */
	private static Person victim(Person person, boolean fNamed) {
		person.m_nValue = 100;
		person.m_flLifetime = 20;
		person.m_timeAge = 5;
		person.m_nHitsToKill = 1;
		person.m_nExplodeChance = 0;
		person.m_eEnhancement = Person.eEnhancementType.EHT_NONE;
		person.m_fIsNamed = fNamed;
		return person;
	}
}
