/*
 * Holds the state of one mission in static fields and drives it from a scheduled tick. init runs
 * once to load combos and name pools, reset clears per-mission state, and startUpdates registers
 * update at a 0.125 s interval. Each update advances the mission clock, checks the two end
 * conditions (all required buildings destroyed or countdown expired), awards fire and crowd
 * milestones, decays panic, and calls spawn while the game is running. Destroyed buildings feed
 * destroyBuilding and the combo tracker (addBigit, countMatches, updateBigits), eaten people feed
 * eatPerson and the per-class carnage tallies, and spawned units draw names from copy-counted
 * pools of basic, contact and Facebook names.
 */
package com.bellelix.fingerzilla;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.PlistParser;

/**
 * All members are static, so one mission's state is shared by every caller and survives until
 * reset or init overwrites it.
 */
public class GameLogic {
    /**
     * Time bonuses subtract from this value rather than adding to the countdown, so the remaining
     * time shown, m_flInitialCountdown minus this value, grows by the bonus amount.
     */
    public static float m_flElapsedMissionTime;
    /**
     * update ends the mission once the elapsed time reaches this value.
     */
    public static float m_flInitialCountdown;               // in seconds
    public static int m_nVehiclesMax;
    /**
     * After each spawn attempt the vehicle countdown restarts at a random value between this delay
     * and twice this delay.
     */
    public static float m_timeVehiclesDelay;
    /**
     * Highest number of simultaneous fires seen this mission; a fire milestone pays out only when
     * a new high lands exactly on 5, 10 or 15.
     */
    public static int m_nMaxActiveFires;
    /**
     * Highest number of simultaneously fleeing people seen this mission; a crowd milestone pays
     * out only when a new high lands exactly on 5, 10, 15 or 20.
     */
    public static int m_nMaxPeopleFleeing;
    public static int m_nVictimsMax;
    public static int m_nTotalBuildings;
    public static int m_nDamagedCount;
    /**
     * Counts only buildings whose isRequired is true, and update compares it with
     * m_nTotalBuildings to detect that everything is destroyed.
     */
    public static int m_nDestroyedCount;
    public static float m_flMarkerLookAheadTime;

    /**
     * Raised by eating, destroying and fire milestones, capped at 1.25 in update, shown capped at
     * 1.0, and decayed over time while above 0.01.
     */
    public static float m_flPanic;

    public static int m_nSailingMax;
    public static float m_timeSailingDelay;

    public static int m_nFlyingMax;
    public static float m_timeFlyingDelay;

    /**
     * Never drops below zero, because addScore clamps the sum.
     */
    static int m_nScore;
    static int m_nPar;
    static float m_flParTime;
    static float m_flCash;
    static float m_flCashForQuests;
    static float m_flCashRate;
    static float m_flWinScore;
    static float m_flWinDistance;
    static boolean m_fReduceReward;
    /**
     * partialReset sets this to true, so update neither advances time nor spawns until it is
     * cleared again; addScore also ignores points while it is true.
     */
    public static boolean m_fGameOver;
    static boolean m_fGameWon;
    /**
     * Guards startUpdates and stopUpdates so the scheduler registration is added or removed only
     * once.
     */
    static boolean m_fUpdatesActive;

    public static boolean m_fAllowFingerzillaDragging;

    static int m_nLevelAtStart;
    static int m_nSlotsAvailable;

    static boolean m_fDoScoreBuildings;
    static boolean m_fEndOnAllDestroyed;
    
    static String m_strTimerTitle;
    static String m_strTriggerTitle;

    static boolean m_fRuined;
    static boolean m_fUseMutationPack;
    static float m_timeRemaining;
    static boolean m_fAwardedPanic;
    static float m_timePanicRun;
    static int m_nCombosPerformed;
    /**
     * The combo currently being tracked, chosen by setCombo; while it is null, addBigit,
     * countMatches and updateBigits do nothing.
     */
    static Dictionary m_dictCurrentCombo;
    static Dictionary m_dictCombos;

    /**
     * The most recently scored buildings in order of destruction, trimmed to
     * MainActivity.MAX_BIGITS by dropping the oldest and cleared whenever a combo completes.
     */
    static ArrayList<Bigit> m_aBigits;

    static int m_nTimeBonusesEarned;

    /**
     * Copy-counted names loaded from names.plist; the key is the name and the value holds type,
     * optional subtype, copies and value.
     */
    static Dictionary m_dictCurrentBasicNames;
    /**
     * Merged from the contacts and Facebook pools by resetNames, and stays null when neither
     * source is enabled or filled.
     */
    static Dictionary m_dictCurrentCFNames;         // Contact/Facebook names.
    static Dictionary m_dictContactsNames;
    static Dictionary m_dictFacebookNames;
    static Dictionary m_dictEffectCount;
    static Dictionary m_dictEffectAmount;
    static boolean m_fCanDestroyBuildings;

    /**
     * Cache for getSetupForCurrentLevel, cleared by reset so the next mission fetches its own
     * setup.
     */
    static Dictionary m_dictStartup;

    static ccColor3B m_colorSpawn;

    /**
     * Per-class carnage tallies keyed by class name, each holding "spawned" and "consumed" counts.
     */
    static Dictionary m_dictCarnage;

    /**
     * Relative spawn weights by vehicle name; m_flVehicleTableTotal holds their sum so spawn can
     * make a weighted pick.
     */
    static Dictionary m_dictVehicleTable;
    static float m_flVehicleTableTotal;
    
    /**
     * Number of whole mission seconds between switches of the score display between local and
     * distributed views.
     */
    static final int SCORES_CYCLE_TIME = 3;

    /**
     * One-time setup: it creates the containers, runs reset, loads combos, and builds the contact
     * and Facebook name pools before any names are drawn.
     */
    public static void init() {
        m_flInitialCountdown = 0.0f;
        m_flPanic = 0.0f;
        m_timePanicRun = 0.0f;
        m_fAwardedPanic = false;
        m_nCombosPerformed = 0;
        m_dictCombos = null;
        m_nTimeBonusesEarned = 0;
        m_dictCurrentBasicNames = null;
        m_dictCurrentCFNames = null;
        m_dictContactsNames = null;
        m_dictFacebookNames = null;
        m_dictVehicleTable = null;
        m_fDoScoreBuildings = true;     // We can create levels where score does NOT increment.
        m_fEndOnAllDestroyed = true;
        m_fCanDestroyBuildings = true;
        m_dictStartup = null;
        m_dictEffectCount = new Dictionary();
        m_dictEffectAmount = new Dictionary();
        m_aBigits = new ArrayList<Bigit>();
        m_colorSpawn = ccColor3B.ccc3(255, 255, 255);
        reset();        // Initializes variables that need to be reset in between missions and sets.
        initCombos();
        // Contact names are read only when this content key is enabled, but Facebook names are
        // always loaded here.
        if (UtilityManager.getContentStatusForKey("Fingerzilla_NP"))
            GameLogic.initContactsNames();
        GameLogic.initFacebookNames();
    }

    public static void setStaticDefinitions() {
    }

    /**
     * The unschedule before the schedule keeps scheduleCallback registered only once. With the
     * 0.125 s interval, update receives about eight ticks per second, and each tick passes the
     * real elapsed deltaTime.
     */
    public static void startUpdates() {
        if (!m_fUpdatesActive) {
            m_fUpdatesActive = true;
            Log.e("FZ", "Scheduling GameLogic.");
            CCScheduler.sharedScheduler().unschedule("update", scheduleCallback);
            CCScheduler.sharedScheduler().schedule("update", scheduleCallback, 0.125f, false);
            Spawner.startUpdates();
        }
    }
    
    public static void stopUpdates() {
        if (m_fUpdatesActive) {
            m_fUpdatesActive = false;
            CCScheduler.sharedScheduler().unschedule("update", scheduleCallback);
            Spawner.stopUpdates();
        }
    }

    /**
     * Clears everything specific to one mission; partialReset runs first so the spawner and
     * game-over state are reset before the counters.
     */
    public static void reset() {
        partialReset();
        m_nScore = 0;
        m_nPar = 1;
        m_flParTime = 0.0f;
        m_flCash = 0.0f;
        m_flCashForQuests = 0.0f;
        m_flCashRate = 0.0f;
        m_flWinScore = 0.0f;
        m_flWinDistance = 0.0f;
        m_fReduceReward = false;
        m_dictStartup = null;
        m_nDestroyedCount = 0;
        m_nDamagedCount = 0;
        m_fEndOnAllDestroyed = true;
        m_dictCarnage = new Dictionary();
        m_nMaxPeopleFleeing = 0;
        m_nMaxActiveFires = 0;
        m_nTotalBuildings = 0;
        m_fDoScoreBuildings = true;
        m_timeRemaining = 0.0f;
        m_strTimerTitle = null;
        m_strTriggerTitle = null;
        // Records the player's level when the mission starts.
        m_nLevelAtStart = MainActivity.getLevelCurrent();
        m_flPanic = 0.0f;
        m_timePanicRun = 0.0f;
        m_fAwardedPanic = false;
        m_nCombosPerformed = 0;
        m_dictCurrentCombo = null;
        m_nTimeBonusesEarned = 0;
        m_fCanDestroyBuildings = true;
        m_dictVehicleTable = null;
        m_colorSpawn = ccColor3B.ccc3(255, 255, 255);
        // Rebuilding the name pools restores every copy consumed during the previous mission.
        resetNames();
    }
    
    /**
     * Leaves m_fGameOver true, so the mission does not run until it is cleared.
     */
    public static void partialReset() {
        Spawner.reset();
        setStaticDefinitions();
        m_fGameOver = true;
        m_fGameWon = false;
        m_flElapsedMissionTime = 0.0f;
    }

    /**
     * Both achievements are attempted only once the mission total reaches 15; the current count is
     * passed with targets of 15 and 35.
     */
    public static void localDoTimeBonusShout() {
        MainActivity.getGameScene().shout("shout_time_bonus.png");
        m_nTimeBonusesEarned++;
        if (m_nTimeBonusesEarned >= 15) {
            OFManager.attemptAchievement(MainActivity.OFACH_TIME_TINKERER, m_nTimeBonusesEarned, 15, false);
            OFManager.attemptAchievement(MainActivity.OFACH_TIME_LORD, m_nTimeBonusesEarned, 35, false);
        }
    }

    /**
     * consumeVictim returns the new eaten count for this person's class, so the bonus cadence is
     * counted per victim class, not across all people.
     */
    public static void eatPerson(Person person) {
        m_flPanic += MainActivity.PANIC_PERSON;
        int nPeopleEaten = consumeVictim(person);
        // A time bonus fires when the count crosses a multiple of EATING_PER_BONUS: with a value
        // of 10, eating the tenth gives (9)/10 = 0 before and 10/10 = 1 after, so the values
        // differ.
        int nDivBefore = (nPeopleEaten - 1) / MainActivity.EATING_PER_BONUS;
        int nDivAfter = (nPeopleEaten) / MainActivity.EATING_PER_BONUS;
        if (nDivBefore != nDivAfter) {
            m_flElapsedMissionTime -= MainActivity.TIME_BONUS_EATING;
            localDoTimeBonusShout();
        }
        // With the mutation pack active, every fifth person eaten of a class adds one gobble
        // charge, using the same before/after division test.
        if (shouldUseMutationPack()) {
            int nGobbleDivBefore = (nPeopleEaten - 1) / 5;
            int nGobbleDivAfter = nPeopleEaten / 5;
            if (nGobbleDivBefore != nGobbleDivAfter) {
                GameScene sceneGame = MainActivity.getGameScene();
                sceneGame.addTabbarCount(1, GameScene.TABBAR_BUTTON.TABBAR_GOBBLE.ordinal());
            }
        }
        // Named people also advance a lifetime counter that is checked against four achievement
        // thresholds.
        if (person.fIsNamed()) {
            int nLifetime = MainActivity.adjustLifetimeAchievement("FZLifetimeNamedSquish", 1);
            OFManager.attemptAchievement(MainActivity.OFACH_NAMED_100, nLifetime, 100, false);
            OFManager.attemptAchievement(MainActivity.OFACH_NAMED_500, nLifetime, 500, false);
            OFManager.attemptAchievement(MainActivity.OFACH_NAMED_2500, nLifetime, 2500, false);
            OFManager.attemptAchievement(MainActivity.OFACH_NAMED_10000, nLifetime, 10000, false);
        }
    }

    /**
     * fScore controls only whether the building joins combo tracking; panic and the destroy count
     * change either way.
     */
    public static void destroyBuilding(Building build, boolean fScore) {
        if (fScore)
            addBigit(build);
                
        m_flPanic += MainActivity.PANIC_DESTROY;
        // The quotient is taken before the increment, so a building that is not required never
        // changes the count and never triggers the time bonus.
        int nDivBefore = (m_nDestroyedCount) / MainActivity.DESTROY_PER_BONUS;
        if (build.isRequired())
            m_nDestroyedCount++;
        int nDivAfter = (m_nDestroyedCount) / MainActivity.DESTROY_PER_BONUS;
        if (nDivBefore != nDivAfter) {
            m_flElapsedMissionTime -= MainActivity.TIME_BONUS_DESTROY;
            localDoTimeBonusShout();
        }
    }

    /**
     * Works on a new copy of the table and sums its weights so spawn can scale a random number
     * across the whole range.
     */
    public static void setVehicleTable(Dictionary dictVehicleTable) {
        m_dictVehicleTable = new Dictionary(dictVehicleTable);
        m_flVehicleTableTotal = 0.0f;
        for (String strVehicle : m_dictVehicleTable) {
            float flValue = m_dictVehicleTable.getFloat(strVehicle, 0.0f);
            m_flVehicleTableTotal += flValue;
        }
    }
    
    /**
     * Spawn countdowns persist across missions because reset does not touch them; these are their
     * first values.
     */
    static float sflCountdown = 1.0f;
    static float sflCountdownFlying = 3.0f;
    static float sflCountdownSailing = 2.5f;
            
    /**
     * Each of the three unit families has its own cap and countdown, and the countdown drains only
     * while that family is below its cap. The vehicle-count boost doubles the countdown drain
     * rate, and the score boost doubles each new unit's m_nValue.
     */
    public static void spawn(float deltaTime) {
        float flSpawnBoost = 1.0f;
        if (UtilityManager.getLimitedKeyCount("Fingerzilla_Boost_Vehicle_Count") > 0)
            flSpawnBoost *= 2.0f;
        int nScoreBoost = 1;
        if (UtilityManager.getLimitedKeyCount("Fingerzilla_Boost_Vehicle_Score") > 0)
            nScoreBoost *= 2;
        int nVehicles = Vehicle.getActiveVehicles();
        if (nVehicles < m_nVehiclesMax) {
            sflCountdown -= deltaTime * flSpawnBoost;
            if (sflCountdown < 0.0f) {
                Vector<String> arrVehicles = DefsManager.getDefsOfClass("Vehicle", false);
                if (arrVehicles.size() >= 1) {
                    // Weighted pick: flChoice lies in [0, total) and each weight is subtracted
                    // until one exceeds the remainder. With car 3 and truck 1 (total 4), a roll of
                    // 3.5 skips car, leaves 0.5, and picks truck.
                    float flChoice = (float) (Math.random() * m_flVehicleTableTotal);
                    String strChoice = null;
                    if (m_dictVehicleTable == null) {
                        Log.d("FZ", "ERROR! No vehicle table!");
                        return;
                    }
                    for (String strVehicle : m_dictVehicleTable) {
                        float flValue = m_dictVehicleTable.getFloat(strVehicle, 0.0f);
                        if (flChoice < flValue) {
                            strChoice = strVehicle;
                            break;
                        } else
                            flChoice -= flValue;
                    }
                    Dictionary dictVehicle = Vehicle.getUnlockedDefinition(strChoice);
                    if (dictVehicle != null) {
                        Vehicle vehNew = (Vehicle) DefsManager.createFromDefinition(dictVehicle);
                        if (vehNew != null) {
                            // About one spawn in ten gets a special name.
                            if ((Math.random() * 10.0) < 1.0f) {
                                String strSubType = DefsManager.getNameByDef(dictVehicle);
                                vehNew.addSpecialNameWithSubType(strSubType);
                            }
                            vehNew.m_nValue *= nScoreBoost;
                        } 
                        else
                            Log.e("FZ", "GL - unable to spawn a vehicle of type " + strChoice);
                    }
                    else
                        Log.e("FZ", "GL - unable to find vehicle definition for " + strChoice);
                }
                else
                    Log.d("FZ", "No valid vehicles to spawn!");
                // The next vehicle countdown is set after every attempt, whether or not a vehicle
                // was created.
                sflCountdown = (float) (m_timeVehiclesDelay + Math.random() * m_timeVehiclesDelay);
            }
        }
        int nSailing = Sailing.getActiveSailing();
        if (nSailing < m_nSailingMax) {
            boolean fForceBoats = false;
            // The level setup can force boats on through its "automatically unlock" list even when
            // that content is not enabled.
            ArrayList<String> arrForced = getSetupForCurrentLevel().getStringArray("automatically unlock");
            if ((arrForced != null) && arrForced.contains("FingerzillaContentBoats"))
                fForceBoats = true;
            
            if (fForceBoats || UtilityManager.getContentStatusForKey("FingerzillaContentBoats")) {
                sflCountdownSailing -= deltaTime * flSpawnBoost;
                if (sflCountdownSailing < 0.0f) {
                    Vector<String> arrSailing = DefsManager.getDefsOfClass("Sailing", true);
                    if (arrSailing != null && arrSailing.size() >= 1) {
                        int nCountSailing = arrSailing.size();
                        // Boats are picked uniformly from the sailing definitions, not from a
                        // weighted table.
                        int nChoice = (int) (Math.random() * nCountSailing);
                        String strSailing = arrSailing.get(nChoice);
                        Dictionary dictSailing = DefsManager.getDefByName(strSailing);
                        Sailing sailingNew = (Sailing) DefsManager.createFromDefinition(dictSailing);
                        if (sailingNew != null) {
                            if ((Math.random() * 10.0) < 1.0f)
                                sailingNew.addSpecialNameWithSubType(null);
                        }
                        if (sailingNew != null)
                            sailingNew.m_nValue *= nScoreBoost;
                        sflCountdownSailing = (float) (m_timeSailingDelay + Math.random() * m_timeSailingDelay);
                    } else
                        Log.e("FZ", "No valid sailing units to spawn!");
                }
            }
        }
        int nFlying = Flying.getActiveFlying();
        if (nFlying < m_nFlyingMax) {
            sflCountdownFlying -= deltaTime * flSpawnBoost;
            if (sflCountdownFlying < 0.0f) {
                // Flying units always use the unlocked "helicopter" definition.
                Dictionary dictFlying = Flying.getUnlockedDefinition("helicopter");
                Flying flyingNew = (Flying) DefsManager.createFromDefinition(dictFlying);
                if (flyingNew != null) {
                    if ((Math.random() * 10.0) < 1.0f)
                        flyingNew.addSpecialNameWithSubType(null);
                    flyingNew.m_nValue *= nScoreBoost;
                }
                sflCountdownFlying = (float) (m_timeFlyingDelay + Math.random() * m_timeFlyingDelay);
            }
        }
    }

    /**
     * Runs when a mission ends. The bubble message, the tokens and the rating-prompt countdown
     * decrement apply only while the mission's completion count is below 1, but the listed unlocks
     * are granted on every call that finds rewards.
     */
    public static void grantRewards() {
        Dictionary dictSetup = getSetupForCurrentLevel();
        if (dictSetup == null)
            Log.e("FZ", "GrantRewards - Unable to get setup for current level!");
        else {
            int nCount = MainActivity.getCountForCurrentMission();
            if (nCount < 1)
                UtilityManager.setContentIntForKey("FingerzillaRatingPrompt", UtilityManager.getContentIntForKey("FingerzillaRatingPrompt") - 1);   // Decrement rating prompt countdown (content)
            Dictionary dictRewards = dictSetup.getDictionary("rewards");
            if (dictRewards == null)
                Log.d("FZ", "GL - no rewards for this mission, so skipping!");
            else {
                if (nCount < 1) {
                    String strMessage = dictRewards.getString("message", "");
                    TimedEventManager.addBubbleMessage(strMessage, true);
                    Log.d("FZ", "Bubble message: " + strMessage);
                    int nTokens = dictRewards.getInt("tokens", 0);
                    if (nTokens > 0)
                        MainActivity.adjustCurrency("tokens", nTokens);
                }
                int nMission = MainActivity.getMission();
                int nSet = MainActivity.getSet();
                // Set 0, missions 0 and 1 each report a Tapjoy action.
                if ((nMission == 0) && (nSet == 0))
                    TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_FIRST_MISSION");
                else if ((nMission == 1) && (nSet == 0))
                    TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_SECOND_MISSION");
                ArrayList<String> aUnlocks = dictRewards.getStringArray("unlocks");
                for (String strUnlock : aUnlocks) {
                    MainActivity.unlockDef(strUnlock);
                    Log.d("FZ", "Mission Rewards: Unlocking " + strUnlock);
                }
            }
        }
    }

    /**
     * sflQuestCashTime accumulates tick time, snTime records the whole mission second of the last
     * score-display switch, and sfLocal is the view currently shown.
     */
    static float sflQuestCashTime = 0.0f;
    static int snTime = 0;
    static boolean sfLocal = true;

    static float sflMemoryDisplayTime = 0.0f;
    /**
     * The scheduler calls the method named "update" on this object, which forwards to
     * GameLogic.update.
     */
    static Object scheduleCallback = new Object() {
        public void update(float deltaTime) {
            GameLogic.update(deltaTime);
        }
    };
    public static void update(float deltaTime) {
        // After a long hitch, skip this frame rather than applying a huge time step.
        if (deltaTime > 5.0f)
            return;

        // Logs memory and the sprite count about every five seconds.
        sflMemoryDisplayTime += deltaTime;
        if (sflMemoryDisplayTime > 5.0f) {
            UtilityManager.showMemory();
            Log.d("Memory", "Allocated C2DSprite count: " + C2DSprite.getSpriteCount());
            sflMemoryDisplayTime = 0.0f;
        }

        sflQuestCashTime += deltaTime;
        GameScene sceneGame = MainActivity.getGameScene();
        if (sceneGame != null) {
            // As soon as we determine that all buildings are destroyed, end the game!
            if ((m_nTotalBuildings == m_nDestroyedCount) && m_fEndOnAllDestroyed && !m_fGameOver) {
                // Remaining seconds are rounded and paid per second. With a countdown of 120 and
                // 100.4 s elapsed, round(19.6) = 20 seconds of bonus. addScore runs before
                // m_fGameOver is set because it ignores points once the game is over.
                int nTimeRemaining = Math.round(m_flInitialCountdown - m_flElapsedMissionTime);
                addScore(nTimeRemaining * MainActivity.ENDGAME_PER_SECOND_BONUS);
                m_fGameOver = true;
                grantRewards();
                sceneGame.endGame();
            }

            if (!m_fGameOver) {
                // Time advances only while the mission runs, so the countdown shown freezes at the
                // end.
                m_flElapsedMissionTime += deltaTime;
                
                int nCountdownTime = Math.round(m_flInitialCountdown - m_flElapsedMissionTime);
                sceneGame.setCountdownText(nCountdownTime);
                if (m_flElapsedMissionTime >= m_flInitialCountdown) {
                    m_fGameOver = true;
                    grantRewards();
                    sceneGame.endGame();
                }
            }

            // A milestone fires only when the new maximum equals the threshold exactly; a jump
            // from 4 to 6 fires skips the 5-fire reward. The maximum is updated either way.
            int nFireCount = C2DSpriteEffect.getActiveEffectCountOfType("fire");
            if (nFireCount > m_nMaxActiveFires) {
                if (nFireCount == 5) {
                    if (m_fDoScoreBuildings)
                        addScore(500);
                    m_flPanic += MainActivity.PANIC_FIRES_0;
                    sceneGame.shout("shout_fire_0.png");
                    sceneGame.addTabbarCount(1, GameScene.TABBAR_BUTTON.TABBAR_FIRE_BREATH.ordinal());
                } else if (nFireCount == 10) {
                    if (m_fDoScoreBuildings)
                        addScore(5000);
                    m_flPanic += MainActivity.PANIC_FIRES_1;
                    sceneGame.shout("shout_fire_1.png");
                    sceneGame.addTabbarCount(2, GameScene.TABBAR_BUTTON.TABBAR_FIRE_BREATH.ordinal());
                } else if (nFireCount == 15) {
                    if (m_fDoScoreBuildings)
                        addScore(15000);
                    m_flPanic += MainActivity.PANIC_FIRES_2;
                    sceneGame.shout("shout_fire_2.png");
                    sceneGame.addTabbarCount(3, GameScene.TABBAR_BUTTON.TABBAR_FIRE_BREATH.ordinal());
                }
                m_nMaxActiveFires = nFireCount;
            }
            int nCurrentVictims = Person.getActivePeople();
            if (nCurrentVictims > m_nMaxPeopleFleeing) {
                if (nCurrentVictims == 5) {
                    if (m_fDoScoreBuildings)
                        addScore(1000);
                    sceneGame.shout("shout_people_0.png");
                    sceneGame.addTabbarCount(1, GameScene.TABBAR_BUTTON.TABBAR_GOBBLE.ordinal());
                } else if (nCurrentVictims == 10) {
                    if (m_fDoScoreBuildings)
                        addScore(5000);
                    sceneGame.shout("shout_people_1.png");
                    sceneGame.addTabbarCount(2, GameScene.TABBAR_BUTTON.TABBAR_GOBBLE.ordinal());
                } else if (nCurrentVictims == 15) {
                    if (m_fDoScoreBuildings)
                        addScore(25000);
                    sceneGame.shout("shout_people_2.png");
                    sceneGame.addTabbarCount(3, GameScene.TABBAR_BUTTON.TABBAR_GOBBLE.ordinal());
                } else if (nCurrentVictims == 20) {
                    if (m_fDoScoreBuildings)
                        addScore(50000);
                    sceneGame.shout("shout_people_3.png");
                    sceneGame.addTabbarCount(4, GameScene.TABBAR_BUTTON.TABBAR_GOBBLE.ordinal());
                }
                m_nMaxPeopleFleeing = nCurrentVictims;
            }
            // Decays by 0.02 per half second, or 0.04 per second, so panic of 1.0 takes about 25 s
            // to fall to zero.
            if (m_flPanic > 0.01f)
                m_flPanic -= (0.02f) * (deltaTime / 0.5f);
            // Allowing up to 1.25 lets extra panic build a buffer that must decay before the bar
            // drops below full.
            m_flPanic = Math.min(1.25f, m_flPanic);
            float flPanicShow = Math.min(1.0f, m_flPanic);
            sceneGame.updatePanic(flPanicShow);
            if (!m_fGameOver && sceneGame != null) {
                spawn(deltaTime);
                int nTimeMission = (int) m_flElapsedMissionTime;
                // Elapsed time can go backwards when time bonuses are subtracted, so snTime is
                // reset to keep the difference from staying negative.
                if (snTime > nTimeMission)
                    snTime = 0;
                if ((nTimeMission - snTime) >= SCORES_CYCLE_TIME) {
                    snTime = nTimeMission;
                    sfLocal = !sfLocal;
                    sceneGame.updateDistributedScoresAndShowLocal(sfLocal);
                }
                // The achievement needs 180 continuous seconds at panic 0.8 or higher; dropping
                // below restarts the run, and the flag limits it to once per mission.
                if (m_flPanic >= 0.8f)
                    m_timePanicRun += deltaTime;
                else
                    m_timePanicRun = 0.0f;
                if ((m_timePanicRun >= 180.0f) && !m_fAwardedPanic) {
                    m_fAwardedPanic = true;
                    OFManager.attemptAchievement(MainActivity.OFACH_PANIC_MASTER);
                }
            }
        }
    }

    /**
     * Points are ignored once the game is over. Both thresholds use before/after quotients, so a
     * single call crossing several multiples counts only once. For example, 9,500 + 1,000 moves
     * 9,500/10,000 = 0 to 10,500/10,000 = 1 and grants one roar.
     */
    public static void addScore(int nScore) {
        if (!m_fGameOver) {
            int nDivBefore = m_nScore / MainActivity.CASH_PER_BONUS;
            int nBefore = m_nScore / 10000;
            m_nScore = Math.max(0, m_nScore + nScore);
            GameScene sceneGame = MainActivity.getGameScene();
            sceneGame.setScoreText(m_nScore);
            int nDivAfter = m_nScore / MainActivity.CASH_PER_BONUS;
            int nAfter = m_nScore / 10000;
            if (nBefore < nAfter) {
                SoundManager.playSound("monster");
                sceneGame.addTabbarCount(1, GameScene.TABBAR_BUTTON.TABBAR_ROAR.ordinal());
            }
            if (nDivBefore < nDivAfter) {
                // Crossing a CASH_PER_BONUS multiple extends the mission and grants three
                // fire-breath charges.
                m_flElapsedMissionTime -= MainActivity.TIME_BONUS_CASH;
                sceneGame.addTabbarCount(3, GameScene.TABBAR_BUTTON.TABBAR_FIRE_BREATH.ordinal());
                localDoTimeBonusShout();
            } 
        }
    }

    public static int getScore() {
        return m_nScore;
    }

    /**
     * Scales by 1 plus panic capped at 1, then truncates. With panic 0.5, 100 becomes 150; with
     * panic 1.25, 100 becomes 200.
     */
    public static int getCashForCurrentPanic(int nCash) {
        float flPanicMax = Math.min(1.0f, m_flPanic);
        return (int) (nCash * (1.0f + flPanicMax));
    }
    
    /**
     * True only when a mutation pack count remains and m_fUseMutationPack is set.
     */
    public static boolean shouldUseMutationPack() {
        return ((UtilityManager.getLimitedKeyCount("Fingerzilla_MP") <= 0) ? false : m_fUseMutationPack);
    }

    /**
     * Fetches the setup once and caches it; a null result is not cached and is fetched again on
     * the next call.
     */
    public static Dictionary getSetupForCurrentLevel() {
        if (m_dictStartup != null)
            return m_dictStartup;
        else {
            int nSet = MainActivity.getSet();
            int nMission = MainActivity.getMission();
            m_dictStartup = MainActivity.getStartupContainerForSet(nSet, nMission);
            return m_dictStartup;
        }
    }
    
    public static boolean isGameOver() {
        return m_fGameOver;
    }
    
    public static boolean isGameWon() {
        return m_fGameWon;
    }
    
    public static void endGame(boolean fSuccess, Object bodySource) {
        // Updates are stopped even when update already set m_fGameOver on a normal end.
        stopUpdates();
        m_fGameOver = true;
    }

    public static void initCombos() {
        m_dictCombos = new Dictionary(PlistParser.parse("combos.plist"));
    }

    /**
     * Wraps a destroyed building's definition so its "tags" array can be matched against combo
     * steps.
     */
    static class Bigit {
        boolean hasTag(String strTag) {
            ArrayList<String> aTags = dictBuilding.getStringArray("tags");
            return aTags.contains(strTag);
        }
        
        void setDictBuilding(Dictionary dictIn) {
            dictBuilding = dictIn;
        }
        
        Dictionary getDictBuilding() {
            return dictBuilding;
        }
        
        Dictionary dictBuilding;
    }
    
    /**
     * Walks the combo's tags in order against the bigits starting at nStartingBigit. Any mismatch
     * returns 0, and running out of bigits returns the partial count, so the result is the length
     * of a matching prefix. With combo [a,b,c] and bigits [x,a,b], start 0 returns 0 and start 1
     * returns 2.
     */
    public static int countMatches(int nStartingBigit) { 
        int nBigit = nStartingBigit;
        if (m_dictCurrentCombo != null) {
            ArrayList<String> aCombo = m_dictCurrentCombo.getStringArray("combo");
            int nMatchCount = 0;
            for (int i = 0; (i < aCombo.size()) && (nBigit <= (m_aBigits.size() - 1)); nBigit++, i++) {
                Bigit bigTest = m_aBigits.get(nBigit);
                String strMatch = aCombo.get(i);
                if (bigTest.hasTag(strMatch))
                    nMatchCount++;
                else
                    return 0;
            }
            return nMatchCount;
        }
        return 0;
    }

    /**
     * Uses the first start index with a nonzero match and lights that many combo icons from the
     * left; all others are set unlit. With an empty list, every icon is unlit.
     */
    public static int updateBigits() { // This will be called from the "on destruction" part of buildings.
        GameScene sceneGame = MainActivity.getGameScene();
        if (sceneGame == null)
            return 0;
        else if (m_dictCurrentCombo != null) {
            int i;
            int nComboMatches = 0;
            for (i = 0; i < m_aBigits.size(); i++) {
                nComboMatches = countMatches(i);
                if (nComboMatches > 0)
                    break;
            }
            ArrayList<String> aCombo = m_dictCurrentCombo.getStringArray("combo");
            for (i = 0; i < aCombo.size(); i++) {
                if (i < nComboMatches)
                    sceneGame.setComboState(true, i);
                else
                    sceneGame.setComboState(false, i);
            }
            return nComboMatches;
        }
        return 0;
    }
    
    public static void addBigit(Building build) {
        if (m_dictCurrentCombo != null) {
            Dictionary dictBuilding = build.m_dictDef;
            Bigit bigNew = new Bigit();
            bigNew.setDictBuilding(dictBuilding);
            m_aBigits.add(bigNew);
            // Trimming the oldest keeps the history at MAX_BIGITS, which limits how far back a
            // combo prefix can start.
            if (m_aBigits.size() > MainActivity.MAX_BIGITS)
                m_aBigits.remove(0);
            int nComboMatches = updateBigits();
            ArrayList<String> aCombo = m_dictCurrentCombo.getStringArray("combo");
            if (nComboMatches == aCombo.size()) {
                m_nCombosPerformed++;
                MainActivity.getGameScene().shout("shout_combo.png");
                Dictionary dictReward = m_dictCurrentCombo.getDictionary("reward");
                if (dictReward != null) {
                    int nReward = dictReward.getInt("value", 0);
                    // Each completed combo in a mission pays half the previous amount. With a
                    // value of 8000, the first three pay 8000, 4000 and 2000, and integer division
                    // eventually reaches 0.
                    int nPower = (int) Math.pow(2.0, m_nCombosPerformed - 1);  // 1 = 2^0, 2 = 2^1, 3 = 2^2, 4 = 2^3, etc.
                    nReward /= nPower;
                    Log.d("FZ", String.format("Combo -- awarded %,d.", nReward));
                    addScore(nReward);
                }
                MainActivity.adjustLifetimeAchievement("FZLifetimeCombos", 1);
                if (m_nCombosPerformed == 10)
                    OFManager.attemptAchievement(MainActivity.OFACH_COMBOS_10);
                // Clearing the history stops the same buildings from completing another combo. The
                // icons stay lit from the updateBigits call above until the node refreshes them,
                // now all unlit, 0.5 s later.
                m_aBigits.clear();
                CCNode node = new CCNode() {
                    public void updateBigits(Object id) {
                        GameLogic.updateBigits();
                    }
                };
                node.performSelector("updateBigits", null, 0.5f);
            }
        }
    }

    /**
     * Every addons.plist entry with a positive "consumable count" is treated as a consumable and
     * its "id" key is decremented once. Entries without a count read as -1 and are skipped.
     */
    static void decrementAllBoosts() {
		String strAddons = "addons.plist";
		ArrayList<Object> arrAddons = PlistParser.parseArray(strAddons);
		for (Object obMember : arrAddons) {
			HashMap<String, Object> hashMember = (HashMap<String, Object>) obMember;
			Dictionary dictMember = new Dictionary(hashMember);
			int nBoostCount = dictMember.getInt("consumable count", -1);
			if (nBoostCount > 0) { // Skip things that are not consumables.
				String strKey = dictMember.getString("id", "none");
				UtilityManager.decrementLimitedKey(strKey);
			}
		}
    }

    /**
     * Makes the named combo current and resets its display: one slot per tag, each with icon
     * "icon_tag_<tag>.png", all unlit. An unknown name is logged and the previous combo stays
     * active.
     */
    public static void setCombo(String strCombo) {
        Dictionary dictComboEntry = m_dictCombos.getDictionary(strCombo);
        if (dictComboEntry == null)
            Log.d("FZ", "ERROR! Invalid combo named " + strCombo + "!");
        else {
            m_dictCurrentCombo = dictComboEntry;
            GameScene sceneGame = MainActivity.getGameScene();
            int i = 0;
            ArrayList<String> aCombo = m_dictCurrentCombo.getStringArray("combo");
            sceneGame.setComboSize(aCombo.size());
            for (String strTag : aCombo) {
                String strIcon = "icon_tag_" + strTag + ".png";
                sceneGame.setComboImage(strIcon, i);
                sceneGame.setComboState(false, i);
                i++;
            }
        }
    }

    /**
     * Rebuilds the basic pool from names.plist, discarding consumed copies. The contact and
     * Facebook pool is rebuilt only from the sources whose content keys are enabled, and Facebook
     * names are loaded on demand if still absent.
     */
    public static void resetNames() {
        if (m_dictCurrentBasicNames != null)
            m_dictCurrentBasicNames = null;
        resetBasicNames();
        if (m_dictCurrentCFNames != null)
            m_dictCurrentCFNames = null;
        if (UtilityManager.getContentStatusForKey("FingerzillaUseContacts")) {
            if (m_dictContactsNames != null) {
                if (m_dictCurrentCFNames == null)
                    m_dictCurrentCFNames = new Dictionary();
                m_dictCurrentCFNames.addEntries(m_dictContactsNames);        
            }
        }
        if (UtilityManager.getContentStatusForKey("FingerzillaUseFacebook")) {
            if (m_dictFacebookNames == null)
                initFacebookNames();
            if (m_dictFacebookNames != null) {
                if (m_dictCurrentCFNames == null)
                    m_dictCurrentCFNames = new Dictionary();
                m_dictCurrentCFNames.addEntries(m_dictFacebookNames);        
            }
        }
    }

    /**
     * Each contact name is worth 2 and has a single copy, so decrementCountForName removes it
     * after one use until resetNames runs.
     */
    public static void createContactsName(String strName) {
        if (m_dictContactsNames == null)
            m_dictContactsNames = new Dictionary();
        Dictionary dictName = new Dictionary();
        String strType = "any";
        Integer numCopies = 1;
        Integer numValue = 2;
        dictName.put("type", strType);
        dictName.put("copies", numCopies);
        dictName.put("value", numValue);
        m_dictContactsNames.put(strName, dictName);
    }    
    
    /**
     * Discards any previous contact pool and rebuilds it from the device contacts' display names.
     * A name is kept only if it is non-null, has no '@', contains a space, is longer than three
     * characters, and contains none of the blocklisted substrings, compared in lower case.
     */
    public static void initContactsNames() {
        boolean fAdded = false;
        String strName;
        String[] blacklist = {"voicemail", "verizon", "sprint", "mobile", "at&t", "help", "customer", "service", "support", "minutes", "transfer", "recharge", ".com", ".org", "411", "information", "manager", "teller", ". com", "vodaphone", "airtel", "orange", "tracfone", "metropcs", "cellular", "communications", "wireless"};
        if (m_dictContactsNames != null)
            m_dictContactsNames = null;    // No need to keep it.
        ContentResolver cr = MainActivity.getMainActivity().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                strName = cur.getString(0);
                if (strName != null) {
                    if (!strName.contains("@")) {
                        if (strName.contains(" ")) {
                            if (strName.length() > 3) {
                                fAdded = true;
                                for (String item : blacklist) {
                                    if (strName.toLowerCase().contains(item)) {
                                        fAdded = false;
                                        break;
                                    }
                                }
                                if (fAdded)
                                    createContactsName(strName);
                            }
                        }
                    }
                }
            }
        }

        // The cursor is closed after the rows are read.
        cur.close();
    }

    public static void createFacebookName(String strName) {
        if (m_dictFacebookNames == null)
            m_dictFacebookNames = new Dictionary();
        Dictionary dictName = new Dictionary();
        String strType = "any";
        Integer numCopies = 1;
        Integer numValue = 2;
        dictName.put("type", strType);
        dictName.put("copies", numCopies);
        dictName.put("value", numValue);
        m_dictFacebookNames.put(strName, dictName);
    }    
    
    /**
     * Does not clear the existing pool, so repeated calls add to it; a null friend list adds
     * nothing.
     */
    public static void initFacebookNames() {
        ArrayList<String> aNames = MainActivity.getFacebookFriends();
        if (aNames != null) {
            for (String strName : aNames)
                createFacebookName(strName);
        }
    }

    public static void resetBasicNames() {
        Dictionary dictNewNames = new Dictionary(PlistParser.parse("names.plist"));
        addBasicNames(dictNewNames);
    }
    
    /**
     * Creates the pool on first use and merges the new entries into it.
     */
    public static void addBasicNames(Dictionary dictNewNames) {
        if (m_dictCurrentBasicNames == null)
            m_dictCurrentBasicNames = new Dictionary();
        m_dictCurrentBasicNames.addEntries(dictNewNames);
    }
    
    /**
     * Returns a list in which each name appears once per copy, so a random index picks names in
     * proportion to their copies. An entry qualifies if its type is "any", or if its type matches
     * and it has either no subtype or the same subtype. Zero copies are skipped, and negative or
     * greater than 10 is treated as 10.
     */
    public static ArrayList<String> getNameArrayForType(String strType, String strSubType) {
        ArrayList<String> aValid = new ArrayList<String>();
        for (String strName : m_dictCurrentBasicNames) {
            Dictionary dictName = m_dictCurrentBasicNames.getDictionary(strName);
            String strTestType = dictName.getString("type", null);
            String strTestSubType = dictName.getString("subtype", null);
            int nCopies = dictName.getInt("copies", 0);
            if (nCopies != 0) {
                boolean fValid = false;
                if (strTestType.equals("any"))
                    fValid = true;
                if (strTestType.equals(strType)) {
                    if (strTestSubType == null)
                        fValid = true;
                    else if (strTestSubType.equals(strSubType))
                        fValid = true;
                }
                if (fValid) {
                    if ((nCopies < 0) || (nCopies > 10))
                        nCopies = 10;
                    for (int i = 0; i < nCopies; i++)
                        aValid.add(strName);
                }
            }
        }
        // Any special names from contacts should be included.  Those can be added a number of times equal to the count of basic names for this search.
        if ((m_dictCurrentCFNames != null) && (m_dictCurrentCFNames.size() > 0)) {
            Set<String> setNames = m_dictCurrentCFNames.map.keySet();
            ArrayList<String> aCFNames = new ArrayList<String>(setNames);
            int nNumCFNames = aCFNames.size();
            // Adds as many random contact or Facebook picks, with repeats, as there are basic
            // entries, with at least one. With 6 basic entries, 6 picks are added, so about half
            // of all draws return a contact or Facebook name.
            int nNumCFToAdd = Math.max(aValid.size(), 1);
            while (nNumCFToAdd-- > 0) {
                int nIndex = (int) (Math.random() * nNumCFNames);
                String strName = aCFNames.get(nIndex);
                aValid.add(strName);
            }
        }
        // An empty result becomes null, so callers must handle null rather than an empty list.
        if (aValid.size() == 0)
            aValid = null;
        return aValid;
    }

    /**
     * Looks in the basic pool first and falls back to the contact and Facebook pool. The entry is
     * removed when its last copy is used, so it no longer appears in getNameArrayForType.
     */
    public static void decrementCountForName(String strChosen) {
        if (strChosen != null) {
            Dictionary dictFound;
            if (m_dictCurrentBasicNames.getDictionary(strChosen) != null)
                dictFound = m_dictCurrentBasicNames;
            else
                dictFound = m_dictCurrentCFNames;
            Dictionary dictChosen = dictFound.getDictionary(strChosen);
            if (dictChosen != null) {
                int nCopies = dictChosen.getInt("copies", 0);
                if (nCopies > 0) {
                    nCopies--;
                    if (nCopies > 0)
                        dictChosen.put("copies", new Integer(nCopies));
                    else
                        dictFound.remove(strChosen);
                } else
                    Log.e("FZ", "ERROR! Decrementing " + strChosen + " when it was already at 0!");
            } else
                Log.e("FZ", "ERROR! Could not find name " + strChosen + " in any dictionary!");
        }
    }

    /**
     * Returns 1 when the name is in neither pool, and 0 when its entry has no "value" key.
     */
    public static int getValueForName(String strName) {
        Dictionary dictFound;
        if (m_dictCurrentBasicNames.getDictionary(strName) != null)
            dictFound = m_dictCurrentBasicNames;
        else
            dictFound = m_dictCurrentCFNames;
        int nValue = 1;
        if (dictFound == null)
            nValue = 1;
        else {
            Dictionary dictName = dictFound.getDictionary(strName);
            if (dictName == null)
                nValue = 1;
            else                
                nValue = dictName.getInt("value", 0);
        }
        return nValue;
    }

    /**
     * Creates and stores an empty tally the first time a class is seen.
     */
    public static Dictionary localGetDictForClass(Class<?> classVictim) {
        String strClass = classVictim.getName();
        Dictionary dictVictim = m_dictCarnage.getDictionary(strClass);
        if (dictVictim == null) {
            dictVictim = new Dictionary();
            m_dictCarnage.put(strClass, dictVictim);
        }
        return dictVictim;
    }

    /**
     * Tallies are keyed by the person's m_classForExtras, not its runtime class. The count is
     * read, removed and stored again incremented, and the new total is returned, which is 1 on the
     * first call.
     */
    public static int localIncrementVictim(Person personVictim, String strKey) {
        Class<?> classVictim = personVictim.m_classForExtras;
        Dictionary dictVictim = localGetDictForClass(classVictim);
        int nNumCurrent = dictVictim.getInt(strKey, 0);
        if (nNumCurrent != 0)
            dictVictim.map.remove(strKey);
        ++nNumCurrent;
        dictVictim.put(strKey, new Integer(nNumCurrent));
        return nNumCurrent;
    }

    public static int addSpawnForVictim(Person personVictim) {
        return localIncrementVictim(personVictim, "spawned");
    }
    
    public static int consumeVictim(Person personVictim) {
        return localIncrementVictim(personVictim, "consumed");
    }

    /**
     * Asking about a class that has no tallies creates an empty entry and returns 0.
     */
    public static int getSpawnForClass(Class<?> classVictim) {
        return localGetDictForClass(classVictim).getInt("spawned", 0);
    }

    public static int getConsumeForClass(Class<?> classVictim) {
        return localGetDictForClass(classVictim).getInt("consumed", 0);
    }

	/**
	 * Always returns 1.0, whatever the mission.
	 */
	public static float getParTimeValue() {
		return 1.0f;
	}
}
