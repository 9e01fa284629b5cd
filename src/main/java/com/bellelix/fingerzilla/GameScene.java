/*
 * Runs one mission's in-game screen on top of a map scene: it builds the HUD (score, previous
 * best, a countdown inside the clock-shaped pause button, a panic meter, combo icons and an
 * optional ability tab bar) and routes map touches. mapTouch fires the selected tab-bar ability
 * through useSpecial; otherwise it crushes a touched person or hits a touched building.
 * addTabbarCount, touchTabbar and useSpecial share m_nCountTabbar and m_nCurrentTabbarSelected,
 * where -1 means no ability is selected. touchMenu toggles the director's pause and the pause
 * panel. Leaving goes through quitGame or endGame, which swap in a black intermediate scene that
 * then loads the next screen.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

/**
 * Fields such as layText, layMain, mMovableLayer, m_layNotify and position_ are not declared here,
 * so they come from the superclass chain. The constructor builds the HUD, and initTabbar must run
 * before any ability can be used.
 */
public class GameScene extends MapScene {

	/**
	 * Each of these text nodes is removed and rebuilt on every update, not edited in place, so a
	 * null value only means nothing has been drawn yet.
	 */
	C2DText m_textScore;
	C2DText m_textVersus;
	C2DText m_textCountdown;
	
	/**
	 * The four zone sprites switch between their _0 and _1 frames in updatePanic, and the needle
	 * slides across them.
	 */
	C2DSprite m_sprPanicLow;
	C2DSprite m_sprPanicYikes;
	C2DSprite m_sprPanicHelp;
	C2DSprite m_sprPanicRun;
	C2DSprite m_sprPanicNeedle;
	
	/**
	 * Doubles as the pause toggle and as the parent of m_textCountdown, so the countdown moves and
	 * colours with the button.
	 */
	C2DButton m_buttonMenu;
	
	/**
	 * All three layers are added at z 20, like layText, so their draw order among themselves
	 * follows the order they are added in the constructor.
	 */
	C2DLayerCull layForeground;
	C2DLayerCull layEffects;
	C2DLayerCull layStreakers;
	
	C2DSprite m_sprTabbar;
	/**
	 * These three fields are indexed by TABBAR_BUTTON ordinal. Counts are capped at 10, and one
	 * use costs 3. The selection is -1 when nothing is chosen.
	 */
	C2DButton[] m_buttonTabbar;
	int[] m_nCountTabbar;
	int m_nCurrentTabbarSelected;
	
	/**
	 * Combo icons, indexed by their slot from left to right. setComboImage fills the slots and
	 * setComboState reads them.
	 */
	ArrayList<C2DSprite> m_arrBigit;
	int m_nComboSize;
	
	/**
	 * m_nOldScore holds the saved best for this set and mission. Once m_fHasPassedOldScore is
	 * true, the new-best bonus can no longer fire.
	 */
	int m_nOldScore;
	boolean m_fHasPassedOldScore;
	
	// Constants
	static final int VERSUS_TEXT_SIZE = 28;
	/**
	 * This size is also used for the countdown text and as the vertical gap above the versus line.
	 */
	static final int SCORE_TEXT_SIZE = 35;
	
	/**
	 * PANIC_WIDTH is how far the needle travels from the low sprite's x at full panic, before
	 * device scaling.
	 */
	static final float PANIC_WIDTH = 292.f;
	/**
	 * Design-space x offsets of the four zone sprites' left edges, relative to the centred holder
	 * node.
	 */
	static final float PANIC_LEFT_1 = -135.f-13.f;
	static final float PANIC_LEFT_2 = -67.f-7.f;
	static final float PANIC_LEFT_3 = -1.f;
	static final float PANIC_LEFT_4 = 67.f+6.f;
	
	// Graphics
	static float flShoutX = 0.f;
	
	/**
	 * Images are listed in TABBAR_BUTTON order, so initTabbar can pair sgstrTabbar[i] with button
	 * i.
	 */
	String[] sgstrTabbar = {
			"tabbar_fire_breath.png",
			"tabbar_gobble.png",
			"tabbar_power_smash.png",
			"tabbar_roar.png"
	};
	
	// Enums
	enum TABBAR_BUTTON {
		TABBAR_FIRE_BREATH,
		TABBAR_GOBBLE,
		TABBAR_POWER_SMASH,
		TABBAR_ROAR,
		/**
		 * A sentinel entry: its ordinal gives the number of real buttons.
		 */
		NUM_TABBAR_BUTTONS,
	}
	/**
	 * Evaluates to 4. All tab-bar arrays and loops are sized by it.
	 */
	static final int NUM_TABBAR_BUTTONS = TABBAR_BUTTON.NUM_TABBAR_BUTTONS.ordinal();
	
	/**
	 * Setup order: start ads, finish any pending texture load, start game updates, then build
	 * layers and HUD. The tab bar is not built here; initTabbar does that separately.
	 */
	public GameScene()
	{
		// Start ads as early as possible
		MainActivity actMain = MainActivity.getMainActivity();
		actMain.startAds(MainActivity.eAdPlacement.EAD_BOTTOM);
		
		// Safety: Load textures if they weren't already loaded
		if (actMain.taskLoadGameTextures != null)
			actMain.taskLoadGameTextures.processUntilDone();		
		
		// Game updates start before any HUD node exists, so update code should allow for HUD
		// fields that are still null during construction.
		GameLogic.startUpdates(); // Start updating the game now
		
		float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
		// Scale factor for a 640-wide design. For example, a 480-pixel minor side gives 0.75.
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		// Create a foreground layer for notifications and other graphics
		layText = new C2DLayerCull(); // Create a layer object
		// layText carries the score, the menu button, the panic meter, the tab bar and shouts.
		addChild(layText, 20);
		layText.setIsTouchEnabled(true); // Let the layer act on events
		
		layForeground = new C2DLayerCull(); // Create a layer object
		addChild(layForeground, 20);
		layForeground.setIsTouchEnabled(true); // Let the layer act on events
		
		layEffects = new C2DLayerCull(); // Create a layer object
		addChild(layEffects, 20);
		
		layStreakers = new C2DLayerCull(); // Create a layer object
		addChild(layStreakers, 20);
		
		// Create pause button
		C2DFont.getFontByName("cooper");		
		// The clock frame must already be in the shared frame cache. The font lookup above also
		// loads "cooper" ahead of the text created later.
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame("cooper_clock.png");
		C2DSprite sprClock = new C2DSprite(frame);
		CGSize sizeClock = sprClock.getContentSize();
		// Scales the clock to 35 design pixels tall. A 70-pixel clock with flScaleX 0.75 gets a
		// scale of 0.375.
		sprClock.setScale(35.f*flScaleX / sizeClock.height);
		m_buttonMenu = new C2DButton(sprClock);
		m_buttonMenu.setAnchorPoint(CGPoint.ccp(0.f, 1.f));
		// Anchored at its top-left corner, 3 pixels in from the left and 2 down from the top of
		// the screen.
		m_buttonMenu.setPosition(3.f, MainActivity.SCREEN_MAJOR - 2.f);
		m_buttonMenu.setShrinkOnTouch(false);
		m_buttonMenu.setColorChildren(true); // Make menu colors match in color with parent
		layText.addChild(m_buttonMenu);
		
		// Touch targets are given by method name. touchMenu must stay public under that exact
		// name.
		m_buttonMenu.addTouchTarget("touchMenu", this);
		
		// Create blank node to attach panic meter stuff to (for easy scaling)
		CCNode nodeHolder = CCNode.node();
		// Every panic element is a child of this node, so one setScale below resizes the whole
		// meter around the top centre.
		nodeHolder.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
		nodeHolder.setPosition(MainActivity.SCREEN_MINOR/2.f,
				MainActivity.SCREEN_MAJOR-1.f);
		layText.addChild(nodeHolder);
		
		// Create Panic Meter
		float flRatioX = MainActivity.SCREEN_MAJOR / MainActivity.SCREEN_MINOR;
		// Shifts the meter so scaled offsets stay centred. With flScaleAdjust 1.2, PANIC_LEFT_1
		// -148 and a ratio of 800/480, the result is (-177.6+148)*1.667/2 ≈ -24.7, which puts the
		// low sprite near -202.3.
		float flAddedX = (PANIC_LEFT_1*flScaleAdjust  - PANIC_LEFT_1)*flRatioX/2.f;
		
		m_sprPanicLow = new C2DSprite("panic_low_0.png", true);
		nodeHolder.addChild(m_sprPanicLow);
		m_sprPanicLow.setAnchorPoint(CGPoint.ccp(0.f, 1.f));
		// All zone sprites are top-anchored 5 units below the holder, with x from the scaled left
		// offset plus the shared shift.
		m_sprPanicLow.setPosition(PANIC_LEFT_1 *flScaleAdjust + flAddedX, -5.f);
		
		m_sprPanicYikes = new C2DSprite("panic_yikes_0.png", true);
		nodeHolder.addChild(m_sprPanicYikes);
		m_sprPanicYikes.setAnchorPoint(CGPoint.ccp(0.f, 1.f));
		m_sprPanicYikes.setPosition(PANIC_LEFT_2 *flScaleAdjust + flAddedX, -5.f);
		
		m_sprPanicHelp = new C2DSprite("panic_help_0.png", true);
		nodeHolder.addChild(m_sprPanicHelp);
		m_sprPanicHelp.setAnchorPoint(CGPoint.ccp(0.f, 1.f));
		m_sprPanicHelp.setPosition(PANIC_LEFT_3 *flScaleAdjust + flAddedX, -5.f);
		
		m_sprPanicRun = new C2DSprite("panic_run_0.png", true);
		nodeHolder.addChild(m_sprPanicRun);
		m_sprPanicRun.setAnchorPoint(CGPoint.ccp(0.f, 1.f));
		m_sprPanicRun.setPosition(PANIC_LEFT_4 *flScaleAdjust + flAddedX, -5.f);
		
		m_sprPanicNeedle = new C2DSprite("panic_needle.png", true);
		nodeHolder.addChild(m_sprPanicNeedle);
		m_sprPanicNeedle.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
		// The needle starts at the low sprite's x, which is the zero-panic point used by
		// updatePanic.
		m_sprPanicNeedle.setPosition(PANIC_LEFT_1*flScaleAdjust + flAddedX, -2.f);
		
		// Scale holder to fit screen width
		nodeHolder.setScale(MainActivity.SCREEN_MINOR/640.f);
		
		// 5 is only the starting capacity. setComboImage can add more slots.
		m_arrBigit = new ArrayList<C2DSprite>(5);
		
		// Allocated even when the mutation pack is off. The buttons then stay null, and
		// addTabbarCount returns early before touching them.
		m_buttonTabbar = new C2DButton[NUM_TABBAR_BUTTONS];
		m_nCountTabbar = new int[NUM_TABBAR_BUTTONS];
		
	    // Initialize scores
		setScoreText(0);
		// Zero seconds draws "0:00" and attaches it to m_buttonMenu, which must already exist at
		// this point.
		setCountdownText(0);
		
		// setScoreText(0) above ran with the defaults 0 and false. Since 0 > 0 fails, no bonus
		// fired.
		m_nOldScore = 0;
		m_fHasPassedOldScore = false;
		
		// Preloads the effect used by Power Smash so the first smash does not have to load it.
		preCacheParticles("particle_explosion_1.plist");
	}
	
	/**
	 * Builds the strip and four buttons only when the mutation pack is on. m_sprTabbar is assigned
	 * only here, and mapTouch checks it to decide whether abilities exist.
	 */
	void initTabbar()
	{
		if (!GameLogic.shouldUseMutationPack())
			 return;
		
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		m_sprTabbar = new C2DSprite("tabbar_texture.png", true);
		m_sprTabbar.setAllowAliasing(true);
		m_sprTabbar.setPosition(MainActivity.SCREEN_MINOR*.5f,
					50.f*flScaleX);
		// Width is stretched by SCREEN_MINOR+1 and height by flScaleX, so the strip spans the
		// whole screen width.
		m_sprTabbar.setScaleX(MainActivity.SCREEN_MINOR + 1.f);
		m_sprTabbar.setScaleY(flScaleX);
		layText.addChild(m_sprTabbar);
		
		// Spread buttons out
		float flSpacing = MainActivity.SCREEN_MINOR/NUM_TABBAR_BUTTONS;
		// For example, with a minor side of 480 and flScaleX 0.75, the spacing is 120 and the
		// buttons sit at x = 48, 168, 288 and 408.
		for (int i=0; i < NUM_TABBAR_BUTTONS; i++)
		{
			m_buttonTabbar[i] = new C2DButton(sgstrTabbar[i]);
			m_buttonTabbar[i].setPosition(i*flSpacing+64.f*flScaleX,
												50.f*flScaleX);
			
			// Add touch targets
			m_buttonTabbar[i].addTouchTarget("touchTabbar", this);
			// The tag holds the index, which touchTabbar reads back to find the button's counters.
			m_buttonTabbar[i].setTag(i);
			
			layText.addChild(m_buttonTabbar[i]);
			m_buttonTabbar[i].setDefaultScale(flScaleX); // Scale graphics down
			m_nCountTabbar[i] = 0;
			m_buttonTabbar[i].setShrinkOnTouch(false);
			// Draws the starting state. A count of 0 leaves the button grey and disabled.
			addTabbarCount(0, i);
		}
		
		// Set after the loop. Until this line the field holds its default 0, which does not affect
		// the buttons drawn above because their counts are below 3.
		m_nCurrentTabbarSelected = -1;
	}
	
	/**
	 * Undoes the selected look (shrunk, grey) on the current button but leaves the index as it is.
	 * Callers clear or replace it themselves.
	 */
	void restoreTabbar()
	{
		if (m_nCurrentTabbarSelected != -1)
		{
			m_buttonTabbar[m_nCurrentTabbarSelected].animateGrow();
			m_buttonTabbar[m_nCurrentTabbarSelected].setColor(ccColor3B.ccc3(255,255,255));
		}
	}
	
	/**
	 * Tapping the selected button deselects it. Tapping another button selects it only if it has
	 * at least 3 counts, enough for one use. Otherwise the stored index is left unchanged.
	 */
	public void touchTabbar(Object idButton)
	{
		C2DButton button = (C2DButton) idButton;
		int nIndex = button.getTag();
		
		restoreTabbar();
		
		if (m_nCurrentTabbarSelected == nIndex)
			m_nCurrentTabbarSelected = -1;
		else if (m_nCountTabbar[nIndex] >= 3)
		{
			m_nCurrentTabbarSelected = nIndex;
			button.animateShrink();
			button.setColor(ccColor3B.ccc3(128,128,128));
		}
	}
	
	/**
	 * Returns -1 for none, otherwise a TABBAR_BUTTON ordinal.
	 */
	int getCurrentTabbar()
	{
		// Return selected ability
		return m_nCurrentTabbarSelected;
	}
	
	/**
	 * nCount may be negative: useSpecial passes -3 to spend one use. The result is capped at 10
	 * but has no lower bound. The button's badge is rebuilt after every change.
	 */
	void addTabbarCount(int nCount, int nIndex)
	{
		if (!GameLogic.shouldUseMutationPack())
			return;
		
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		m_nCountTabbar[nIndex] += nCount;
		// The cap means at most 3 stored uses. For example, 8 + 4 = 12 is cut to 10.
		m_nCountTabbar[nIndex] = Math.min(10, m_nCountTabbar[nIndex]);
		
		// Remove old image
		m_buttonTabbar[nIndex].removeAllChildren(true);
		
		int nMax = m_nCountTabbar[nIndex];
		// A count of 3 or more means at least one use is available. The selected button keeps its
		// grey selected tint instead of turning white.
		if (nMax >= 3)
		{
			// Color tab in
			if (m_nCurrentTabbarSelected != nIndex)
				m_buttonTabbar[nIndex].setColor(ccColor3B.ccc3(255,255, 255));
			
			m_buttonTabbar[nIndex].enabled = true;
			
			C2DSprite sprCircle = new C2DSprite("tabbar_circle.png", true);
			// This position is in the button's local coordinates, and the text below is placed in
			// the circle's coordinates.
			sprCircle.setPosition(108.f, 82.f);
			m_buttonTabbar[nIndex].addChild(sprCircle);
			
			// The badge shows whole uses. For example, a count of 7 displays 2.
			int nDisplay = nMax/3;
			String strNumber = String.format("%d", nDisplay);
			C2DText text = new C2DText(strNumber, "cooper", 21.f*flScaleX);
			text.setPosition(16.f,16.f);
			sprCircle.addChild(text);
		}
		else
		{
			// Below 3 the button is dark and disabled, so it cannot be used even though some
			// counts are kept.
			m_buttonTabbar[nIndex].setColor(ccColor3B.ccc3(64,64,64));
			m_buttonTabbar[nIndex].enabled = false;
		}
		
		// If we are removing the time stopper, make sure to check
		// to see if we need to reset the content flag
		if (nIndex == NUM_TABBAR_BUTTONS-1 &&
			nCount < 0)
		{
			// Index 3 is TABBAR_ROAR here. Any negative change lowers the stored subvalue by
			// exactly 1, whatever nCount is, and the content status is switched off once the
			// returned value falls below 1.
			int nRemaining = UtilityManager.adjustContentSubvalueForKey("Fingerzilla_TimeStop", "count", -1); 
			if (nRemaining < 1)
				UtilityManager.setContentStatusForKey(
						"Fingerzilla_TimeStop",
						false);
		}
		
	}
	
	/**
	 * Warms the library's particle cache by file name, so a later particleWithFile for the same
	 * file can reuse it.
	 */
	void preCacheParticles(String strSystem)
	{
		CCQuadParticleSystem.preCacheParticles(strSystem);
	}
	
	/**
	 * posLocation is in scene coordinates. For example, a touch at (200,300) with layMain at
	 * (-50,20) places the system at (250,280) on layMain. Load failures and null results simply
	 * return without an effect.
	 */
	void createParticleSystem(String strSystem, CGPoint posLocation)
	{
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		CCQuadParticleSystem particleDamage;
		
		try
		{
			particleDamage = CCQuadParticleSystem.particleWithFile(strSystem);
			if (particleDamage == null)
				return;
		}
		catch (Exception e)
		{
			Log.e("FZ", "Couldn't create particle system.");
			return;
		}
		
		// The system removes itself from layMain when it finishes, so nothing here keeps a
		// reference to it.
		particleDamage.setAutoRemoveOnFinish(true); // Automatically free particle system
		
		// z -1 draws the effect beneath layMain's other children.
		layMain.addChild(particleDamage, -1);
		particleDamage.setScale(flScaleX);
		CGPoint posOnLayer = CGPoint.ccpSub(posLocation, layMain.getPosition());
		particleDamage.setPosition(posOnLayer);
	}
	
	/**
	 * The range is in design units and is scaled by the device adjustment. For example, 140 with
	 * an adjustment of 1.2 gives 168. Every person returned is crushed.
	 */
	void gobbleAtPosition(CGPoint posTouch, float flRange)
	{
		float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
		flRange *= flScaleAdjust;
		
		// Gobble people in range
		ArrayList<Person> aVictims = mMovableLayer.getPersonAt(posTouch, flRange);
		for (Person personSquish : aVictims)
		{
			personSquish.crush();
		}
		
		Log.d("FZ", String.format(
				"Gobble at (%.0f, %.0f): Found %d victims in range of %.0f.",
				posTouch.x, posTouch.y, aVictims.size(), flRange)); 
	}
	
	/**
	 * Each ability needs a touched building except Gobble. If no branch applies, nothing is spent
	 * and the selection stays in place, so the next map touch tries again.
	 */
	void useSpecial(CGPoint posTouch)
	{
		Building buildTouch = mMovableLayer.getBuildingTouchedV2(posTouch);
		boolean fDidSpecial = false;
		// Layer-relative point, used only for the Roar ground lookup. The other branches pass
		// screen points.
		CGPoint moveLayerTouch = CGPoint.ccpSub(posTouch,
				mMovableLayer.getPosition());
		
		if (m_nCurrentTabbarSelected == TABBAR_BUTTON.TABBAR_POWER_SMASH.ordinal() &&
			buildTouch != null)
		{
			// POWER SMASH: Smash building 10 times
			for (int i=0; i<10; i++)
				buildTouch.touch();
			// Ten touch() calls count as ten hits on one building.
			fDidSpecial = true;
			
			createParticleSystem("particle_explosion_1.plist", posTouch);
		}
		else if (m_nCurrentTabbarSelected == TABBAR_BUTTON.TABBAR_FIRE_BREATH.ordinal() &&
				 buildTouch != null)
		{
			// FIRE BREATH: Hit all adjacent buildings
			MapCoord coordTouch = buildTouch.getMapCoord();
			// Collects the surrounding ground tiles of the hit building, and each tile holding a
			// building gets a single touch().
			ArrayList<MapCoord> aCoords  = mMovableLayer.getAdjacentGroundTiles(coordTouch, true, true);
			for(MapCoord coord : aCoords)
			{
				Building buildHit = mMovableLayer.getBuildingByCoord(coord);
				if (buildHit != null)
				{
					buildHit.touch();
				}
			}
			
			// Show flame effect one tile height lower
			posTouch.y -= Tile.getBaseHeight();
			// The y shift above changed posTouch in place, so the caller's point object is moved
			// by one tile height too.
			createParticleSystem("particle_flame.plist", posTouch);
			fDidSpecial = true;
		}
		else if (m_nCurrentTabbarSelected == TABBAR_BUTTON.TABBAR_GOBBLE.ordinal())
		{
			// GOBBLE: Gobble up anyone nearby
			float flRange = 140.f;
			gobbleAtPosition(posTouch, flRange);
			fDidSpecial = true;
		}
		else if (m_nCurrentTabbarSelected == TABBAR_BUTTON.TABBAR_ROAR.ordinal() &&
				buildTouch != null)
		{
			// ROAR: Scare victims out of the touched building
			
			// Don't allow roar in water
			Tile tileHere = mMovableLayer.getGround(moveLayerTouch);
			// On water tiles Roar does nothing and its count is not spent.
			if (!tileHere.testFlag(Tile.TILE_FLAGS.TF_WATER)) {
			
				SoundManager.playSound("monster");
		
				// Scare (2-10) victims in area
				int nVictims = (int)(2.0 + Math.random()*9.0);
				// Math.random() is in [0,1), so 2.0 + r*9.0 truncates to a whole number from 2 to
				// 10 inclusive.
				for (int i=0; i<nVictims; i++)
				{
					buildTouch.spawnVictim();
				}
		
				fDidSpecial = true;
				
				// Show roar effect
				createParticleSystem("particle_roar.plist", posTouch);
			}
		}
		
		// A successful ability costs 3 counts and clears the selection. restoreTabbar runs first,
		// while the index still names the used button.
		if (fDidSpecial)
		{
			restoreTabbar();
			addTabbarCount(-3, m_nCurrentTabbarSelected);
			m_nCurrentTabbarSelected = -1;
		}
	}

	/**
	 * After the enter transition: shows ads unless the LP unlock is owned, shows the level intro
	 * on the first play of this set and mission, and loads the previous best for the new-best
	 * check.
	 */
	public void onEnterTransitionDidFinish()
	{
		super.onEnterTransitionDidFinish();
		
		if (!MainActivity.isDefUnlocked("Fingerzilla_LP"))
		{
			// Show ad
			MainActivity actMain = MainActivity.getMainActivity();
			actMain.startAds(MainActivity.eAdPlacement.EAD_BOTTOM);
			actMain.showAd(true);
		}
		
		// Check to see if we are a first-timer
		int nSet = MainActivity.getSet();
		int nMission = MainActivity.getMission();
		int nCount = MainActivity.getCountForSet(nSet,  nMission);
		// A play count below 1 for this set and mission marks a first attempt.
		if (nCount < 1)
		{
			// First timer -- display intro message
			Dictionary dictSetup = GameLogic.getSetupForCurrentLevel();
			String strIntro = dictSetup.getString("message intro", null);
			if ((strIntro != null) && (strIntro.length() > 0))
			{
				String strTitle = dictSetup.getString("title", null);
				// The panel's close target is touchMenu, and the game is paused right after by a
				// zero-delay callPause. With the director paused, touchMenu takes its resume
				// branch.
				createInfoPanel(strTitle, strIntro, "touchMenu", this);
				
				// Pause game
				performSelector("callPause", this, 0.f);
			}
		}
		
		// Get old score to compare against
		m_nOldScore = MainActivity.getScoreForSet(nSet, nMission);
		// Bests of 10 or less are treated as already passed, so neither the versus line nor the
		// new-best bonus appears.
		if (m_nOldScore > 10)
		{
			m_fHasPassedOldScore = false;
			
			// Create best score text
			setVersusText("Previous Best", m_nOldScore, ccColor3B.ccc3(10, 255, 10));
		}
		else
			m_fHasPassedOldScore = true; // We can't beat a terrible score
	}
	
	/**
	 * Must stay public under this name because performSelector calls it by name. The argument is
	 * ignored.
	 */
	public void callPause(Object none)
	{
		pause();
	}
	
	/**
	 * Places the map from the top-right corner. For example, with a minor side of 480, tiles 64×32
	 * and a 10×10 map: x = 480-32-10*32 = 128 and y = 32+10*8 = 112.
	 */
	public void onEnter()
	{
		super.onEnter();
		
		// Get tile dimensions
		float flTileWidth = Tile.getBaseWidth();
		float flTileHeight = Tile.getBaseHeight();
		
		// Get map size
		MapCoord coordGrid = mMovableLayer.getMapSize();
		
		// Center us
		CGPoint posStart = CGPoint.make(MainActivity.SCREEN_MINOR-flTileWidth/2.f,
										flTileHeight); // Top right corner
		posStart.x -= coordGrid.column * flTileWidth/2.f;
		posStart.y += coordGrid.row * flTileHeight/4.f;
		
		setMapPosition(posStart.x, posStart.y);
	}
	
	/**
	 * Pausing the shared director stops the whole scene, and mapTouch checks the same flag to
	 * ignore touches.
	 */
	void pause()
	{
		CCDirector.sharedDirector().pause();
	}
	
	/**
	 * Resume also switches the OpenFeint game feed off.
	 */
	void resume()
	{
		CCDirector.sharedDirector().resume();
		
		// Shutoff openfeint growl
		OFManager.setGameFeed(false);
	}
	
	/**
	 * Resumes first if paused, because a paused director would not run the fade transition's
	 * actions. Boosts are decremented and the game ends as not completed before the scene is
	 * released and replaced.
	 */
	public void quitGame(Object none)
	{
		CCDirector director = CCDirector.sharedDirector();
		if (director.getIsPaused())
			resume();
		
		GameLogic.decrementAllBoosts();
		GameLogic.endGame(false, null); // Return to mission select
		// The game scene is released before the mission scene is built, and ads stop only after
		// the transition is queued.
		MainActivity.releaseGameScene();
		CCScene newScene = new GameToMissionScene();
		MainActivity.getMainActivity().stopActivityIndicator();
		
		CCScene scene = CCFadeTransition.transition(0.25f, newScene,
				ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
		
		MainActivity actMain = MainActivity.getMainActivity();
		actMain.stopAds();		
	}
	
	/**
	 * Unlike quitGame, this clears the particle cache, ends the game as completed and leaves ads
	 * running. The end scene object is built before GameLogic.endGame is called.
	 */
	void endGame()
	{
		Log.e("FZ", "Ending Game");
		
		CCDirector director = CCDirector.sharedDirector();
		if (director.getIsPaused())
			resume();
		
		CCParticleSystem.clearCache();
		
		GameLogic.decrementAllBoosts();
		CCScene newScene = new GameToEndScene();
		GameLogic.endGame(true, null);
		MainActivity.releaseGameScene();
		
		CCScene scene = CCFadeTransition.transition(0.5f, newScene);
		CCDirector.sharedDirector().replaceScene(scene);		
	}
	
	/**
	 * Black placeholder scene. When its fade-in ends, it schedules endScene, which spins to
	 * EndGameScene over 1.5 seconds.
	 */
	public class GameToEndScene extends CCScene 
	{
		GameToEndScene()
		{
			CCColorLayer layColor = CCColorLayer.node(ccColor4B.ccc4(0, 0, 0, 255));
			this.addChild(layColor);
		}
		
		public void onEnterTransitionDidFinish()
		{
			performSelector("endScene", null, 0.f);
		}
		
		public void endScene()
		{
			CCScene newScene = new EndGameScene();			
			CCScene scene = CCTransitionSpin.transition(1.5f, newScene);
			CCDirector.sharedDirector().replaceScene(scene);
		}
		
	}

	/**
	 * Black placeholder like GameToEndScene, but it shows the activity indicator while the mission
	 * screen for the current set is built in endScene2, then fades to it.
	 */
	public class GameToMissionScene extends PlacementScene 
	{
		GameToMissionScene()
		{
			CCColorLayer layColor = CCColorLayer.node(ccColor4B.ccc4(0, 0, 0, 255));
			this.addChild(layColor);
		}
		
		public void onEnterTransitionDidFinish()
		{
			performSelector("endScene", null, 0.f);
		}
		
		public void endScene()
		{
			// endScene2 is given by name as the indicator's callback, so it must stay public under
			// that name.
			MainActivity.getMainActivity().showActivityIndicator(this, "endScene2");
		}
		
		public void endScene2()
		{
			int nSet = MainActivity.getSet();
			CCScene newScene = MissionScene.createMissionScene(nSet);			
			// The indicator is stopped after createMissionScene returns, so it stays visible
			// during the build.
			MainActivity.getMainActivity().stopActivityIndicator();
			
			CCScene scene = CCFadeTransition.transition(0.25f, newScene,
					ccColor3B.ccc3(0, 0, 0));
			CCDirector.sharedDirector().replaceScene(scene);
		}
		
	}
	
	/**
	 * flShoutX is static and shared by all instances. Successive shouts alternate between two x
	 * targets: with a minor side of 480 the first is 120+240 = 360, and the next is (360+240)%480
	 * = 120.
	 */
	void shout(String strImage)
	{
		if (flShoutX == 0.f)
			flShoutX = MainActivity.SCREEN_MINOR/4.f;
		
		flShoutX += MainActivity.SCREEN_MINOR*0.5f;
		flShoutX = flShoutX % MainActivity.SCREEN_MINOR;
		
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(strImage);
		C2DSprite sprShout = new C2DSprite (frame);
		sprShout.setPosition(MainActivity.SCREEN_MINOR*.5f, MainActivity.SCREEN_MAJOR*0.5f);
		sprShout.screamDiagonally(3.f*MainActivity.SCREEN_MAJOR/4.f, flShoutX);
		layText.addChild(sprShout);
	}
	
	/**
	 * Rebuilds the top-right score label. The first time the score exceeds m_nOldScore, it grants
	 * a one-time 500 bonus and removes the previous-best line.
	 */
	void setScoreText(int nScore)
	{
		if (m_textScore != null)
		{
			layText.removeChild(m_textScore, true);
		}
		
		String strValue = MainActivity.getScoreString(nScore);
		
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		m_textScore = new C2DText(strValue, "cooper", SCORE_TEXT_SIZE*flScaleX);
		m_textScore.setAnchorPoint(CGPoint.ccp(1.f, 1.f));
		m_textScore.setPosition(MainActivity.SCREEN_MINOR-5.f*flScaleX,
								MainActivity.SCREEN_MAJOR-2.f*flScaleX);
		
		layText.addChild(m_textScore);
		
		// Check to see if we have beaten our old score
		if (!m_fHasPassedOldScore &&
			nScore > m_nOldScore)
		{
			// The flag is set before addScore, so any later setScoreText call sees it and cannot
			// award the bonus again.
			m_fHasPassedOldScore = true;
			int nReward = 500;
			TimedEventManager.addBubbleMessage(String.format("New Best Score! $%,d bonus!", nReward),
											   "bubbleGained", true);
			// The bonus goes through GameLogic, so it shows up in the score on a later update
			// rather than in the label just drawn.
			GameLogic.addScore(nReward);
			
			// Remove prev best text
			setVersusText(null, 0);
		}
	}
	
	/**
	 * Default versus colour is a light red. The previous-best line passes green instead.
	 */
	void setVersusText(String strPlayer, int nScore) {
		ccColor3B color = ccColor3B.ccc3(255,100,100);
		setVersusText(strPlayer, nScore, color);
	}
	
	/**
	 * A null player only removes the existing line. Any other value replaces it with "player:
	 * score" below the score label.
	 */
	void setVersusText(String strPlayer, int nScore, ccColor3B color)
	{
		if (m_textVersus != null)
		{
			layText.removeChild(m_textVersus, true);
		}
		
		if (strPlayer == null)
			return;
		
		String strValue = MainActivity.getScoreString(nScore);
		String strVersus = strPlayer + ": " + strValue;
		
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		m_textVersus = new C2DText(strVersus, "cooper", VERSUS_TEXT_SIZE*flScaleX);
		m_textVersus.setAnchorPoint(CGPoint.ccp(1.f, 1.f));
		// Sits 42 design pixels below the score's top. With flScaleX 0.75 the score's top is at
		// MAJOR-1.5 and this line's top is at MAJOR-33.
		m_textVersus.setPosition(MainActivity.SCREEN_MINOR-5.f*flScaleX,
								MainActivity.SCREEN_MAJOR-2.f*flScaleX-(SCORE_TEXT_SIZE+7.f)*flScaleX);
		m_textVersus.setColor(color);
		layText.addChild(m_textVersus);
	}
	
	/**
	 * Formats minutes:seconds with two-digit seconds. For example, 125 gives "2:05". The text sits
	 * inside m_buttonMenu, which then takes the size of the combined bounds.
	 */
	void setCountdownText(int nSeconds)
	{
		if (m_textCountdown != null)
		{
			m_buttonMenu.removeChild(m_textCountdown, true);
		}
		
		int nMinutes = nSeconds/60;
		nSeconds = nSeconds % 60;
		
		String strValue = String.format("%d:%02d", nMinutes, nSeconds);
		
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		m_textCountdown = new C2DText(strValue, "cooper", SCORE_TEXT_SIZE*flScaleX);
		m_textCountdown.setAnchorPoint(CGPoint.ccp(0.f, 0.f));
		m_textCountdown.setPosition(SCORE_TEXT_SIZE*flScaleX, 0.f);
		m_textCountdown.setColorChildren(true);
		m_textCountdown.setColor(m_buttonMenu.getColor());
		m_buttonMenu.addChild(m_textCountdown);
		// Growing the button's content size lets touches on the countdown text trigger the menu as
		// well.
		m_buttonMenu.setContentSize(m_buttonMenu.recursiveBoundingBox().size);
	}
	
	void displayFloatingScore(int nScore, CGPoint ptPosition)
	{
		ccColor3B color = ccColor3B.ccc3(255,255,255);
		displayFloatingScore(nScore, ptPosition, color);
	}
	
	/**
	 * Zero or negative amounts show nothing.
	 */
	void displayFloatingScore(int nScore, CGPoint ptPosition, ccColor3B color)
	{
		// Guard against non-payed-out-scores
		if (nScore < 1)
			return;
		
		String strCash = "$" + nScore;
		
		// Offset position to account from center-based drawing of image
		CGPoint point = CGPoint.make(ptPosition.x, ptPosition.y);
		// Moves the label 15 units right, then adds the movable layer's position so the point is
		// converted from map coordinates.
		point.x += 15.f;
		// Add position of layer to put absolute coordinates into relative coordinates
		point = CGPoint.ccpAdd(point, mMovableLayer.getPosition());
		
		// The 36 size is passed unscaled, unlike the other HUD text, which is multiplied by
		// flScaleX.
		C2DCash cash = new C2DCash(strCash, "cooper", point, 36.f);
		cash.setColorChildren(true);
		cash.setColor(color);
		
		// layForeground is cleared by touchMenu on resume, so floating scores still shown at that
		// moment are removed too.
		layForeground.addChild(cash, 10000); // Display over everything
	}
	
	
	/**
	 * Call this before setComboImage, since the icon x positions are centred using this size.
	 */
	void setComboSize(int nComboSize)
	{
		m_nComboSize = nComboSize;
	}
	
	/**
	 * nBigit must be no larger than the list size. A larger value makes ArrayList.add throw. For
	 * example, with a size of 3, a width of 40 and a minor side of 480, the start is 240-40 = 200,
	 * giving slots at 200, 240 and 280.
	 */
	void setComboImage(String strIcon, int nBigit)
	{
		// Erase old if it exists
		boolean fReplace = m_arrBigit.size() > nBigit;
		if (fReplace)
		{
			C2DSprite sprBigit = m_arrBigit.get(nBigit); 
			if (sprBigit != null)
				layText.removeChild(sprBigit, true);
		}
		
		// Create new sprite
		C2DSprite sprBigit = new C2DSprite(strIcon, true);
		if (fReplace)
			m_arrBigit.set(nBigit, sprBigit);
		else
			m_arrBigit.add(nBigit, sprBigit);
		
		// Position sprite in middle
		CGSize sizeBigit = sprBigit.getContentSize();
		float flX = MainActivity.SCREEN_MINOR*0.5f - (sizeBigit.width * (m_nComboSize-1)/2);
		flX += sizeBigit.width * nBigit;
		sprBigit.setPosition(flX,
							 MainActivity.SCREEN_MAJOR*0.88f);
		
		layText.addChild(sprBigit);
	}
	
	void setComboState(boolean fComplete, int nBigit)
	{
		// The slot must already have been created by setComboImage, or get throws.
		C2DSprite sprBigit = m_arrBigit.get(nBigit);
		
		// A finished slot is fully opaque. Unfinished slots are drawn at about half opacity.
		if (fComplete)
		{
			// Set alpha to high
			sprBigit.setOpacity(255);
		} else {
			// Set alpha to low
			sprBigit.setOpacity(128);
		}
	}

	/**
	 * Builds the pause panel in layForeground from top, middle and bottom slices plus a title,
	 * then adds three buttons that call touchMenu, touchOpenFeint and quitGame. touchMenu removes
	 * all of it on resume.
	 */
	void createPausePanel()
	{
		float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		// Create info panel
		// Add top of panel
		ccColor3B colorBlue = UtilityManager.getColor("panelBlue");
		
		C2DSprite sprPanel = new C2DSprite("text_bubble_top.png", true);
		sprPanel.setAnchorPoint(0.5f, 0.f);
		sprPanel.setPosition(MainActivity.SCREEN_MINOR*0.5f,
							 MainActivity.SCREEN_MAJOR*(0.5f+0.1875f));
		sprPanel.setScale(0.66f*flScaleX);
		sprPanel.setColor(colorBlue);
		layForeground.addChild(sprPanel);
		
		// Add middle of panel
		C2DSprite sprPanel1 = new C2DSprite("text_bubble_middle.png", true);
		sprPanel1.setAnchorPoint(0.5f, 0.5f);
		sprPanel1.setPosition(MainActivity.SCREEN_MINOR*0.5f,
							MainActivity.SCREEN_MAJOR * 0.53125f);
		sprPanel1.setAllowAliasing(true);
		sprPanel1.setScaleX(0.66f*flScaleX);
		sprPanel1.setColor(colorBlue);
		float flYLines = MainActivity.SCREEN_MAJOR * 0.31666666f / 2.f;
		sprPanel1.setScaleY(flYLines);
		layForeground.addChild(sprPanel1);
		
		// Add bottom of panel
		C2DSprite sprPanel2 = new C2DSprite("text_bubble_bottom.png", true);
		sprPanel2.setAnchorPoint(0.5f, 1.0f);
		sprPanel2.setPosition(MainActivity.SCREEN_MINOR*0.5f,
							MainActivity.SCREEN_MAJOR * 0.375f);
		sprPanel2.setColor(colorBlue);
		sprPanel2.setScale(0.66f*flScaleX);
		layForeground.addChild(sprPanel2);
		
		C2DText textTitle = new C2DText("GAME PAUSED", "cooper", 24.f*flScaleX);
		textTitle.setAnchorPoint(0.5f, 0.5f);
		textTitle.setPosition(MainActivity.SCREEN_MINOR/2.f,
				(0.5f+0.1875f)*MainActivity.SCREEN_MAJOR);
		layForeground.addChild(textTitle);
		
		// Add resume game
		CGPoint ptIconOffset = CGPoint.ccp(40, 40);
		// The buttons' left edge comes from the bottom slice's bounds, 32 scaled units inside it.
		CGRect rectPanel = sprPanel2.getBoundingBox();
		float flLeft = rectPanel.origin.x + 32*flScaleX;
		
		// Strings for creating individual labels
		CGRect rectFont = CGRect.make(100, 40, 200, 24);
		
		//
		// Resume button
		C2DSprite sprFrame = new C2DSprite("text_bubble-80.png", true);
		// Each button is a frame sprite with an icon at (40,40) and a label placed in rectFont.
		C2DSprite sprIcon = new C2DSprite("icon_finger.png", true);
		sprIcon.setPosition(ptIconOffset);
		sprFrame.addChild(sprIcon);
		C2DButton button = new C2DButton(sprFrame);
		C2DText textButton = new C2DText("Continue",
				"cooper",
				rectFont);
		textButton.setAnchorPoint(0.f, 0.5f);
		button.addChild(textButton);
		// The content size is taken from the recursive bounds so the label area is also touchable.
		button.setContentSize(button.recursiveBoundingBox().size);
		
		// Set up touch handler
		button.addTouchTarget("touchMenu", this);

		button.setAnchorPoint(0.f, 0.5f);
		button.setPosition(flLeft, .604f*MainActivity.SCREEN_MAJOR);
		
		layForeground.addChild(button);
		// The default scale is set after adding the button, and it sizes the whole button, label
		// included.
		button.setDefaultScale(flScaleX);
		
		//
		// OpenFeint Leaderboards button
		sprFrame = new C2DSprite("text_bubble-80.png", true);
		sprIcon = new C2DSprite("icon_of.png", true);
		sprIcon.setPosition(ptIconOffset);
		sprFrame.addChild(sprIcon);
		button = new C2DButton(sprFrame);
		textButton = new C2DText("OpenFeint",
				"cooper",
				rectFont);
		textButton.setAnchorPoint(0.f, 0.5f);
		button.addChild(textButton);
		button.setContentSize(button.recursiveBoundingBox().size);
		
		// Set up touch handler
		button.addTouchTarget("touchOpenFeint", this);

		
		button.setAnchorPoint(0.f, 0.5f);
		button.setPosition(flLeft, MainActivity.SCREEN_MAJOR*0.5f);
		
		layForeground.addChild(button);
		button.setDefaultScale(flScaleX);
		
		//
		// End Game
		sprFrame = new C2DSprite("text_bubble-80.png", true);
		sprIcon = new C2DSprite("icon_exit.png", true);
		sprIcon.setPosition(ptIconOffset);
		sprFrame.addChild(sprIcon);
		button = new C2DButton(sprFrame);
		textButton = new C2DText("End Mission",
				"cooper",
				rectFont);
		textButton.setAnchorPoint(0.f, 0.5f);
		button.addChild(textButton);
		button.setContentSize(button.recursiveBoundingBox().size);
		
		// Set up touch handler
		button.addTouchTarget("quitGame", this);
		
		button.setAnchorPoint(0.f, 0.5f);
		button.setPosition(flLeft, .3958f*MainActivity.SCREEN_MAJOR);
		
		layForeground.addChild(button);
		button.setDefaultScale(flScaleX);
		
	}

	
	/**
	 * The back action ends the mission in the same way as the End Mission button.
	 */
	public void back(Object idSource) {
		quitGame(idSource);
	}

	public void menu(Object idSource) {
		touchMenu(idSource);
	}
	
	/**
	 * Clears gameplay notifications, then toggles: when running, it shows the panel and pauses;
	 * when paused, it removes everything in layForeground and resumes.
	 */
	public void touchMenu(Object idSource) {
		m_layNotify.removeAllChildren(true); // Remove notifications from gameplay
		
		// Get paused status
		CCDirector director = CCDirector.sharedDirector();
		boolean fPaused = director.getIsPaused();
		
		if (!fPaused)
		{
			// Create menu and pause game
			createPausePanel();
			
			// Pause game
			pause();
		}
		else
		{
			// Unpause -- destroy menu
			layForeground.removeAllChildren(true);
			resume();
		}
	}
	
	/**
	 * Order of checks: paused first (ignore), then the selected ability, then a person, then a
	 * building, and finally a second person lookup with the other flag.
	 */
	public void mapTouch(CGPoint location)
	{
		// Ignore touches if pause menu is open
		if (CCDirector.sharedDirector().getIsPaused())
			return;
		
		// m_sprTabbar is set only by initTabbar, so without the mutation pack this branch never
		// runs.
		if (m_sprTabbar != null && m_nCurrentTabbarSelected != -1)
		{
			// Do ability
			useSpecial(location);
		}
		else
		{
			Person personTouch = mMovableLayer.getPersonTouched(location, true);
			if (personTouch != null)
			{
				// Squish person at touch
				personTouch.crush();
			}
			else
			{
				// Make building explode and make money
				boolean fCanDestroyBuildings = GameLogic.m_fCanDestroyBuildings;
				
				// Building hits happen only when GameLogic allows destruction. Otherwise the touch
				// falls through to the second person lookup.
				Building buildingTouched = mMovableLayer.getBuildingTouchedV2(location);
				if (buildingTouched != null && fCanDestroyBuildings)
				{
					// Next stage of the building
					int nStageNew = buildingTouched.getStage() - 1;
					// The explosion effect appears only when getStage() is at least 1. At stage 0
					// there is no effect, and touch() runs in both cases.
					if (nStageNew < 0)
					{
						nStageNew = buildingTouched.getStageCount() - 1;
					}
					else
					{
						// Make bomb drop on this building
						CGPoint posExplosion = CGPoint.ccpSub(location, position_);
						// Subtracting the scene's position gives scene-local coordinates. A null
						// effect is skipped.
						C2DSpriteEffect fxExplosion = C2DSpriteEffect.getFreeEffect("explosion", posExplosion);
						if (fxExplosion != null)
							addChild(fxExplosion, 10000); // Place above everything
					}
					buildingTouched.touch();
				} else {
					// Try to get person for free
					personTouch = mMovableLayer.getPersonTouched(location, false);
					// This lookup passes false instead of the first lookup's true, giving the
					// touch a second chance to hit someone.
					if (personTouch != null)
					{
						personTouch.crush();
					}
				}
			}
		}
	}
	
	// Updates panic meter
	// flPanic := 0.0 = cool
	// flPanic := 1.0 = max panic
	// flPanic requires 0.0 <= flPanic <= 1.0
	void updatePanic(float flPanic)
	{
		// For example, with the low sprite at x -202.3, an adjustment of 1.2 and a panic of 0.5,
		// the needle moves to -202.3+175.2 = -27.1. Its y is set to 0 here.
		float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
		float flXStart = m_sprPanicLow.getPosition().x;
		float flXPos = flXStart + PANIC_WIDTH*flScaleAdjust*flPanic; 
		m_sprPanicNeedle.setPosition(flXPos, 0.f);
		
		// Update graphic frames
		CCSpriteFrameCache cache = CCSpriteFrameCache.sharedSpriteFrameCache();
		// All zones reset to frame _0, then each threshold lights its zone cumulatively. For
		// example, a panic of 0.6 lights low, yikes and help but not run.
		CCSpriteFrame frame = cache.spriteFrameByName("panic_low_0.png");
		m_sprPanicLow.setDisplayFrame(frame);
		
		frame = cache.spriteFrameByName("panic_yikes_0.png");
		m_sprPanicYikes.setDisplayFrame(frame);
		
		frame = cache.spriteFrameByName("panic_help_0.png");
		m_sprPanicHelp.setDisplayFrame(frame);
		
		frame = cache.spriteFrameByName("panic_run_0.png");
		m_sprPanicRun.setDisplayFrame(frame);
		
		if (flPanic > 0.8f)
		{
			frame = cache.spriteFrameByName("panic_run_1.png");
			m_sprPanicRun.setDisplayFrame(frame);
		}
		if (flPanic > 0.55f)
		{
			frame = cache.spriteFrameByName("panic_help_1.png");
			m_sprPanicHelp.setDisplayFrame(frame);
		}
		if (flPanic > 0.3f)
		{
			frame = cache.spriteFrameByName("panic_yikes_1.png");
			m_sprPanicYikes.setDisplayFrame(frame);
		}
		if (flPanic > 0.05f)
		{
			frame = cache.spriteFrameByName("panic_low_1.png");
			m_sprPanicLow.setDisplayFrame(frame);
		}
		
	}
	
	/**
	 * Opens the leaderboard view without touching the pause state.
	 */
	public void touchOpenFeint(Object idButton)
	{
		// Launch openfeint view
		OFManager.launchLeaderboards();
	}
	
	
	void updateDistributedScoresAndShowLocal(boolean fShowLocal)
	{
	}
	
	void loadDistributedScores(ArrayList<Integer> arrScores)
	{
	}
	
	
	/**
	 * Calls die() on each particle system directly under layMain before the normal cleanup.
	 */
	@Override
	public void cleanup(){
		List<CCNode> children = layMain.getChildren();
		
		if (children != null)
		{
			for (CCNode nodeChild : layMain.getChildren())
			{
				if (nodeChild instanceof CCQuadParticleSystem)
				{
					CCQuadParticleSystem particleSystem = (CCQuadParticleSystem)nodeChild;
					particleSystem.die();
				}
			}
		}

        super.cleanup();
	}

}
