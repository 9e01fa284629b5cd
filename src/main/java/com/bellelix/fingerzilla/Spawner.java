/*
 * Loads a mission's "startup" dictionary, copies its settings into GameLogic and into this class's
 * static fields, and keeps a list of streaker entries that spawn moving sprites on a timer.
 * loadMissionWithFile clears old entries, resets GameLogic, parses "missions/<plist>", and hands
 * the "startup" dictionary to setupMission. setupMission fills in tint, scale, countdown and
 * flags, builds entries through loadStreakers and parseStreakers, and calls setupVictims. After
 * startUpdates, the shared scheduler calls update through scheduleCallback. update advances
 * m_timeActive and counts each entry's timer down; each spawned sprite flies across the screen and
 * then has its removal callback run. All state is static and shared by every caller.
 */
package com.bellelix.fingerzilla;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.PlistParser;

public class Spawner
{
	enum CLASS_TYPE
	{
		CT_UNIT,
		CT_Plane
	};
	static final String STREAKER_ENTRY_COUNT_GEN_1 = "gen1 count";
	static final String STREAKER_ENTRY_COUNT = "count";
	static final String STREAKER_ENTRY_FREQUENCY_GEN_1 = "gen1 frequency";
	static final String STREAKER_ENTRY_FREQUENCY = "frequency";
	static final String STREAKER_ENTRY_FREQUENCY_DELTA_GEN_1 = "gen1 frequency delta";
	static final String STREAKER_ENTRY_FREQUENCY_DELTA = "frequency delta";

	static final String STREAKER_ENTRY_IMAGE = "image";
	static final String STREAKER_ENTRY_RECT	= "spawn rect";
	static final String STREAKER_ENTRY_VELOCITY	= "velocity";
	static final String STREAKER_ENTRY_SCALE = "scale";
	static final String STREAKER_ENTRY_SCALE_DELTA = "scale delta";
	static final String STREAKER_ENTRY_DISTANCE_CUE = "distance cue";
	static final String STREAKER_ENTRY_NEAR = "near";
	static final String STREAKER_ENTRY_FAR = "far";
	static final String STREAKER_ENTRY_ZBONUS = "z bonus";


	static boolean m_fPauseForTrigger;
	static String m_strTrigger;
	static float m_flScaleBase;
	/**
	 * Seconds summed by update; reset sets it back to zero.
	 */
	static float m_timeActive;
	static float m_timeEnd;
	static String m_strTextColor;
	/**
	 * Set by setupMission, where a missing value or one under 0.1 becomes 1.0; read by
	 * getTimeToDistGCMult.
	 */
	static float m_flDistanceDivisor;
	/**
	 * The mission's "startup" dictionary, kept by loadMissionWithFile and cleared by reset.
	 */
	static Dictionary m_dictStartup;


	// the scheduler invokes "update" on this object by name
	static Object scheduleCallback = new Object() {
		@SuppressWarnings("unused")
		public void update(float deltaTime) {
				Spawner.update(deltaTime);
		}
	};

	/**
	 * Sets the divisor to 1 so that getTimeToDistGCMult returns 100 until a mission supplies its
	 * own divisor.
	 */
	static void init()
	{
		m_flScaleBase = 1.0f;
		m_flDistanceDivisor = 1.0f;
		reset();
	}

	static void startUpdates()
	{
		// Interval 1.0 with paused false: the scheduler calls update about once a second, passing
		// the time elapsed since the last call.
		CCScheduler.sharedScheduler().schedule("update", scheduleCallback, 1.0f, false);
	}
	static void stopUpdates()
	{
		CCScheduler.sharedScheduler().unschedule("update", scheduleCallback);
	}
	static float sflTriggerTime = 0.0f;


	static boolean isDone()
	{
		return false;
	}


	class BaseEntry
	{
		Dictionary dictEntry;
		float flTime;
		int dwOperation;
	}

	/**
	 * One spawn source parsed from a streaker dictionary. flTime counts down to the next spawn.
	 * nStreakCount holds the spawns left, where -1 means unlimited because only positive counts
	 * are decremented.
	 */
	static class StreakerEntry
	{
		Dictionary dictImage;
		CGRect rectSpawn;
		CGPoint vVelocity;
		String strImage;
		int nStreakCount;
		float flTime;
		float flFrequency;
		float flFrequencyDelta;
		float flScale;
		float flScaleDelta;

		boolean fNear;
		boolean fFar;
		boolean fDistanceCue;	//tint color by relative scale

		float flZBonus;

	};

	/**
	 * Null until loadStreakers creates it; setupMission and loadMissionWithFile set it back to
	 * null before a new mission fills it.
	 */
	static ArrayList<StreakerEntry> m_arrStreakerEntries;




	static void reset()
	{
		Spawner.m_timeActive	= 0.0f;
		m_dictStartup	= null;
	}

/**
 * For each entry whose count is not 0, subtracts deltaTime from its timer and spawns a sprite once
 * the timer drops below FLT_EPSILON. The timer is then reset to a fresh interval without carrying
 * over the overshoot, so each entry spawns at most one sprite per call.
 */
static void updateStreakers(float deltaTime)
{
	if (m_arrStreakerEntries == null || (m_arrStreakerEntries.size() == 0))
		return;
	Iterator<StreakerEntry> it = m_arrStreakerEntries.iterator();
	while (it.hasNext())
	{
		StreakerEntry streakerThis = it.next();
		if (streakerThis.nStreakCount == 0)
			continue;

		streakerThis.flTime -= deltaTime;
		while (streakerThis.flTime < MainActivity.FLT_EPSILON && streakerThis.nStreakCount != 0)
		{
			// Random point inside the spawn rect, origin plus size times [0,1): rect
			// (0,100,320,50) gives x in [0,320) and y in [100,150).
			CGPoint ptSpawn	= CGPoint.make(streakerThis.rectSpawn.origin.x, streakerThis.rectSpawn.origin.y);
			CGSize sizeSpawn	= streakerThis.rectSpawn.size;

			ptSpawn.x += ((sizeSpawn.width * Math.random()));
			ptSpawn.y += ((sizeSpawn.height * Math.random()));

			C2DSprite sprSpawn	= (C2DSprite)DefsManager.createFromDefinition(streakerThis.dictImage);


			GameScene sceneGame = MainActivity.getGameScene();
			ccColor3B colorSpawn	= GameLogic.m_colorSpawn;

			// With scale 0.5 and delta 0.25 the sprite gets a scale in [0.5,0.75).
			float flScale = (float)(streakerThis.flScale + ((Math.random() * streakerThis.flScaleDelta)));	//randomize scale
			sprSpawn.setScale(flScale);


			if (streakerThis.fDistanceCue)
			{
				// Ratio of this scale to the largest possible one: 0.6/(0.5+0.25)=0.8, so the
				// smallest sprites get the darkest tint.
				float flDistanceCue	= (flScale / (streakerThis.flScale + streakerThis.flScaleDelta));
				sprSpawn.setColorChildren(true);

				if (streakerThis.fNear)
				{
					// Near sprites use the spawn colour moved halfway toward white, then scaled by
					// the ratio: r=200 gives 127+100=227, and 227*0.8 gives 181.
					ccColor3B colorLightTint	= ccColor3B.ccc3(127 + colorSpawn.r / 2,127 + colorSpawn.g / 2,127 + colorSpawn.b / 2);
					sprSpawn.setColor(ccColor3B.ccc3((int) (colorLightTint.r * flDistanceCue),(int) (colorLightTint.g * flDistanceCue),(int) (colorLightTint.b * flDistanceCue)));
				}
				else
				{
					// Far sprites use the spawn colour scaled by the ratio and then halved: r=200
					// at 0.8 gives 80, darker than near ones.
					sprSpawn.setColor(ccColor3B.ccc3((int) (colorSpawn.r * flDistanceCue) / 2,(int) (colorSpawn.g * flDistanceCue) / 2,(int) (colorSpawn.b * flDistanceCue) / 2));

				}
			}

			// Z order grows with scale, so larger sprites draw in front: scale 0.6 gives 153. Far
			// sprites also add flZBonus.
			if (streakerThis.fNear)
			{
				sceneGame.layForeground.addChild(sprSpawn,(int)((255.0f * flScale)));
			}
			else
			{
				sceneGame.layStreakers.addChild(sprSpawn, (int)((255.0f * flScale) + streakerThis.flZBonus));
			}

			sprSpawn.setPosition(ptSpawn);

			CGPoint vVelocity =  streakerThis.vVelocity;
			// Velocity is multiplied by FRAMES_PER_SECOND and by the scale relative to the base,
			// so larger sprites move faster: (2,0) at 60 and 1.2 gives (144,0).
			flScale /= streakerThis.flScale;
			vVelocity	= CGPoint.ccpMult(vVelocity, MainActivity.FRAMES_PER_SECOND * flScale);

			final float flMultiplier	= 3.0f;


			// Time to cross SCREEN_MAJOR horizontally and SCREEN_MINOR vertically; a zero
			// component gives 0 instead of dividing by zero. At 144 across 480 that is about 3.33
			// s, and the longer of the two times is used.
			float flTimeX	= Math.abs((MainActivity.SCREEN_MAJOR / vVelocity.x));
			if (Math.abs(vVelocity.x) < MainActivity.FLT_EPSILON)
			{
				flTimeX	= 0.0f;
			}
			float flTimeY	= Math.abs((MainActivity.SCREEN_MINOR / vVelocity.y));
			if (Math.abs(vVelocity.y) < MainActivity.FLT_EPSILON)
			{
				flTimeY	= 0.0f;
			}
			float flTime	= (Math.max(flTimeX,flTimeY));

			CGPoint vDelta =  CGPoint.ccpMult(vVelocity, flTime);
			// Both duration and distance are tripled, so the speed is unchanged and the sprite
			// travels three crossing lengths before the sequence ends.
			CCMoveBy animMove = CCMoveBy.action(flTime * flMultiplier,CGPoint.ccpMult(vDelta, flMultiplier));

			// Once the move finishes, the sequence calls suicideC2DSprite on the sprite by name.
			CCCallFunc animDie	= CCCallFunc.action(sprSpawn, "suicideC2DSprite");

			CCAction animSequence = CCSequence.actions(animMove, animDie);

			sprSpawn.runAction(animSequence);

			// Next interval is frequency plus a random share of delta: 2 and 1 give [2,3) seconds.
			streakerThis.flTime = (float)(streakerThis.flFrequency + (Math.random() * streakerThis.flFrequencyDelta));
			// An unlimited entry (-1) is never decremented, so it never reaches 0.
			if (streakerThis.nStreakCount > 0) {streakerThis.nStreakCount--;}
			// With no frequency the time stays at zero: such an entry spawns once an update.
			if (streakerThis.flTime < MainActivity.FLT_EPSILON) break;
		}

	}
}
	/**
	 * 100 divided by the divisor, or 100 when the divisor is near zero: a divisor of 4 gives 25.
	 */
	static float getTimeToDistGCMult()
	{
		return ((m_flDistanceDivisor < MainActivity.FLT_EPSILON)? 100.0f: (100.0f / m_flDistanceDivisor));
	}



	/**
	 * A tick longer than 2 s is dropped whole, so neither m_timeActive nor any streaker timer
	 * advances.
	 */
	static void update(float deltaTime)
	{
		if (deltaTime > 2.0f) return;

		if (true)
		{

			Spawner.m_timeActive += deltaTime;

			updateStreakers(deltaTime);
		}
	}



	/**
	 * Builds one entry from a streaker dictionary and appends it to m_arrStreakerEntries, which
	 * must already exist. A dictionary without "image" adds nothing. Rect and velocity are written
	 * for a 320x480 layout and rescaled to the real screen.
	 */
	static void parseStreakers(Dictionary dictStreakers)
	{
		// Rect x and width are scaled by SCREEN_MINOR/320, y and height by SCREEN_MAJOR/480. The
		// velocity uses only the x factor, so on a 640-wide screen it doubles.
		float flScaleAdjustY	= MainActivity.SCREEN_MAJOR / 480.0f;
		float flScaleAdjustX	= MainActivity.SCREEN_MINOR / 320.0f;

		String strImage	= dictStreakers.getString(STREAKER_ENTRY_IMAGE, null);
		if (strImage != null)
		{
			StreakerEntry streakerEntry	= new StreakerEntry();

			streakerEntry.strImage = strImage;
			streakerEntry.dictImage	= DefsManager.getDefByName(streakerEntry.strImage);
			String strSpawn	= dictStreakers.getString(STREAKER_ENTRY_RECT, null);
			streakerEntry.rectSpawn	= CGRect.fromString(strSpawn);

			streakerEntry.rectSpawn	= CGRect.make(streakerEntry.rectSpawn.origin.x * flScaleAdjustX, streakerEntry.rectSpawn.origin.y * flScaleAdjustY, streakerEntry.rectSpawn.size.width * flScaleAdjustX, streakerEntry.rectSpawn.size.height * flScaleAdjustY);

			String strVelocity	= dictStreakers.getString(STREAKER_ENTRY_VELOCITY, null);
			streakerEntry.vVelocity	= CGPoint.fromString(strVelocity);

			streakerEntry.vVelocity	= CGPoint.ccpMult(streakerEntry.vVelocity, flScaleAdjustX);


			streakerEntry.flFrequency = dictStreakers.getFloat(STREAKER_ENTRY_FREQUENCY, 0.0f);

			streakerEntry.flFrequencyDelta	= dictStreakers.getFloat(STREAKER_ENTRY_FREQUENCY_DELTA, 0.0f);


			streakerEntry.nStreakCount = dictStreakers.getInt(STREAKER_ENTRY_COUNT, 0);



			streakerEntry.flScale = dictStreakers.getFloat(STREAKER_ENTRY_SCALE, 0.0f);

			streakerEntry.flScaleDelta = dictStreakers.getFloat(STREAKER_ENTRY_SCALE_DELTA, 0.0f);



			// The first spawn waits one random interval, just like later ones.
			streakerEntry.flTime = (float)(streakerEntry.flFrequency + (Math.random() * streakerEntry.flFrequencyDelta));

			// A count that is 0, negative or missing becomes -1, meaning unlimited spawns.
			if (streakerEntry.nStreakCount < 1)
			{
				streakerEntry.nStreakCount = -1;
			}

			streakerEntry.fDistanceCue = dictStreakers.getBoolean(STREAKER_ENTRY_DISTANCE_CUE, false);
			streakerEntry.fNear = dictStreakers.getBoolean(STREAKER_ENTRY_NEAR, false);
			streakerEntry.fFar = dictStreakers.getBoolean(STREAKER_ENTRY_FAR, false);

			streakerEntry.flZBonus = dictStreakers.getFloat(STREAKER_ENTRY_ZBONUS, 0.0f);

			m_arrStreakerEntries.add(streakerEntry);
			}

	}


	/**
	 * Accepts either a list of streaker dictionaries or a single one; any other object is cast to
	 * Dictionary. The list is created only when null, so new entries are appended to existing
	 * ones.
	 */
	static void loadStreakers(Object obStreakers)
	{
		if (m_arrStreakerEntries == null)
		{
			m_arrStreakerEntries = new ArrayList<StreakerEntry>();
		}



		if (obStreakers instanceof ArrayList<?>)
		{
			ArrayList<Dictionary> arrDictStreakers = (ArrayList<Dictionary>)obStreakers;
			for (Dictionary dictStreakers : arrDictStreakers)
			{

				parseStreakers(dictStreakers);
			}

			return;
		}

		Dictionary dictStreakers = (Dictionary) obStreakers;
		parseStreakers(dictStreakers);
	}



	/**
	 * Copies spawn limits into GameLogic, defaulting to 10 victims, 10 vehicles with a 4 s delay,
	 * and 2 flying and 2 sailing units with 8 s delays each.
	 */
	static void setupVictims(Dictionary dictSetup)
	{
		GameLogic.m_nVictimsMax	= dictSetup.getInt("victims max", 10);
		GameLogic.m_nVehiclesMax	= dictSetup.getInt("vehicles max", 10);
		GameLogic.m_timeVehiclesDelay	= dictSetup.getFloat("vehicles delay", 4.0f);

		Dictionary dictVehicleTable	= dictSetup.getDictionary("vehicle table");


		GameLogic.setVehicleTable(dictVehicleTable);


		GameLogic.m_nFlyingMax	= dictSetup.getInt("flying max", 2);
		GameLogic.m_timeFlyingDelay	= dictSetup.getFloat("flying delay", 8.0f);

		GameLogic.m_nSailingMax	= dictSetup.getInt("sailing max", 2);
		GameLogic.m_timeSailingDelay	= dictSetup.getFloat("sailing delay", 8.0f);
	}


	/**
	 * Applies a mission's settings in order: the tint is reset to white before "color tint" is
	 * read, the divisor is read, and streaker entries are rebuilt from scratch. It ends by setting
	 * GameLogic.m_fGameOver to false.
	 */
	static void setupMission(Dictionary dictSetup)
	{
		GameLogic.m_colorSpawn	= ccColor3B.ccc3(255, 255, 255);
		GameScene sceneGame = MainActivity.getGameScene();

		String strColorTint	= dictSetup.getString("color tint", null);
		if (strColorTint != null)
		{
			GameLogic.m_colorSpawn	= UtilityManager.getColor(strColorTint);
		}

		m_flDistanceDivisor	= dictSetup.getFloat("distance divisor", 0.0f);

		if (m_flDistanceDivisor  < 0.1f)
		{
			m_flDistanceDivisor = 1.0f;
		}


		GameLogic.m_flWinScore = dictSetup.getFloat("win score requirement", 0.0f);
		GameLogic.m_flWinDistance = dictSetup.getFloat("win distance requirement", 0.0f);


		GameLogic.m_flInitialCountdown = dictSetup.getFloat("countdown", 0.0f);

		// A countdown of 60 becomes 90 when the time-extend key count is positive.
		if (UtilityManager.getLimitedKeyCount("Fingerzilla_Boost_TimeExtend") > 0)
		{
			GameLogic.m_flInitialCountdown *= 1.5f;
		}

		m_strTextColor	= dictSetup.getString("text color", null);
		if (m_strTextColor == null)
		{
			m_strTextColor = "whitePure";
		}






		float flScale	= dictSetup.getFloat("base visual scale", 0.0f);

		// A missing or zero "base visual scale" keeps the earlier value (1.0 from init).
		if (flScale > MainActivity.FLT_EPSILON)
			m_flScaleBase	= flScale;

		// Dropping the list makes loadStreakers start a new one. A mission with no "streakers"
		// leaves it null, and updateStreakers then returns at once.
		if (m_arrStreakerEntries != null)
		{
			m_arrStreakerEntries = null;
		}



		ArrayList<Dictionary> dictStreakers	= dictSetup.getDictionaryArray("streakers");
		if (dictStreakers != null)
		{
			loadStreakers(dictStreakers);
		}


		String strMusic	= dictSetup.getString("music", null);
		if (strMusic != null)
		{
			SoundManager.musicPlay(strMusic + ".mp3");
		}



		boolean fIsRuined	= dictSetup.getBoolean("isRuined", false);

		GameLogic.m_fRuined = fIsRuined;

		String strCombo	= dictSetup.getString("combo", null);
		if (strCombo != null)
			GameLogic.setCombo(strCombo);

		GameLogic.m_fEndOnAllDestroyed = dictSetup.getBoolean("end when buildings destroyed", true);


		setupVictims(dictSetup);



		GameLogic.m_fDoScoreBuildings	= dictSetup.getBoolean("score buildings", true);
		GameLogic.m_fReduceReward	= dictSetup.getBoolean("reduce reward", false);
		GameLogic.m_fCanDestroyBuildings	= dictSetup.getBoolean("can destroy buildings", true);


		GameLogic.m_fUseMutationPack	= dictSetup.getBoolean("allow mutation pack", true);
		// The tab bar is set up only when the mutation pack is allowed, which is the default.
		if (GameLogic.m_fUseMutationPack)
		{
			sceneGame.initTabbar();
		}


		Dictionary dictNames	= dictSetup.getDictionary("names");
		if (dictNames != null)
		{
			GameLogic. addBasicNames(dictNames);
		}

		GameLogic.m_fGameOver = false;
	}

	static void setTint(ccColor3B color)
	{
		GameLogic.m_colorSpawn = color;
	}


	/**
	 * Must run in this order: clear entries, reset GameLogic, then parse and apply
	 * "missions/<plist>".
	 */
	static void loadMissionWithFile(String plist)
	{
		if (m_arrStreakerEntries != null)
		{
			m_arrStreakerEntries = null;
		}

		GameLogic.reset();

		String strFilePath = "missions/" + plist;

		Dictionary dictSetup	= new Dictionary(PlistParser.parse(strFilePath)).getDictionary("startup");
		m_dictStartup	= dictSetup;

		setupMission(dictSetup);

		// A zero-time pass spawns right away for any entry whose first timer is already below
		// FLT_EPSILON, such as one with no frequency.
		updateStreakers(0);


	}


}
