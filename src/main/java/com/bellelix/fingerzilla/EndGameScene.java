/*
 * Builds the newspaper-style results screen shown after a mission, then leaves it for the mission
 * menu. The constructor reads the finished run's totals from GameLogic's static fields and saves
 * the best score, the lifetime reward and the lifetime counters through MainActivity. It then lays
 * out a date, three headlines chosen by how much was wrecked, and a column of stat lines. Once the
 * entry transition finishes, localDoOpenFeintSubmit posts leaderboard scores and achievement
 * attempts from the same totals, so it has to run before cleanup calls GameLogic.reset. Tapping
 * the corner button, or going back, fades to a black EndToMissionScene, which builds the mission
 * scene behind an activity indicator and fades into it.
 */
package com.bellelix.fingerzilla;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.PlistParser;

//===============================================================================
public class EndGameScene extends PlacementScene {
//-------------------------------------------------------------------------------
CCLayer layMain;
/**
 * Parsed from headlines.plist and keyed by headline style; each style maps to a list whose first
 * three entries are headline lists picked by getHeadlineForStyle, and whose entries 3 and 4 are
 * read directly by the constructor as the column body texts. It is cleared in cleanup.
 */
Dictionary m_dictHeadlines;
//===============================================================================

//===============================================================================
void localCheckForAdvanceFromLevel(int nLevelOld, int nLevelNew)
{
	// The alert appears only when the lifetime reward pushed the level up; an equal or lower level
	// shows nothing.
	if (nLevelNew > nLevelOld) {
		String strTitle = MainActivity.getTitleForLevel(nLevelNew);
		if (strTitle == null) {
			// Fallback title for levels that have no title of their own.
			strTitle = "Level Up!";
		}
		String strUnlock = MainActivity.getUnlockItemsTitleForLevel(nLevelNew);
		
		String strMessage = String.format("Congratulations! You are now level %d and can explore a new map!", nLevelNew + 1); /// increment by 1 b/c nLevelCurrent is based at 0
		// The unlock line is added only for a non-null, non-empty unlock title, after two Unicode
		// line-separator characters that open a blank line in the panel.
		if ((strUnlock != null) && (!strUnlock.equals(""))) {
			strMessage += "\u2028\u2028New: " + strUnlock;
		}
		createAlertPanel(strTitle, strMessage, "Okay", null, null, null, null, null);
	}
}
//===============================================================================

//===============================================================================
public EndGameScene()
{
	// Opaque white layer that owns every node of the screen; addTextLine draws onto it as well.
	layMain = CCColorLayer.node(ccColor4B.ccc4(255, 255, 255, 255));
	this.addChild(layMain, 1);
	
	final float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();

	MainActivity actMain = MainActivity.getMainActivity();
	actMain.startAds(MainActivity.eAdPlacement.EAD_BOTTOM);
	
	int nSet = MainActivity.getSet();
	int nMission = MainActivity.getMission();

	// The play count for this set and mission is raised before anything else, so the
	// reduced-reward division further down already counts the current run.
	MainActivity.incrementCountForSet(nSet, nMission);

	String strHeadlines = "headlines.plist";
	// The dictionary must exist before getHeadlineForStyle is called below.
	m_dictHeadlines = new Dictionary(PlistParser.parse(strHeadlines));

	/// Newspaper background
	C2DSprite bg = new C2DSprite("textures/newspaper-hd.png");
	bg.setAnchorPoint(0.5f, 0.5f);
	bg.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.5f);
	CGSize sizeBg = bg.getContentSize();

	// The two axes are scaled separately so the newspaper fills the screen exactly, stretching the
	// image if its aspect ratio differs from the screen's.
	float flScaleX = MainActivity.SCREEN_MINOR / sizeBg.width;
	bg.setScaleX(flScaleX);
	float flScaleY = MainActivity.SCREEN_MAJOR / sizeBg.height;
	bg.setScaleY(flScaleY);
	layMain.addChild(bg);
	
	this.layMain.setIsTouchEnabled(true);
	
	/// Handle whatever was necessary for the last level
	int nScore = GameLogic.m_nScore;
	int nDestroyedCount = GameLogic.m_nDestroyedCount;
	int nDamagedCount = GameLogic.m_nDamagedCount;
	int nPeopleEaten = GameLogic.getConsumeForClass(Person.class);
	int nCarsCrushed = GameLogic.getConsumeForClass(Vehicle.class);
	int nHelicoptersSwatted = GameLogic.getConsumeForClass(Flying.class);
	int nSailboatsSunk = GameLogic.getConsumeForClass(Sailing.class);
	int nMaxPeopleFleeing = GameLogic.m_nMaxPeopleFleeing;
	int nMaxActiveFires = GameLogic.m_nMaxActiveFires;
	int nTotalBuildings = GameLogic.m_nTotalBuildings;
	int nTotalCars = GameLogic.getSpawnForClass(Vehicle.class);
	int nTotalHelicopters = GameLogic.getSpawnForClass(Flying.class);
	int nTotalSailboats = GameLogic.getSpawnForClass(Sailing.class);
	
	int nOldScore = MainActivity.getScoreForSet(nSet, nMission);
	// Only a strictly higher score replaces the stored best, so a tie keeps the older record.
	if (nScore > nOldScore) {
		Log.d("FZ", "Saving new best score of " + nScore);
		MainActivity.setScoreForSet(nSet, nMission, nScore);
	}
	
	// Any run scoring 1000 or more adds one token to the pool, no matter how far above that the
	// score goes.
	if (nScore >= 1000) {
		UtilityManager.adjustContentFloatForKey("FingerzillaTokensPool", 1.f);
	}

	C2DButton buttonCorner = new C2DButton("newspaper_corner.png");
	buttonCorner.setAnchorPoint(1.f, 1.f);
	buttonCorner.setPosition(MainActivity.SCREEN_MINOR, MainActivity.SCREEN_MAJOR);
	buttonCorner.setShrinkOnTouch(false);
	// Tapping the corner is the only on-screen way to leave; back calls the same handler.
	buttonCorner.addTouchTarget("touchCorner", this);
	layMain.addChild(buttonCorner);
	
	float flTime = 0.5f;
	CCFiniteTimeAction actionShrink = CCScaleTo.action(flTime, 0.7f);
	CCFiniteTimeAction actionGrow = CCScaleTo.action(flTime, 1.0f);
	// Pulses the corner button between 70% and full size, 0.5 s each way, so one full cycle takes
	// one second and repeats until the scene is removed.
	CCAction actionShrinkGrow = CCRepeatForever.action(CCSequence.actions(actionShrink, actionGrow));
	buttonCorner.runAction(actionShrinkGrow);
	
	/// Create the text
	final ccColor3B colorGrey = UtilityManager.getColor("grey90");
	
	/// Date
	Date date = Calendar.getInstance().getTime();
	// The date is formatted with the device locale's long style, so its wording and length vary
	// with the language setting.
	String strDate = DateFormat.getDateInstance(DateFormat.LONG).format(date);
	String strFont = "serif";
	// The font size follows the background's vertical stretch, so the date keeps its place on the
	// printed masthead.
	CCLabel labelDate = CCLabel.makeLabel(strDate, strFont, 27 * flScaleY);
	labelDate.setColor(colorGrey);
	layMain.addChild(labelDate);
	labelDate.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.885f);

	/// Determine headline style
	Dictionary dictSetup = GameLogic.getSetupForCurrentLevel();
	// Levels whose setup has no "headline style" entry use the "standard" headlines.
	String strStyle = dictSetup.getString("headline style", "standard");

	// Headline list 0 is the banner headline; makeLabel scales its font so the text spans about
	// 95% of the screen width.
	String strHeadline = getHeadlineForStyle(strStyle, 0);

	CGSize size = CGSize.make(MainActivity.SCREEN_MINOR * 0.8f, MainActivity.SCREEN_MAJOR);
	CCLabel text = makeLabel(strHeadline, MainActivity.SCREEN_MINOR * 0.95f, MainActivity.SCREEN_MAJOR);
	layMain.addChild(text);
	text.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.815f);
	
	text.setColor(colorGrey);
	text.setAnchorPoint(0.5f, 0.5f);

	/// Headline #1
	float flHeadlineHeight = 60 * flScaleAdjust * MainActivity.SCREEN_MAJOR / 480;
	float flColumnWidth = 140 * flScaleAdjust * MainActivity.SCREEN_MINOR / 320;
	strFont = "serif";
	strHeadline = getHeadlineForStyle(strStyle, 1);
	float flFontHeight = 24;
	float flNumberOfLines = 1.5f;
	float flLabelHeight = flFontHeight * flNumberOfLines;
	size = CGSize.make(flColumnWidth, flHeadlineHeight);
	size.height *= flNumberOfLines;
	// The first column headline shrinks its font until it fits the column box; it sits at a
	// quarter of the screen width, the left column.
	CCLabel labelText = makeLabelWithinParams(strHeadline, flColumnWidth, flHeadlineHeight);
	layMain.addChild(labelText);
	labelText.setPosition(MainActivity.SCREEN_MINOR * 0.5f / 2, MainActivity.SCREEN_MAJOR * 0.19f);
	labelText.setColor(colorGrey);
	
	size.height = MainActivity.SCREEN_MAJOR * 0.125f;
	flFontHeight = 18 * flScaleX;
	ArrayList<String> arrStyle = m_dictHeadlines.getStringArray(strStyle);
	// Entry 3 of the style list is printed unchanged as the left column's body text, hanging below
	// its headline because the anchor is at the top.
	strHeadline = arrStyle.get(3);
	labelText = CCLabel.makeLabel(strHeadline, size, CCLabel.TextAlignment.LEFT, strFont, flFontHeight);
	layMain.addChild(labelText);
	labelText.setAnchorPoint(0.5f, 1.f);
	labelText.setPosition(MainActivity.SCREEN_MINOR * 0.25f, MainActivity.SCREEN_MAJOR * 0.125f);
	labelText.setColor(colorGrey);
	
	/// Headline #2
	strFont = "serif";
	strHeadline = getHeadlineForStyle(strStyle, 2);
	flFontHeight = 24;
	flNumberOfLines = 1.5f;
	float flLabelHeight2 = flFontHeight * flNumberOfLines;
	size = CGSize.make(flColumnWidth, flHeadlineHeight);
	size.height *= flNumberOfLines;
	// Same sizing as the first headline, using headline list 2 and placed in the right column at
	// three quarters of the width.
	labelText = makeLabelWithinParams(strHeadline, flColumnWidth, flHeadlineHeight);
	layMain.addChild(labelText);
	labelText.setPosition(MainActivity.SCREEN_MINOR * 0.75f, MainActivity.SCREEN_MAJOR * 0.195f);
	labelText.setColor(colorGrey);
	
	size.height = MainActivity.SCREEN_MAJOR * 0.125f;
	flFontHeight = 18 * flScaleX;
	arrStyle = m_dictHeadlines.getStringArray(strStyle);
	// Entry 4 of the style list is the right column's body text.
	strHeadline = arrStyle.get(4);
	labelText = CCLabel.makeLabel(strHeadline, size, CCLabel.TextAlignment.LEFT, strFont, flFontHeight);
	layMain.addChild(labelText);
	labelText.setAnchorPoint(0.5f, 1.f);
	labelText.setPosition(MainActivity.SCREEN_MINOR * 0.75f, MainActivity.SCREEN_MAJOR * 0.130f);
	labelText.setColor(colorGrey);

	Log.d("FZ", "Printed headlines");

	// The spacing is negative, so each row moves down by slightly less than a full line height and
	// rows sit closer together.
	float flSpacing = -2 * flScaleAdjust;
	float flY = MainActivity.SCREEN_MAJOR * 0.700f;
	String strValue;
	float flHeight;

	strValue = MainActivity.getScoreString(nScore);
	flHeight = addTextLine("Damage Caused:", strValue, flY);
	// Every later step reuses this first row's height, since the return values of the later
	// addTextLine calls are ignored.
	flY -= (flHeight + flSpacing);

	
	int nReward = nScore;
	// With reduced reward on, the score is divided by the number of plays of this mission, with
	// integer division: a 9000 score on the third play credits 3000. Math.max keeps the divisor at
	// least 1.
	if (GameLogic.m_fReduceReward)
	{
		int nCompleted = Math.max(1, MainActivity.getCountForSet(nSet, nMission));
		nReward = nReward / nCompleted;
	}
	
	// The level is read before and after the reward is added, so any change between the two reads
	// comes from this increment.
	int nLevelOld = MainActivity.getLevelCurrent();
	MainActivity.incrementScoreForLifetime(nReward);
	int nLevelNew = MainActivity.getLevelCurrent();
	
	localCheckForAdvanceFromLevel(nLevelOld, nLevelNew);


	int nPercent = 0;
	if (nTotalBuildings > 0) {
		// Integer percent of buildings destroyed, rounded down: 3 of 12 gives 25; a level with no
		// buildings shows 0%.
		nPercent = (nDestroyedCount * 100) / nTotalBuildings;
	}
	
	strValue = String.format("%d (%d%%)", nDestroyedCount, nPercent);
	// When buildings are not scored the rows are hidden and flY is not moved, but the lifetime
	// counter below is still updated.
	if (GameLogic.m_fDoScoreBuildings) {
		addTextLine("Buildings Totally Destroyed:", strValue, flY);
		flY -= (flHeight + flSpacing);
	}
	
	MainActivity.adjustLifetimeAchievement("FZLifetimeBuildingsDestroy", nDestroyedCount);

	if (nTotalBuildings > 0) {
		nPercent = (nDamagedCount * 100) / nTotalBuildings;
	} else {
		nPercent = 0;
	}
	strValue = String.format("%d (%d%%)", nDamagedCount, nPercent);
	if (GameLogic.m_fDoScoreBuildings) {
		addTextLine("Buildings Damaged:", strValue, flY);
		flY -= (flHeight + flSpacing);
	}

	// nPercent now holds the damaged percentage, so this achievement needs at least every building
	// damaged and none destroyed.
	if ((nDestroyedCount < 1) && (nPercent > 99)){
		OFManager.attemptAchievement(MainActivity.OFACH_MASON, nScore, 50000, false);
	}
	
	// Moving down before the row, not after, leaves a blank gap between the building rows and the
	// rows that follow.
	flY -= (flHeight + flSpacing);
	strValue = String.format("%d", nMaxPeopleFleeing);
	addTextLine("Most Fleeing People:", strValue, flY);
	
	flY -= (flHeight + flSpacing);
	strValue = String.format("%d", nPeopleEaten);
	addTextLine("People Eaten:", strValue, flY);
	
	MainActivity.adjustLifetimeAchievement("FZLifetimePeopleSquish", nPeopleEaten);

	flY -= (flHeight + flSpacing);
	// Two steps here leave another blank gap above the vehicle rows.
	flY -= (flHeight + flSpacing);
	if (nTotalCars > 0) {
		nPercent = (nCarsCrushed * 100) / nTotalCars;
	} else {
		nPercent = 0;
	}
	strValue = String.format("%d (%d%%)", nCarsCrushed, nPercent);
	addTextLine("Cars Crushed:", strValue, flY);
	
	MainActivity.adjustLifetimeAchievement("FZLifetimeVehiclesSquish", nCarsCrushed);
	
	flY -= (flHeight + flSpacing);
	if (nTotalHelicopters > 0) {
		nPercent = (nHelicoptersSwatted * 100) / nTotalHelicopters;
	} else {
		nPercent = 0;
	}
	strValue = String.format("%d (%d%%)", nHelicoptersSwatted, nPercent);
	addTextLine("Helicopters Swatted:", strValue, flY);
	
	MainActivity.adjustLifetimeAchievement("FZLifetimeFlyingSquish", nHelicoptersSwatted);
	
	flY -= (flHeight + flSpacing);
	// The sailboat row and its lifetime counter are skipped completely on levels that spawned no
	// sailboats, so no empty row is left there.
	if (nTotalSailboats > 0) {
		nPercent = (nSailboatsSunk * 100) / nTotalSailboats;
		strValue = String.format("%d (%d%%)", nSailboatsSunk, nPercent);
		addTextLine("Sailboats Sunk:", strValue, flY);
		
		MainActivity.adjustLifetimeAchievement("FZLifetimeSailingSquish", nSailboatsSunk);
		
		flY -= (flHeight + flSpacing);
	}
	
	// Another blank gap separates the fire count from the rows above.
	flY -= (flHeight + flSpacing);
	strValue = String.format("%d", nMaxActiveFires);
	addTextLine("Most Active Fires:", strValue, flY);

	Log.d("FZ", "Printed details");

	// The banner started here is stopped in touchCorner when the player leaves.
	MainActivity.getMainActivity().startTapjoyBanner();
}
//===============================================================================

//===============================================================================
public void localDoOpenFeintSubmit(Object obj)
{
	// Reads the same GameLogic totals as the constructor, so it only works while they have not yet
	// been reset by cleanup.
	int nScore = GameLogic.m_nScore;
	int nDestroyedCount = GameLogic.m_nDestroyedCount;
	int nPeopleEaten = GameLogic.getConsumeForClass(Person.class);
	int nCarsCrushed = GameLogic.getConsumeForClass(Vehicle.class);
	int nHelicoptersSwatted = GameLogic.getConsumeForClass(Flying.class);
	int nBoatsSunk = GameLogic.getConsumeForClass(Sailing.class);

	// The lifetime score already includes this run's reward, because the constructor added it
	// before this deferred call.
	int nLifetime = MainActivity.getScoreForLifetime();
	OFManager.setHighScore(nLifetime, MainActivity.OFBOARD_CASH_LIFETIME);
	
	// Each tier is attempted with the current lifetime value and its threshold; a single call may
	// therefore reach several tiers at once.
	OFManager.attemptAchievement(MainActivity.OFACH_CASH_250K, nLifetime, 250000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_CASH_1M, nLifetime, 1000000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_CASH_5M, nLifetime, 5000000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_CASH_25M, nLifetime, 25000000, false);

	OFManager.setHighScore(nDestroyedCount, MainActivity.OFBOARD_DESTROYED_SINGLE);
	// The lifetime counters read here were raised by adjustLifetimeAchievement in the constructor,
	// so they include this run.
	nLifetime = MainActivity.getLifetimeAchievement("FZLifetimeBuildingsDestroy");
	OFManager.setHighScore(nLifetime, MainActivity.OFBOARD_DESTROYED_LIFETIME);
	
	OFManager.setHighScore(nPeopleEaten, MainActivity.OFBOARD_SQUISHED_SINGLE);
	nLifetime = MainActivity.getLifetimeAchievement("FZLifetimePeopleSquish");
	OFManager.setHighScore(nLifetime, MainActivity.OFBOARD_SQUISHED_LIFETIME);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_100, nLifetime, 100, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_250, nLifetime, 250, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_500, nLifetime, 500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_1000, nLifetime, 1000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_2500, nLifetime, 2500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_5000, nLifetime, 5000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SQUISH_10000, nLifetime, 10000, false);
	
	OFManager.setHighScore(nCarsCrushed, MainActivity.OFBOARD_SMASHED_SINGLE);
	nLifetime = MainActivity.getLifetimeAchievement("FZLifetimeVehiclesSquish");
	OFManager.setHighScore(nLifetime, MainActivity.OFBOARD_SMASHED_LIFETIME);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_100, nLifetime, 100, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_250, nLifetime, 250, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_500, nLifetime, 500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_1000, nLifetime, 1000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_2500, nLifetime, 2500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_5000, nLifetime, 5000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SMASH_10000, nLifetime, 10000, false);
	
	OFManager.setHighScore(nHelicoptersSwatted, MainActivity.OFBOARD_SWATTED_SINGLE);
	nLifetime = MainActivity.getLifetimeAchievement("FZLifetimeFlyingSquish");
	OFManager.setHighScore(nLifetime, MainActivity.OFBOARD_SWATTED_LIFETIME);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_100, nLifetime, 100, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_250, nLifetime, 250, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_500, nLifetime, 500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_1000, nLifetime, 1000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_2500, nLifetime, 2500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_5000, nLifetime, 5000, false);
	OFManager.attemptAchievement(MainActivity.OFACH_SWAT_10000, nLifetime, 10000, false);
	
	// Combos only count toward achievements; no leaderboard score is posted for them.
	nLifetime = MainActivity.getLifetimeAchievement("FZLifetimeCombos");
	OFManager.attemptAchievement(MainActivity.OFACH_COMBOS_100, nLifetime, 100, false);
	OFManager.attemptAchievement(MainActivity.OFACH_COMBOS_500, nLifetime, 500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_COMBOS_2500, nLifetime, 2500, false);
	OFManager.attemptAchievement(MainActivity.OFACH_COMBOS_10000, nLifetime, 10000, false);

	int nTotal = nPeopleEaten+nCarsCrushed+nHelicoptersSwatted+nBoatsSunk;
	// The pacifist achievements are tried only when nothing at all was eaten, crushed, swatted or
	// sunk, with the run's score as the value.
	if (nTotal < 1) {
		OFManager.attemptAchievement(MainActivity.OFACH_PACIFIST, nScore, 5000, false);
		OFManager.attemptAchievement(MainActivity.OFACH_GANDHI, nScore, 25000, false);
	}

	
	int nSet = MainActivity.getSet();
	int nMission = MainActivity.getMission();
	String strBoard = (String)MainActivity.getStartupEntryForSet(nSet, nMission, "OFBoard");
	// A mission-specific leaderboard gets the run's score only when its startup entry names one; a
	// null or empty name posts nothing.
	if ((strBoard != null) && (strBoard.length() > 0)){
		OFManager.setHighScore(nScore, strBoard);
	}
}
//===============================================================================

//===============================================================================
@Override
public void onEnterTransitionDidFinish()
{
	// Submission is deferred 0.1 s past the end of the entry transition rather than done in the
	// constructor, so it runs after the screen is on display.
	performSelector("localDoOpenFeintSubmit", this, 0.1f);
}
//===============================================================================

//===============================================================================
float addTextLine(String strFirst, String strLast, float flY)
{
	// Every stat row goes onto layMain; the returned height is the row's height, which the
	// constructor uses to step down.
	return addTextLine(strFirst, strLast, flY, layMain);
}
//===============================================================================

//===============================================================================
String getHeadlineForStyle(String strStyle, int nPosition)
{
	// Returned unchanged when the style is missing, has fewer than three lists, or the chosen list
	// is empty.
	String strHeadline = "Placeholder";
	ArrayList<ArrayList<String>> arrStyle = (ArrayList)m_dictHeadlines.getObject(strStyle);
	if ((arrStyle != null) && (arrStyle.size() >= 3)) {
		// nPosition must be 0, 1 or 2, which the size check above guarantees to exist.
		ArrayList<String> arrEntries = arrStyle.get(nPosition);
		int nRange = arrEntries.size() - 1;
		if (nRange >= 0) {
		
			/// Pick the headline by how much of the level was wrecked
			float flPercent;
			// Each named style measures the share of its own object type that was consumed; for
			// example, 6 of 8 cars crushed gives 0.75.
			if (strStyle.equals("vehicles")) {
				int nCarsCrushed = GameLogic.getConsumeForClass(Vehicle.class);
				int nTotalCars = GameLogic.getSpawnForClass(Vehicle.class);
				flPercent = (float)nCarsCrushed / nTotalCars;
			} else if (strStyle.equals("flying")) {
				int nHelicoptersSwatted = GameLogic.getConsumeForClass(Flying.class);
				int nTotalHelicopters = GameLogic.getSpawnForClass(Flying.class);
				flPercent = (float)nHelicoptersSwatted / nTotalHelicopters;
			} else if (strStyle.equals("sailing")) {
				int nSailboatsSunk = GameLogic.getConsumeForClass(Sailing.class);
				int nTotalSailboats = GameLogic.getSpawnForClass(Sailing.class);
				flPercent = (float)nSailboatsSunk / nTotalSailboats;
			} else if (strStyle.equals("people")) {
				int nPeopleEaten = GameLogic.getConsumeForClass(Person.class);
				int nTotalPeople = GameLogic.getSpawnForClass(Person.class);
				flPercent = (float)nPeopleEaten / nTotalPeople;
			} else if (strStyle.equals("zombies")) {
				int nPeopleEaten = GameLogic.getConsumeForClass(Person.class);
				int nTotalPeople = GameLogic.getSpawnForClass(Person.class);
				flPercent = (float)nPeopleEaten / nTotalPeople;
			} else {
				int nDestroyedCount = GameLogic.m_nDestroyedCount;
				int nDamagedCount = GameLogic.m_nDamagedCount;
				int nTotalBuildings = GameLogic.m_nTotalBuildings;
				// Destroyed buildings count twice in total, once here and once in the doubled
				// denominator, so 10 damaged and 6 destroyed of 20 buildings gives 16/40 = 0.4.
				float flCompoundDamage = nDamagedCount + nDestroyedCount;
				flPercent = flCompoundDamage / (2 * nTotalBuildings);
			}
			// The share is mapped onto the list and rounded: with 5 entries, nRange is 4 and 0.6
			// gives round(2.4) = 2.
			int nIndex = Math.round(nRange * flPercent);
			// Clamps shares above 1 so the index never passes the last entry.
			if (nIndex >= arrEntries.size()) {nIndex = arrEntries.size() - 1;}
			
			strHeadline = arrEntries.get(nIndex);
		}
	}
	return strHeadline;
}
//===============================================================================

//===============================================================================
@Override
public void cleanup()
{
	MainActivity actMain = MainActivity.getMainActivity();
	// Ads started in the constructor are stopped when the scene is torn down.
	actMain.stopAds();
	
	// The run totals are cleared here, after the screen and the deferred submission have used
	// them.
	GameLogic.reset();
	m_dictHeadlines = null;
	super.cleanup();
}
//===============================================================================

//===============================================================================
public void back(Object idSource)
{
	// The back action leaves the screen exactly as a tap on the corner does.
	touchCorner(idSource);
}
//===============================================================================

//===============================================================================
public void touchCorner(Object idSource)
{
	MainActivity mainAct = MainActivity.getMainActivity();
	mainAct.stopTapjoyBanner();
	
	CCScene newScene = new EndToMissionScene();
	// Quarter-second fade through black into a plain black scene, which then builds the mission
	// scene.
	CCScene scene = CCFadeTransition.transition(0.25f, newScene, ccColor3B.ccc3(0, 0, 0));
	CCDirector.sharedDirector().replaceScene(scene);
}
//===============================================================================

//===============================================================================
protected CCLabel makeLabel(String strText, float flMaxWidth, float flMaxHeight)
{
	String strFont = "serif";
	Typeface tf = Typeface.create(strFont, Typeface.BOLD);
	// Text is measured at size 6 and the size is scaled by the width ratio with a 5% margin: text
	// 100 px wide at size 6 with a 300 px limit gives 6 * 3 * 0.95 = 17.1.
	float flFontSize = 6;
	Paint textPaint = new Paint();
	textPaint.setTypeface(tf);
	textPaint.setTextSize(flFontSize);
	textPaint.setAntiAlias(true);
	/// Scale the font so the text fills the width
	float flWidth = textPaint.measureText(strText);
	float flScale = flMaxWidth / flWidth;
	flFontSize *= (flScale * 0.95f);
	textPaint.setTextSize(flFontSize);
	
	CGSize size = CGSize.make(flMaxWidth, flMaxHeight);

	// Only the width drives the size; the height argument just sets the label's box.
	return CCLabel.makeLabel(strText, size, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
}
//===============================================================================

//===============================================================================
protected CCLabel makeLabelWithinParams(String strText, float flMaxWidth, float flMaxHeight)
{
	/// Starting font size scales with the screen width
	String strFont = "serif";
	// On a 480-pixel-wide screen this starts at 24.
	float flFontSize = 16 * MainActivity.SCREEN_MINOR / 320;

	CGSize sizeRegion = CGSize.make(flMaxWidth, flMaxHeight);
	CGSize sizeText = UtilityManager.getTextSize(strText, sizeRegion, strFont, flFontSize);

	// Each pass multiplies the size by the allowed height over the measured height until the text
	// fits both limits; measured 90 against a 60 limit scales it by 2/3.
	while ((sizeText.width > flMaxWidth) || (sizeText.height > flMaxHeight)) {
		float flScale = flMaxHeight / sizeText.height;
		flFontSize *= flScale;
		sizeText = UtilityManager.getTextSize(strText, sizeRegion, strFont, flFontSize);
	}

	return CCLabel.makeLabel(strText, sizeRegion, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
}
//===============================================================================

//===============================================================================
public class EndToMissionScene extends PlacementScene
{
/**
 * A black layer matches the black fade, so the switch looks seamless while the mission scene is
 * being built.
 */
EndToMissionScene()
{
	CCColorLayer layColor = CCColorLayer.node(ccColor4B.ccc4(0, 0, 0, 255));
	addChild(layColor);
}



@Override
public void onEnterTransitionDidFinish() {
	// Deferred through the scheduler so the indicator is shown after this scene is fully on
	// screen.
	performSelector("endScene", null, 0.f);
}

public void endScene()
{
	// endScene2 is named as the callback to run while the activity indicator is shown.
	MainActivity.getMainActivity().showActivityIndicator(this, "endScene2");
}

public void endScene2()
{
	// Asks the runtime to collect garbage before the new scene's resources are loaded.
	System.gc(); /// free memory before the mission scene is built
	
	final int nSet = MainActivity.getSet();
	
	// The indicator is stopped only after the mission scene has been fully built.
	CCScene newScene = MissionScene.createMissionScene(nSet);
	///// Release the activity indicator
	MainActivity.getMainActivity().stopActivityIndicator();

	CCScene scene = CCFadeTransition.transition(0.25f, newScene, ccColor3B.ccc3(0, 0, 0));
	CCDirector.sharedDirector().replaceScene(scene);
}

}
//===============================================================================

}
//===============================================================================
