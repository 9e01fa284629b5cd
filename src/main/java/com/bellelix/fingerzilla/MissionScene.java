/*
 * Builds the mission-selection map for one mission set and handles its taps. constructMissionSet
 * clears the layers, builds the map from the set's dictionary, and calls createMission once per
 * mission in order. It then draws lines between missions, adds the stats, token and boost
 * controls, and restores the saved scroll offset. m_nMissionCount is shared state:
 * constructMissionSet resets it, each createMission call uses and increments it, and the
 * locked-mission handlers overwrite it with the mission chosen for purchase. Purchases run through
 * an alert panel to touchBuySelectedMission, then reloadMissionSet rebuilds the set in place,
 * while store visits pass through MissionToAddOnsScene, a black placeholder scene.
 */
package com.bellelix.fingerzilla;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.PlistParser;

public class MissionScene extends MapScene {
	
	/**
	 * Index of the mission being built or picked; createMission tags buttons with it, and
	 * touchBuySelectedMission reads it as the mission to buy.
	 */
	int m_nMissionCount;
	/**
	 * Title text color for this set, taken from the set's "text color" triple or white when
	 * absent.
	 */
	ccColor3B m_color;
	
	/**
	 * The set is built before the scene is returned, so callers get fully populated layers.
	 */
	static MissionScene createMissionScene (int nSet) {
		MissionScene sceneNew; 
		sceneNew = new MissionScene();
		
		sceneNew.constructMissionSet (nSet);
		return (sceneNew);
	}
	
	@Override
	public void back (Object idSender) {
		// Ignored while an alert panel is showing, so taps behind a notification do not change
		// scenes; the same guard is used by touchStats and touchTest.
		if (notificationsAreActive() == false) {
			ChapterScene newScene = ChapterScene.createChapterScene ();
			CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
			CCDirector.sharedDirector().replaceScene(scene);
		}
	}
	
	public void touchStats (Object idSender) {
		StatsScene newScene;
		
		if (notificationsAreActive() == false) {
			newScene = (StatsScene) StatsScene.createStatsScene();
			CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
			CCDirector.sharedDirector().replaceScene(scene);
		}
	}
	
	/**
	 * Preference key per set, e.g. set 2 gives "Set2|Offset"; the stored value is an "{x,y}"
	 * string later read back with CGPoint.fromString.
	 */
	static final String PREF_MISSION_SET_OFFSET = "Set%d|Offset";
	
	static final int TAG_CLEAR = 1000;
	static final int TAG_RESTORE = 2000;
	
   
    /**
     * Order matters: the game scene is created first, then Spawner loads and resets the mission
     * file before the map is loaded, all using the set and mission stored by touchTest.
     */
    public void loadFinished (Object none) {
    	String strMission;
    	
		MainActivity.createGameScene ();
		strMission =  DefsManager.getNameForSet (MainActivity.getSet(), MainActivity.getMission());
		Log.e ("FZ", "Loading mission file " + strMission);
		Spawner.loadMissionWithFile (strMission);
		Spawner.reset();
		GameScene newScene = MainActivity.getGameScene();
		newScene.loadMap (MainActivity.getSet(), MainActivity.getMission());
		
		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
    }

    public void loadArt (){
    	// Runs loadFinished after a 0.01-second delay instead of directly inside this callback.
    	performSelector ("loadFinished", null, 0.01f);
    }
	public void disableTouch (Object none) {
		layMain.setIsTouchEnabled (false);
	}
    public void touchTest (Object idSender) {
    	MainActivity mainAct;
    	
    	// Layer touch and the tapped button are both disabled so a second tap cannot start another
    	// load; the button tag is the mission index that createMission assigned.
    	if (notificationsAreActive() == false) {
    		performSelector ("disableTouch", null, 0.0f);
    		C2DButton buttonSource = (C2DButton) idSender;
    		buttonSource.enabled = false;
        	MainActivity.setMission(buttonSource.getTag());
        	MainActivity.setSet (m_nSetCount);
       		mainAct = MainActivity.getMainActivity();    		
        	mainAct.showActivityIndicator (this, "loadArt");
    	}
    	
    }
    
    public void touchLockedMission (Object idSender) {
    	int nSet, nMission;
    	int nCost;
    	
    	C2DButton buttonSource = (C2DButton) idSender;
    	// A null tagString marks a token-purchase mission (createMission clears it in the buy
    	// branch); a non-null value is an unlock key that sends the player to the add-ons "levels"
    	// page for that key.
    	if (buttonSource.tagString == null) {
			nSet = m_nSetCount;
			nMission = buttonSource.getTag();
			m_nMissionCount = nMission;
			
			nCost = MainActivity.getUnlockCostForSet (nSet, nMission);
			int nCash = MainActivity.getCurrency ("tokens");
			// Cash covers the cost when nRemaining is below 1, e.g. cost 50 with cash 50 gives 0
			// and shows the confirmation, while cash 40 gives 10 and offers the store.
			int nRemaining = nCost - nCash;
			
			if (nRemaining < 1) {
				String strMissionTitle = getTitleForMission (nSet, nMission);
				String strCost = String.format ("%d", nCost);
				String strMessage;
				
				strMessage = "You are about to unlock " + strMissionTitle + " for " + strCost + " Shiny Tokens.";
				// "Ok" triggers touchBuySelectedMission, which reads the m_nMissionCount stored
				// above rather than the button.
				createAlertPanel ("Buy New Level", strMessage, "Ok", "touchBuySelectedMission",this, "No, thanks!", null, null);
			} else {
				String strMessage = "Sorry.  You don't seem to have enough Shiny Tokens.";
				createAlertPanel ("Not Enough Tokens", strMessage, "Get Some", "openBuyPanel" ,this, "Nevermind", null, null);
			}
    	} else {
			CCScene newScene = new MissionToAddOnsScene (buttonSource.tagString, "levels");
    		
    		CCScene scene = CCFadeTransition.transition(0.25f, newScene, ccColor3B.ccc3(0, 0, 0));
    		CCDirector.sharedDirector().replaceScene(scene);	    		
    	}
		
    }
    
    public void touchBuyMission (Object idSender) {
    	C2DButton buttonSource = (C2DButton) idSender;

		// Only records which mission was chosen; the actual purchase happens in
		// touchBuySelectedMission.
		m_nMissionCount = buttonSource.getTag();
    }
    
    public void touchBuySelectedMission () {
    	int nSet, nMission;
    	int nCost;
    	int nCash;
    	
		nSet = m_nSetCount;
		nMission = m_nMissionCount;
		nCost = MainActivity.getUnlockCostForSet (nSet, nMission);
		
		nCash = MainActivity.getCurrency ("tokens");
		// Balance is checked again at confirmation; if tokens are short nothing is charged and no
		// indicator is shown.
		if (nCash >= nCost) {
			MainActivity.adjustCurrency ("tokens", -nCost);
    		MainActivity.setCountForSet(nSet, nMission, -1);

    		MainActivity mainAct = MainActivity.getMainActivity();    		
    		mainAct.showActivityIndicator (this, "reloadMissionSet");  
		} 
    }

    /**
     * Saves the current scroll offset, stops the indicator started by touchBuySelectedMission, and
     * rebuilds the current set in this scene so the bought mission shows its new state.
     */
    public void reloadMissionSet () {
    	int nSetCurrent = m_nSetCount;
    	CGPoint pMapPoint;
    	
    	// Remember the map scroll position so the rebuilt set opens at the same spot
    	String strSet = String.format (PREF_MISSION_SET_OFFSET, nSetCurrent); 
    	pMapPoint = layMain.getPosition();
    	
		// Locale.US keeps a '.' decimal separator so the string stays readable by
		// CGPoint.fromString, e.g. "{120.000000,-340.500000}".
		String strOffset = String.format (Locale.US, "{%f,%f}", pMapPoint.x, pMapPoint.y);
		UtilityManager.setContentStringForKey (strSet, strOffset);
		
    	Log.d ("FZ", "Unlock me now and regenerate scene!");
    	MainActivity mainAct = MainActivity.getMainActivity();
       	mainAct.stopActivityIndicator ();
       	constructMissionSet (nSetCurrent);
    }
	
	/**
	 * Layers are added at z 0, 1 and 2, so text and controls on layText draw above the sky and
	 * background layers.
	 */
	public MissionScene () {
		layBack = new C2DLayerCull ();
		this.addChild (layBack, 0);
		laySky = new C2DLayerCull ();
		this.addChild (laySky, 1);
		layText = new C2DLayerCull ();
		this.addChild (layText, 2);
		
		layText.setIsTouchEnabled(true);
		layMain.setIsTouchEnabled(true);
	}
	
	
	public @Override void onEnter () {
		 super.onEnter();
		 
		 MainActivity actMain;
		 
		 actMain = MainActivity.getMainActivity();
		 // Stops any activity indicator still showing when this scene enters.
		 actMain.stopActivityIndicator ();
	}
	
	public @Override void onEnterTransitionDidFinish () {
		int nCount;
		
		nCount = UtilityManager.getContentIntForKey ("FingerzillaRatingPrompt");
		// The prompt appears only while the stored value is 0; both noRating and gotoRating write
		// -1, so it is never shown again once answered.
		if (nCount == 0) {
			askForRating();
		}
	}
	
	void askForRating () {
		String strDetails = "Have you enjoyed Fingerzilla? Please rate us!";
		
		// "Quit Asking Me!" maps to noRating and "Rate Fingerzilla" to gotoRating.
		createAlertPanel ("Rate us!", strDetails, "Quit Asking Me!", "noRating", this, "Rate Fingerzilla", "gotoRating", this);	
	}
	
	public void noRating () {
		
		UtilityManager.setContentIntForKey ("FingerzillaRatingPrompt", -1);
	}
	
	public void gotoRating () {
		// The market: scheme opens the app's store listing through an ACTION_VIEW intent.
		String urlLink = "market://details?id=com.bellelix.fingerzilla";
		
		UtilityManager.setContentIntForKey ("FingerzillaRatingPrompt", -1);

		Intent urlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlLink));
		MainActivity.getMainActivity().startActivity(urlIntent);
	}
	
	 static CCLabel createOutlinedTextRegion (String strText, CGSize sizeRegion, float flFontSize, ccColor3B colText) {
		 return UtilityManager.createTextRegion (strText, sizeRegion, flFontSize);
	 }
	 
	 /**
	  * Builds the name used in the unlock prompt: the set's "prefix" entry or a 1-based "MISSION
	  * n:" label, then the mission title, e.g. mission 0 without a prefix gives "MISSION 1: " plus
	  * the title.
	  */
	 String getTitleForMission (int nSet, int nMission) {
		 String plistMission, strTitle;
		 String strSubTitleNew;
		 
			plistMission =  DefsManager.getNameForSet (nSet, nMission);
			strTitle = (String) DefsManager.getStartupEntryForSet(nSet, nMission, "prefix");
			if (strTitle == null) {
				strTitle = String.format ("MISSION %d:", nMission + 1);
			}
			strSubTitleNew = DefsManager.getMissionTitle (plistMission);
		 
	        return (strTitle + " " + strSubTitleNew);
	 }
	 
	 /**
	  * Places one mission at Position on layMain and tags it with m_nMissionCount, then increments
	  * that counter, so calls must follow mission order. eState selects the decoration, and
	  * flTextAdjust accumulates how far the title labels must be lifted to clear it.
	  */
	 C2DButton createMission (CGPoint Position, String strImage, String strBackground, ELevelState eState) {
		 	String strSubTitleNew;
		 	String strTitle;
		 	int nSet;
		 	String plistMission;
		 	int nUnlockLevel;
		 	int nUnlockCost;
			int nCurrentLevel;
		 	C2DButton butMission;

		 
		 	Log.e ("FZ", "Creating mission " + m_nMissionCount);
		 	ccColor3B colorText = m_color;
		 	
		 	if (strBackground != null) {
		 		createAndPlaceSprite (strBackground, Position, layMain);
		 	}
		 	// touchTest is the default tap handler; the locked branches below add
		 	// touchLockedMission as another target.
		 	butMission = createAndPlaceButton (strImage, Position, layMain, "touchTest");
		 	
		 	butMission.setTag (m_nMissionCount);
		  	nSet = m_nSetCount;
			plistMission =  DefsManager.getNameForSet (nSet, m_nMissionCount);
		 	strTitle =  (String) DefsManager.getStartupEntryForSet (nSet, m_nMissionCount, "prefix");
		 	if (strTitle == null) {
		 		strTitle = String.format ("MISSION %d:", m_nMissionCount + 1);
		 	}
		 	
		 	float flTextAdjust;
		 	float flFontSize;
	
		 	flTextAdjust = 0;
		 	
		 	flFontSize = 18;
	        // Three locked cases follow: player level too low (greyed, disabled), requirement of
	        // -1 (unlock-key missions), otherwise buying with tokens.
	        if (eState == ELevelState.ELS_LOCKED_SHOWN || eState == ELevelState.ELS_LOCKED_HIDDEN) {
	        	boolean fUnlockClickEnabled = false;
		        CCLabel labelUnlock;
	        	
	            nUnlockLevel = MainActivity.getPlayerLevelToUnlock (m_nMissionCount, m_nSetCount);
	            nUnlockCost = MainActivity.getUnlockCostForSet (m_nSetCount, m_nMissionCount);
				nCurrentLevel = MainActivity.getLevelCurrent ();
				int nReq = MainActivity.getPlayerLevelToUnlock (m_nMissionCount, m_nSetCount);
	        	
				C2DButton buttonUnlock;
				String strUnlock;

				if (nCurrentLevel < nReq) {
					butMission.setColor (ccColor3B.ccc3(128, 128, 128));
					butMission.setEnabled (false);
					
					// The displayed level is one higher than the stored requirement, e.g. a
					// requirement of 4 shows "Unlock at lvl 5".
					strUnlock = String.format ("Unlock at lvl %d", nUnlockLevel+1);

					fUnlockClickEnabled = false;
					buttonUnlock = createAndPlaceButton ("label_unlock.png", CGPoint.ccp (Position.x, Position.y + 35), layMain, "touchLockedMission");

				} else if (nUnlockLevel == -1) {
					String strUnLockKey = null;
					Object idUnlockKey = DefsManager.getStartupEntryForSet(m_nSetCount, m_nMissionCount, "unlock key");
					// "unlock key" may be a list or a single string; a list contributes its first
					// entry, but only a single-string key can make the mission tappable below.
					if (idUnlockKey instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						ArrayList<String> arrUnlockKeys = (ArrayList<String>) idUnlockKey;
						if (arrUnlockKeys.size() > 0) {
							strUnLockKey = arrUnlockKeys.get(0);
						}
					} else {
						strUnLockKey = (String) idUnlockKey;
					}
					
					strUnlock = "Locked";			
					if (strUnLockKey != null) {
						boolean fCannotTap = false;
						Object obCannotTap = MainActivity.getStartupEntryForSet (m_nSetCount, m_nMissionCount, "cannot tap to unlock");
						if (obCannotTap != null && obCannotTap instanceof Boolean) {
							fCannotTap = ((Boolean) obCannotTap);
						}
						// Tappable only when not flagged "cannot tap to unlock" and the key came
						// as a single string; tagString then carries the key so touchLockedMission
						// routes to the add-ons page.
						if (fCannotTap == false && ((idUnlockKey instanceof ArrayList) == false) ) {
							butMission.tagString = strUnLockKey;
							butMission.enabled = true;
							butMission.addTouchTarget ("touchLockedMission", this);
							strUnlock = "Tap to Unlock";
							fUnlockClickEnabled = true;
						} 
					} 
					buttonUnlock = createAndPlaceButton ("label_unlock.png", CGPoint.ccp (Position.x, Position.y + 35), layMain, "touchLockedMission");
				} else {
					// Buy branch: clearing tagString makes touchLockedMission take the
					// token-purchase path.
					strUnlock = String.format ("Buy for %d", nUnlockCost);

					butMission.setColor (ccColor3B.ccc3(128, 128, 128));
					butMission.addTouchTarget ("touchLockedMission", this);
					
					butMission.tagString = null;
					butMission.setEnabled (true);
					
					ccColor3B colorBubble = ccColor3B.ccc3 (80, 255, 80);
					buttonUnlock = createAndPlaceBubbleButton (0.25f, colorBubble, CGPoint.ccp (Position.x, Position.y + 35), layMain, "touchLockedMission");
					buttonUnlock.setHighlightsOnTouch (false);
					C2DSprite sprCoin = new C2DSprite ("coin.png", true);
					CGSize sizeButton = buttonUnlock.getContentSize();
					// The coin is sized to 1.33 times the bubble height and sits 15% of the height
					// from the left, centred vertically, e.g. a 60-tall bubble gives an 80-tall
					// coin at (9, 30).
					sprCoin.setPosition (sizeButton.height * 0.15f, sizeButton.height * 0.5f);
					sprCoin.setScale ((sizeButton.height * 1.33f)/sprCoin.getContentSize().height);
					buttonUnlock.addChild(sprCoin);
					fUnlockClickEnabled = true;
				}
				
				String strFont;
				
				strFont = UtilityManager.getDefaultFontCachedFast();
	
				// The unlock label sits at the unlock button's height (Position.y + 35) plus half
				// the font size and one point.
				labelUnlock = createText (strUnlock, PlacementScene.ELabelType.ELT_OUTLINE, CGPoint.ccp(Position.x + 6, Position.y + 35 + flFontSize/2 + 1), strFont, flFontSize, layMain);
				labelUnlock.setColor (ccColor3B.ccc3 (255, 255, 255));
				flTextAdjust += flFontSize;
				
				buttonUnlock.setTag (m_nMissionCount);
				// Both buttons start disabled and are enabled only for tappable or buy cases; the
				// unlock button copies tagString so either button routes the same way in
				// touchLockedMission.
				buttonUnlock.enabled = false;
				butMission.enabled = false;
				if (fUnlockClickEnabled == true) {
					buttonUnlock.tagString = butMission.tagString;
					buttonUnlock.enabled = true;
					butMission.enabled = true;
				}
				// The lift is font size plus the scaled unlock-button height, keeping the titles
				// above the unlock label.
				flTextAdjust += (buttonUnlock.getContentSize().height * buttonUnlock.getScale());
				buttonUnlock.setShrinkOnTouch(false);
	        } else if (eState == ELevelState.ELS_UNLOCKED) {
	        	// The "new" badge uses flTextAdjust while it is still 0 in this branch.
	        	createAndPlaceSprite ("label_new.png", CGPoint.ccp (Position.x - 30, Position.y + 40 + flTextAdjust), layMain);
	            
	        } else if (eState == ELevelState.ELS_COMPLETED_0) {
	        	int nStarYShift;
	        	String strPerformanceIcon;
	        	
	        	strPerformanceIcon = MainActivity.getPerformanceForSet (m_nSetCount, m_nMissionCount);
	        	if (strPerformanceIcon != null) {
	        		nStarYShift = 30;
	        		createAndPlaceSprite (strPerformanceIcon, CGPoint.ccp (Position.x, Position.y + nStarYShift), layMain);
		        	// With a performance icon the titles rise by 18 * 2.75 + 2 = 51.5 points to
		        	// clear it.
		        	flTextAdjust = (flFontSize * 2.75f) + 2;
	        	}
	        }
		 	strSubTitleNew =  DefsManager.getMissionTitle (plistMission);	
		 	
		    CCLabel labelLabel;

	 	    // An empty prefix omits the top line; otherwise it sits 27 + 1 points (1.5 font sizes
	 	    // plus one) above the subtitle.
	 	    if (strTitle.length() > 0) {
			    labelLabel = createText (strTitle, PlacementScene.ELabelType.ELT_OUTLINE, CGPoint.ccp(Position.x, Position.y + 30 + (flFontSize*1.5f) + 1 + flTextAdjust), layMain);
			    labelLabel.setColor (colorText);
	 	    }

		    labelLabel = createText (strSubTitleNew, PlacementScene.ELabelType.ELT_OUTLINE, CGPoint.ccp(Position.x, Position.y + 30 + flTextAdjust), layMain);
		    labelLabel.setColor (colorText);
		    
		    // Incremented after building so the next call gets the next mission index.
		    m_nMissionCount++;
		    return (butMission);
	}

	/**
	 * Can run on a live scene (reloadMissionSet), so every layer is cleared first; returns true in
	 * every case.
	 */
	boolean constructMissionSet (int nSet) {
		Dictionary dictSet;
		ArrayList<Dictionary> arrMissions;
		int nMissions, nCurrentLevel;
		int i, nReq;
		CGPoint pointMission, pointOld;
		CGPoint pointOffset;
		String strMusic;
		String strImage, strBackground;
		String strSet;
		boolean fShowLine;
		boolean fWiggle, fNoBackground;
      	
      	// Reset so the tags createMission assigns match the loop index i, since createMission runs
      	// once for each mission below.
      	m_nMissionCount = 0;
      	
    	layBack.removeAllChildren(true);
		layMain.removeAllChildren(true);
		layText.removeAllChildren(true);
		laySky.removeAllChildren(true);
		
		m_nSetCount = nSet;

		float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
		// Maps a 640-wide layout to the screen's short side, e.g. 320 gives 0.5.
		float flScaleX = MainActivity.SCREEN_MINOR/640f;
		
		// The doubled factor is applied to mission positions, line speed and the set's start
		// position.
		flScaleAdjust *= 2f;

		dictSet =  DefsManager.getDictionaryForSet (m_nSetCount);
		constructMap (dictSet);

		mMovableLayer.setScale (0.5f);
		mMovableLayer.setAnchorPoint (0, 0);
		
		ArrayList<Integer> arrColor = dictSet.getIntegerArray("text color");
		m_color = UtilityManager.getColor ("whitePure");
		// The custom color is used only when exactly three components are given.
		if (arrColor != null && arrColor.size() == 3) {
			m_color = ccColor3B.ccc3 (arrColor.get(0).intValue(), arrColor.get(1).intValue(), arrColor.get(2).intValue());
		}
		
		strMusic = dictSet.getString("music", null);
		if (strMusic != null) {
			SoundManager.musicPlay (strMusic + ".mp3");
		}
		arrMissions = dictSet.getDictionaryArray ("missions");

		nMissions = arrMissions.size();
		
		pointOld = CGPoint.ccp (0, 0);
		// The first connecting line starts at x 0, halfway up SCREEN_MINOR.
		pointOld.y = MainActivity.SCREEN_MINOR * 0.5f;
        fShowLine = true;
		for (i=0; i<nMissions; i++) {
            ELevelState eState;
                
            eState = ELevelState.ELS_COMPLETED_0;
            // Unlocked with no recorded completions becomes ELS_UNLOCKED, unlocked with some
            // becomes ELS_COMPLETED_0, and locked becomes ELS_LOCKED_SHOWN. Lines stop once a
            // locked mission needs a higher level or an unlock key (-1), and resume at the next
            // unlocked mission.
            if ( MainActivity.isMissionUnlocked (i, nSet) == true) {
            	int nCompletionCount = MainActivity.getCountForSet (nSet, i);
                
                if (nCompletionCount < 1) {
                	eState = ELevelState.ELS_UNLOCKED;
                }  
                
                fShowLine = true;
            } else {
                eState = ELevelState.ELS_LOCKED_SHOWN;
                nCurrentLevel = MainActivity.getLevelCurrent();
                nReq = MainActivity.getPlayerLevelToUnlock (i, nSet);
                if (nCurrentLevel < nReq || nReq == -1) {
                	fShowLine = false;
                }
            }
            if (eState != ELevelState.ELS_LOCKED_HIDDEN) {
            		Dictionary data =  arrMissions.get (i);
            		pointMission = getEntryPosition (data);
            		pointMission = CGPoint.ccpMult (pointMission, flScaleAdjust);
            		strImage = data.getString ("image",null);
            		if (strImage == null || strImage.length() < 1) {	
            			strImage = "mission_asteroid.png";
            		}
            		// "no background" defaults to true, so the glow is drawn only when explicitly
            		// false and no custom background is given.
            		fNoBackground = data.getBoolean ("no background", true);
            		strBackground = data.getString ("image background", null);
            		if (strBackground == null && fNoBackground == false) {
            			strBackground = "mission_asteroid_glow.png";
            		}
            		createMission (pointMission, strImage, strBackground, eState);
            		boolean fLine;
            		
            		fLine = data.getBoolean ("line to mission", false);
            		if (fLine == true && fShowLine == true) {
            			fWiggle = data.getBoolean("line wiggle", false);
            			C2DLayerLine layerLine;
            			layerLine = C2DLayerLine.createWithLineFromPoint(pointOld, pointMission, fWiggle);
            			// Line travel speed uses the same scale factor as the positions.
            			layerLine.m_flTravelSpeed = 0.53333336f * flScaleAdjust;
            			layMain.addChild(layerLine, MainActivity.ZPLANE_LINES);
            			layerLine.setLineColor(ccColor3B.ccc3(255, 255, 255));
            		}
            		// Updated even when no line is drawn, so the next line starts at this mission.
            		pointOld = pointMission; 
            	}
        	}
        
        C2DButton buttonStats;

        buttonStats = new C2DButton ("title_scores.png");
        buttonStats.setAnchorPoint (CGPoint.ccp(0.5f,0.5f));
        // Bottom-centre, about one twenty-fourth of SCREEN_MAJOR up.
        buttonStats.setPosition (CGPoint.ccp (MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * (0.04166f)));
        layText.addChild (buttonStats);
        buttonStats.addTouchTarget ("touchStats", this);
        buttonStats.setDefaultScale (flScaleX);
        
        C2DButton buttonCoin;

        buttonCoin = new C2DButton ("coin.png");
        buttonCoin.setAnchorPoint (1, 0);
        // Anchored bottom-right and placed past the right edge and below the bottom, so part of
        // the coin sits off-screen; its "Get Tokens" labels are rotated -45 degrees to fit.
        buttonCoin.setPosition (MainActivity.SCREEN_MINOR * 1.06f, MainActivity.SCREEN_MAJOR * -0.055f);
        layText.addChild (buttonCoin);
        buttonCoin.addTouchTarget ("openBuyPanel", this);
        buttonCoin.setDefaultScale (flScaleX);

		float flFontSize = 31;
        C2DText textCoin;
        CGSize sizeButton = buttonCoin.getContentSize();
        textCoin = new C2DText ("Get", "cooper", flFontSize);
        textCoin.setPosition(sizeButton.width * 0.3f, sizeButton.height * 0.72f);
        textCoin.setRotation (-45);
        buttonCoin.addChild(textCoin);
        
        textCoin = new C2DText ("Tokens", "cooper", flFontSize);
        textCoin.setPosition(sizeButton.width * 0.45f, sizeButton.height * 0.57f);
        textCoin.setRotation (-45);
        buttonCoin.addChild(textCoin);

        C2DSprite sprSmallCoin;
        C2DText textTokens;
        
        flFontSize = 36 * flScaleX;
        sprSmallCoin = new C2DSprite ("coin.png", true);
        sprSmallCoin.setAnchorPoint (0, 0);
        CGSize sizeCoin = sprSmallCoin.getContentSize();
        // The small coin is scaled to the font height, e.g. flScaleX 0.5 gives font 18 and a
        // 72-tall coin scale 0.25; its scaled width then offsets the token count to its right.
        float flCoinScale = flFontSize/sizeCoin.height;
        float flCoinWidth = sizeCoin.width * flCoinScale; 
        sprSmallCoin.setScale (flCoinScale);
        sprSmallCoin.setPosition(MainActivity.SCREEN_MINOR * 0.02f, MainActivity.SCREEN_MAJOR * 0.02f);
        layText.addChild(sprSmallCoin);

        int nTokens = MainActivity.getCurrency ("tokens");
        // "%,d" adds grouping separators, e.g. 12345 becomes "12,345".
        String strCash = String.format("%,d", nTokens);
        textTokens = new C2DText  (strCash, "cooper", flFontSize, MainActivity.SCREEN_MINOR * 0.33f);
        textTokens.setAnchorPoint (0,0);
        textTokens.setPosition(MainActivity.SCREEN_MINOR * 0.02f + flCoinWidth, MainActivity.SCREEN_MAJOR * 0.02f);
        layText.addChild(textTokens);
        
        displayBoostIcons ();
        
        // Restore the saved map position, otherwise fall back to the set's start position
        strSet = String.format (PREF_MISSION_SET_OFFSET, nSet);
        String str = null;
        if (strSet != null) {
        	str = UtilityManager.getContentStringForKey (strSet);
        }
		// A saved offset wins and is used unscaled, since it was stored from layMain's position;
		// an empty value falls back to the set's "start position", which is scaled like mission
		// positions.
		if (str != null && str.equals("") == false) {
			pointOffset = CGPoint.fromString(str);
		} else {
			pointOffset = CGPoint.ccp(0,0);

			String strSetStart;
			strSetStart = dictSet.getString ("start position", null);

			if (strSetStart != null) {
				pointOffset = CGPoint.fromString(strSetStart);
	        	pointOffset.x *= flScaleAdjust;
	        	pointOffset.y *= flScaleAdjust;
			}
			
		}
		setMapPosition (pointOffset.x, pointOffset.y);
		
		// Hint for the first set: checks MainActivity.getSet() rather than nSet, and shows only
		// when mission 1 is locked, its level requirement is met and tokens strictly exceed its
		// cost.
		if (MainActivity.getSet() == 0) {
			if (MainActivity.isMissionUnlocked(1, 0) == false) {
				if (MainActivity.getPlayerLevelToUnlock(1, 0) <=  MainActivity.getLevelCurrent()) {
					if (MainActivity.getCurrency("tokens") > MainActivity.getUnlockCostForSet(0,1)) {
				        createPopup("You have enough tokens to buy the next mission!", 225, CGPoint.ccp(MainActivity.SCREEN_MINOR * 0.1f, MainActivity.SCREEN_MAJOR * 0.08f), layText);						
					}
				}
			}
		}

		return (true);
	}
	
	public void touchBoostIcon (Object idObject) {
		C2DButton buttonSource = (C2DButton) idObject;
		
		// The bubble's tagString holds the add-on id, opening that add-on's page under the
		// people-enhancement filter.
		CCScene newScene = new MissionToAddOnsScene (buttonSource.tagString, "enhancements:people");
		
		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
	}

	public void touchGetBoosts (Object idObject) {
		CCScene newScene = new MissionToAddOnsScene (null, "enhancements:people");
		
		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
	}


	
	public void playBloop () {
		SoundManager.playSound("boost icon");
	}
	
	/**
	 * The sprite starts at scale 0 and fully transparent; after flDelay the sound plays, it grows
	 * to 1.2 times its scale in 0.2 s while fading in over 0.1 s, then eases back in 0.1 s, e.g.
	 * 0.6 to 0.72 to 0.6.
	 */
	void animateBubbleIn(C2DSprite sprImage, float flDelay) {
		CCFiniteTimeAction actionDelay;
		float flScale;
		
		flScale = sprImage.getScale();
		sprImage.setScale(0);
		sprImage.setOpacity(0);
		
		float flDurationIn = 0.2f;
		float flDurationOut = 0.1f;
		
		actionDelay = CCDelayTime.action (flDelay);
		
		CCFiniteTimeAction actionFirst;
		CCFiniteTimeAction actionSound;
		actionSound = CCCallFunc.action (this, "playBloop");
		CCFiniteTimeAction actionScaleTo1, actionScaleTo2;
		CCFiniteTimeAction actionFadeIn;
		
		actionScaleTo1 = CCScaleTo.action(flDurationIn, flScale * 1.2f);
		actionScaleTo1 = CCEaseIn.action(actionScaleTo1);
		actionFadeIn = CCFadeIn.action(flDurationIn/2f);
		actionFirst = CCSpawn.actions(actionScaleTo1, actionFadeIn);
		actionScaleTo2 = CCScaleTo.action(flDurationOut, flScale * 1f);
		actionScaleTo2 = CCEaseOut.action (actionScaleTo2);
		
		sprImage.runAction(CCSequence.actions(actionDelay, actionSound, actionFirst, actionScaleTo2));
	}
	
	 /**
	  * Adds one bubble per add-on in addons.plist that has a positive "consumable count",
	  * remaining uses and a "boost icon", then a bronze "Get Boosts" bubble. Appearance delays
	  * start at 0.75 s and grow by 0.33 s per bubble, so they pop in one after another.
	  */
	 void displayBoostIcons () {
		 float flX, flY;
		 float flScaleX;
		 int nBoostCount;
		 int nBoostCountRemaining;
		 float flDelay;
		 C2DButton buttonBubble;
		 ccColor3B colorGrey, colorBronze;
		 
		colorGrey = UtilityManager.getColor ("grey50");
		colorBronze = UtilityManager.getColor ("bronze");
		 
		flScaleX = MainActivity.SCREEN_MINOR/640f;
		
		String strAddons;
		
		flX = MainActivity.SCREEN_MINOR * 0.03f;
		flY = MainActivity.SCREEN_MAJOR * 0.94f;
		
		strAddons = "addons.plist";

		flDelay = 0.75f;
		
		for (Object obMember : PlistParser.parseArray(strAddons)) {
			HashMap<String,Object> hashMember;
			C2DSprite sprIcon;
			
			hashMember = (HashMap<String, Object>)obMember;
			Dictionary dictMember = new Dictionary (hashMember);
			
			nBoostCount = dictMember.getInt ("consumable count", 0);
			
			String strId;
			
			strId = dictMember.getString ("id",null);
			nBoostCountRemaining = UtilityManager.getLimitedKeyCount (strId);
			if (nBoostCount > 0 && nBoostCountRemaining > 0) {
				String strBoostIcon;
				
				strBoostIcon = dictMember.getString ("boost icon", null);
				if (strBoostIcon != null) {
					sprIcon = new C2DSprite (strBoostIcon, true);
					if (sprIcon != null) {
						C2DSprite sprCircle;
						
						buttonBubble = new C2DButton ("boost_bubble.png");
						buttonBubble.setPosition (flX, flY);
						buttonBubble.setAnchorPoint (0, 0.5f);
						layText.addChild(buttonBubble);
						buttonBubble.setDefaultScale (1.2f * flScaleX);
						buttonBubble.setDefaultColor (colorGrey);
						buttonBubble.setOpacity (192);
						buttonBubble.addTouchTarget ("touchBoostIcon", this);
						buttonBubble.tagString = strId;
						
						CGSize sizeButton = buttonBubble.getContentSize();
						sprIcon.setPosition(sizeButton.width * 0.5f,sizeButton.height * 0.5f);
						sprIcon.setAnchorPoint(0.5f, 0.5f);
						buttonBubble.addChild(sprIcon);
						// Two or more digits use the larger circle; the count is capped at 999 to
						// fit.
						if (nBoostCountRemaining < 10) {
							sprCircle = new C2DSprite ("tabbar_circle.png", true);
						} else {
							sprCircle = new C2DSprite ("tabbar_circle_big.png", true);
						}
						sprCircle.setPosition(sizeButton.width * 0.95f,sizeButton.height * 0.95f);
						buttonBubble.addChild(sprCircle);
						
						C2DText text;
						
						int nDisplay = nBoostCountRemaining;
						if (nDisplay > 999) {
							nDisplay = 999;
						}
						CGSize sizeCircle = sprCircle.getContentSize();
						
						String strNumber = String.format ("%d", nDisplay);
						text = new C2DText (strNumber, "cooper", 21f);
						text.setPosition (sizeCircle.width * 0.5f, sizeCircle.height * 0.5f);
						sprCircle.addChild(text);
 
						// Stack bubbles downwards, starting a new column when the bottom is reached
						flY -= (sizeButton.height * buttonBubble.getScale())  * 1.1f;
						// Below 15% of SCREEN_MAJOR a new column starts 1.1 scaled widths to the
						// right, back at 94% height.
						if (flY < MainActivity.SCREEN_MAJOR * 0.15f) {
							flX += (sizeButton.width * buttonBubble.getScale()) * 1.1f;
							flY = MainActivity.SCREEN_MAJOR * 0.94f;
							
						}
						animateBubbleIn (buttonBubble, flDelay);
						
						flDelay += 0.33f;
					}
				}
			} 

		}
		
		
		// Placed at the position after the last boost bubble, continuing the same column.
		buttonBubble = new C2DButton ("boost_bubble.png");
		buttonBubble.setPosition (flX, flY);
		buttonBubble.setAnchorPoint (0, 0.5f);
		layText.addChild(buttonBubble);
		buttonBubble.setDefaultScale (1.2f * flScaleX);
		buttonBubble.setDefaultColor (colorBronze);
		buttonBubble.addTouchTarget ("touchGetBoosts", this);

		CGSize sizeButton = buttonBubble.getContentSize();
		C2DText text;
		
		text = new C2DText ("Get Boosts", "cooper", 18f, 100f);
		text.setPosition (sizeButton.width * 0.55f, sizeButton.height * 0.5f);
		buttonBubble.addChild(text);
		animateBubbleIn (buttonBubble, flDelay);
	}
	
	/**
	 * Each call advances the shared game-texture task by one step and reschedules itself every 0.5
	 * s until the task is done or this scene is no longer running.
	 */
	public void preLoadTextures (Object arg) {
		if (isRunning() == true) {
			MultiPartTask task;
			
	    	task = MainActivity.getMainActivity().taskLoadGameTextures;
	    	if (task.isDone() == false) {
	    		task.processNext(); 
	    		if (task.isDone() == false) {
	    			performSelector("preLoadTextures", null, 0.50f);
	    		}
	    	}
		}
	 }

	 /**
	  * Black full-screen placeholder: once its fade-in finishes it shows the activity indicator
	  * with endScene2 as the callback name, and endScene2 builds the add-ons scene from the stored
	  * page and filter, stops the indicator and fades over.
	  */
	 public class MissionToAddOnsScene extends PlacementScene {
		  String m_strPage, m_strFilter;
		  MissionToAddOnsScene (String strPage, String strFilter) {
			  m_strPage = strPage;
			  m_strFilter = strFilter;
				CCColorLayer 	layColor;	
				layColor = CCColorLayer.node(ccColor4B.ccc4(0, 0, 0, 255));
				addChild(layColor);
		  }
		  
			public @Override void onEnterTransitionDidFinish () {
				performSelector ("endScene", null, 0);
			}
			
			public void endScene () {
		        MainActivity mainAct;

		        mainAct = MainActivity.getMainActivity();
		        mainAct.showActivityIndicator(this, "endScene2");
			}
			
			public void endScene2 () {
	    		CCScene newScene;
	    		
	    		newScene = (CCScene) AddOnsScene.createAddOnsScene(m_strPage, m_strFilter, null);
	    		MainActivity.getMainActivity().stopActivityIndicator();
	    		CCScene scene = CCFadeTransition.transition(0.25f, newScene, ccColor3B.ccc3(0, 0, 0));
	    		CCDirector.sharedDirector().replaceScene(scene);	
	    				
			}		  
	 }
	 
	 /**
	  * Used by the "Get Some" alert button and the coin button; opens the "enhancements" filter
	  * with the "openBuyPanel" page.
	  */
	 public void openBuyPanel (Object none) {
		 CCScene newScene = new MissionToAddOnsScene ("openBuyPanel", "enhancements");
		 CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		 CCDirector.sharedDirector().replaceScene(scene);	
	 }
	 
	 @Override
	 public void cleanup () {
		 String strSet = String.format (PREF_MISSION_SET_OFFSET, m_nSetCount);
		 CGPoint pMapPoint = layMain.getPosition();
		             
	    String strOffset = String.format (Locale.US, "{%f,%f}", pMapPoint.x, pMapPoint.y);
	    UtilityManager.setContentStringForKey(strSet, strOffset);
	    super.cleanup();
	 }
}
