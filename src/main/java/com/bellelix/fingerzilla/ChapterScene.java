/*
 * Builds the chapter-selection map. constructChapter loads the master map plist, reads every set
 * plist through DefsManager, and places a button for each unlocked chapter, optionally chaining
 * them with animated lines. Each chapter's music name is stored in m_aMusic at the chapter's
 * index, so a button's tag can index it directly. A chapter tap stores the set globally, starts
 * its music and passes loadScene by name to the activity indicator; loadScene then builds the
 * mission scene and fades to it. cleanup saves the main layer's scroll position, and the next
 * construction restores it.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.PlistParser;

public class ChapterScene extends MapScene
{
	static final float CHAPTER_SCENE_SCALE = 1.5f;
	
	static final int TAG_CLEAR = 1000;
	static final int TAG_RESTORE = 2000;
    /**
     * Preference key under which cleanup stores the main layer position as a "{x,y}" string and
     * constructChapter reads it back.
     */
    static final String PREF_CHAPTERS_OFFSET = "Chapters|Offset";    
	
	/**
	 * Label color for every chapter title, taken from the master set's "text color" triple or else
	 * "whitePure".
	 */
	ccColor3B m_color;
	/**
	 * Music base name per set, indexed by set number. It is filled for locked sets too, so entry i
	 * always lines up with button tag i.
	 */
	ArrayList<String> m_aMusic;	
	
	/**
	 * Use this rather than the bare constructor: the constructor only creates layers, and
	 * constructChapter fills in the map, buttons and lines.
	 */
	static ChapterScene createChapterScene()
	{
		ChapterScene sceneNew = new ChapterScene();
		sceneNew.constructChapter();
		
		return sceneNew;
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		
		MainActivity actMain = MainActivity.getMainActivity();
		actMain.stopActivityIndicator();
	}
	
	// return to the title screen
	@Override
	public void back(Object idSender)
	{
		// Taps are ignored while a notification is showing, so the scene is not left with a
		// notification up.
		if (notificationsAreActive())
			return;

		MainActivity.getMainActivity().startTapjoyBanner();

		MainMenuScene mmScene = new MainMenuScene();
		CCScene scene = CCFadeTransition.transition(0.5f, mmScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
	}

	// chapter button pressed.
	public void touchTest(Object idSender)
	{
		if (notificationsAreActive())
			return;

		MainActivity actMain = MainActivity.getMainActivity();
        // The tag is the set index written by createChapter; it becomes the global current set
        // that loadScene reads back.
        C2DButton buttonSource = (C2DButton) idSender;
        int nSet = buttonSource.getTag();
		MainActivity.setSet(nSet);

		// m_aMusic has an entry for every set, so any tag placed by constructChapter is in range;
		// ".mp3" is appended here.
		String strMusic = m_aMusic.get(nSet);
		if (strMusic != null)
			SoundManager.musicPlay(strMusic + ".mp3");

		// The mission scene is not built in the touch handler; loadScene is passed by name along
		// with this scene.
		actMain.showActivityIndicator(this, "loadScene");
	}
	
	// loads the mission scene for the chosen chapter
	public void loadScene()
	{
		// Reads the set stored by touchTest, since loadScene is invoked by name with no arguments.
		int nSet = MainActivity.getSet();

		CCScene newScene = MissionScene.createMissionScene(nSet);
		
		MainActivity actMain = MainActivity.getMainActivity();
		actMain.stopActivityIndicator();
		
		// The indicator is stopped only after the mission scene exists, so it stays up for the
		// whole build.
		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
	}
	
	// stats button pressed.
	public void touchStats(Object idSender)
	{
		if (notificationsAreActive())
			return;

		StatsScene newScene = (StatsScene) StatsScene.createStatsScene();
		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
	}
	
	// create a single chapter button.
	C2DButton createChapter(CGPoint Position, String strImage, String strBackground, ELevelState eState)
	{		
		// Every title label uses the scene-wide color, whatever the state.
		ccColor3B colorText = m_color;	// set to default text color.
		
		if (strBackground != null)
			createAndPlaceSprite(strBackground, Position, layMain);
		
		C2DButton button = createAndPlaceButton(strImage, Position, layMain, "touchTest");
		// The constructChapter loop sets m_nSetCount to the current index just before this call,
		// so the tag equals the set index.
		button.setTag(m_nSetCount);

		CGSize sizeButton = button.getContentSize();
		// Images under 25 units wide get a 40x40 hit area so they remain tappable.
		if (sizeButton.width < 25.0f)
			button.setHitTestOverrideSize(CGSize.make(40.0f, 40.0f));

		// Loads this set's plist again by index to read its title.
		Dictionary dictSet = DefsManager.getDictionaryForSet(m_nSetCount);
		float flTextAdjust = 0.0f;

		// constructChapter always passes ELS_COMPLETED_0, so from there neither branch runs and
		// the title sits at y+30. For locked states the button is drawn at 128 of 255 grey and the
		// title moves up 10 so it clears the "[Locked]" label.
		if (eState == ELevelState.ELS_LOCKED_SHOWN || eState == ELevelState.ELS_LOCKED_HIDDEN)
		{
		    button.setColor(ccColor3B.ccc3(128, 128, 128));
		    button.addTouchTarget(null, this);

		    flTextAdjust = 10.0f;
		    createText ("[Locked]", PlacementScene.ELabelType.ELT_OUTLINE, CGPoint.ccp(Position.x, Position.y + 30.0f), layMain);
		}
		else if (eState == ELevelState.ELS_UNLOCKED)
		{
			// create the 'new' label
			createAndPlaceSprite("label_new.png", CGPoint.ccp(Position.x - 30.0f, Position.y + 40.0f), layMain);
			
			// set up an animation for it
			CCFiniteTimeAction actionOn = CCScaleTo.action(0.5f, 1.5f);
		    // The button, not the "new" sprite, pulses between scale 1.5 and 1.125 every half
		    // second, forever.
		    CCFiniteTimeAction actionOff = CCScaleTo.action(0.5f, 1.125f);
		    
		    CCIntervalAction actionBlink = CCSequence.actions(actionOn, actionOff);
		    
		    CCRepeatForever actionRepeat = CCRepeatForever.action(actionBlink);
		    button.runAction(actionRepeat);
		}
	    
	    // A set without a title gets an empty label.
	    String strSubTitleNew = dictSet.getString("title", "");
	    CCLabel labelSubTitle = createText (strSubTitleNew, PlacementScene.ELabelType.ELT_OUTLINE, CGPoint.ccp(Position.x, Position.y + 30.0f + flTextAdjust), layMain);
	    labelSubTitle.setColor(colorText);

		return button;
	}	
	
	// constructor; create layers.
	public ChapterScene()
	{
        // Layer z order is back 0, sky 1, text 2; layMain is not created here and comes from
        // MapScene.
        layBack = new C2DLayerCull();
		addChild(layBack, 0);

        laySky = new C2DLayerCull();
		addChild(laySky, 1);

        layText = new C2DLayerCull();
		addChild(layText, 2);
		
		m_nSetCount = 0;
        layMain.setIsTouchEnabled(true);
	}
	
	boolean constructChapter()
	{
		MainActivity actMain = MainActivity.getMainActivity();
		// Blocks until the chapter texture task finishes, so the sprites created below can find
		// their textures.
		actMain.taskLoadChapterTextures.processUntilDone();

		// determine how far to scale our positions.
		float flScaleAdjustment = MainActivity.getDeviceScaleAdjustment() * 2.0f;		
		
		// get information for the index
	    ArrayList<Dictionary> aAllSets = DefsManager.getArrayOfAllSets();
		// master_set.plist supplies the map layout and text color; the movable layer is shown at
		// half scale, anchored at its origin.
		String strSet = "master_set.plist";
	    String path = "missions/" + strSet;
	    HashMap <String, Object> parseOb = PlistParser.parse(path);
	    Dictionary dictMasterSet = null;

	    if (parseOb != null)
	    {
	      dictMasterSet = new Dictionary(parseOb);
	      super.constructMap(dictMasterSet);
	      
		  mMovableLayer.setScale(0.5f);
		  mMovableLayer.setAnchorPoint(0,0);
	    }
	    else
	    	Log.e("FZ", "Failed to find map in " + path);

		// set some global state.
		ArrayList<Integer> arrColor = dictMasterSet.getIntegerArray("text color");
		// whitePure is kept unless "text color" holds exactly three integers, read as red, green
		// and blue.
		m_color = UtilityManager.getColor("whitePure");

		if (arrColor != null && arrColor.size() == 3)
		{
			m_color = ccColor3B.ccc3(arrColor.get(0), arrColor.get(1), arrColor.get(2));
		}
		
		// place the chapters
		int nSets = aAllSets.size();

		m_aMusic = new ArrayList<String>();
		
		// The first line starts at the left edge, halfway up SCREEN_MINOR. Each shown chapter
		// becomes the start of the next line, so lines connect only unlocked chapters, in set
		// order.
		CGPoint pointOld = CGPoint.ccp(0, MainActivity.SCREEN_MINOR / 2.0f);
		for (int i = 0; i < nSets; i++)
		{
			// Every chapter gets this state, so createChapter adds neither a lock label nor a
			// "new" badge.
			ELevelState eState = ELevelState.ELS_COMPLETED_0;	// default to shown, not completed
			m_nSetCount = i;

			Dictionary dictSet = aAllSets.get(i);

			// add this set to the list of music to play for each mission in this set.
			String strMusic = dictSet.getString("music", "RockzillaLoop");
			// Added before the unlock check so index i in m_aMusic matches set i even when earlier
			// sets are skipped.
			m_aMusic.add(strMusic);

			// skip chapters that aren't unlocked yet.
			if (!MainActivity.isChapterUnlocked(i))
				continue;
			
			CGPoint pointSet = getEntryPosition(dictSet);
			pointSet = CGPoint.ccpMult(pointSet, flScaleAdjustment);

			// then create it.
			String strImage = dictSet.getString("image", "mission_asteroid.png");
			String strImageBackground = dictSet.getString("image background",  null);

			createChapter (pointSet, strImage, strImageBackground, eState);

			boolean fDrawLineToMission = dictSet.getBoolean("line to mission", false);

			if (fDrawLineToMission)
			{
				boolean fWiggle = dictSet.getBoolean("line wiggle", false);
				
				C2DLayerLine layerLine = C2DLayerLine.createWithLineFromPoint (pointOld, pointSet, fWiggle);
				// Speed scales with the position factor; a factor of 2.0 gives about 1.0667.
				layerLine.m_flTravelSpeed = 0.53333336f * flScaleAdjustment;
				layMain.addChild (layerLine, MainActivity.ZPLANE_LINES);			
				layerLine.setLineColor (ccColor3B.ccc3(255, 255, 255));
			}
			
			pointOld = pointSet;
		}

		// A saved offset wins. Otherwise x is SCREEN_MINOR minus half a tile width and y is one
		// tile height.
		String strOffset = UtilityManager.getContentStringForKey (PREF_CHAPTERS_OFFSET);

		if (strOffset!= null)
		{
			CGPoint pointOffset = CGPoint.fromString(strOffset);
			setMapPosition(pointOffset.x, pointOffset.y);
		} 
		else
		{
			// place them in a good position for touching
			float flTileWidth = Tile.getBaseWidth();
			float flTileHeight = Tile.getBaseHeight();
			CGPoint posStart = CGPoint.make(MainActivity.SCREEN_MINOR - flTileWidth/2, flTileHeight);
			setMapPosition(posStart.x, posStart.y);
		}

		return true;
	}
	
	@Override
	public void cleanup()
	{
		// save the location of our main layer for later.
		CGPoint point = layMain.getPosition();
		// Locale.US keeps a dot as the decimal separator whatever the device locale, giving for
		// example "{-120.000000,45.500000}".
		String strOffset = String.format(Locale.US, "{%f,%f}", point.x, point.y);
		UtilityManager.setContentStringForKey (PREF_CHAPTERS_OFFSET, strOffset);
		
		super.cleanup();
	}
	
}
