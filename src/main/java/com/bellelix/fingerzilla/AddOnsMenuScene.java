/*
 * Builds a menu of five add-on category panels over a sky gradient, and on a tap opens a filtered
 * add-on listing scene. createAddOnsMenuScene builds the scene, asks Tapjoy to refresh points,
 * then calls constructScene, which lays out background sprites and one bubble panel per
 * sgAddOnButtons entry. A panel whose unlock requirement fails shows red text and is disabled; any
 * other panel gets its index as tag and routes touches to touchPanel. touchPanel stores a filter
 * and subtitle in fields and hands the method name loadAddOnsScene to showActivityIndicator;
 * loadAddOnsScene reads those fields to build the next scene.
 */
package com.bellelix.fingerzilla;

import com.tapjoy.TapjoyConnect;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class AddOnsMenuScene extends PlacementScene {
	CCLayerGradient layBack;
	CCLayer layMain;
	String strPendingFilter;
	String strSubTitle=null;
	/**
	 * Array order matters: constructScene uses each index as the panel tag, and touchPanel maps
	 * that tag to a filter, so index 0 gives "levels" and index 4 gives "enhancements". The loop
	 * reads exactly five entries. Every strReqUnlock shown is null, so no panel takes the locked
	 * branch.
	 */
	TAddOnButtons[] sgAddOnButtons = { new TAddOnButtons("title_levels.png","New towns to destroy, people to eat ... and zombies!",null,null),
			new TAddOnButtons("title_unique_buildings.png","Unique buildings and vehicles add new strategies to your maps.",null,
								"You must purchase Core Levels to unlock buildings."),
			new TAddOnButtons("title_named_buildings.png","Special Named buildings for more victims, explosions, or value.",null,
					"You must purchase Core Levels to unlock buildings."),
			
			new TAddOnButtons("title_people_boosts.png","New ways to squish victims for fun and profit with multi-use boosts.",null,
					"You must purchase Core Levels to unlock enhancements."),
			new TAddOnButtons("title_game_boosts.png","Temporary play boosts for mayhem and score! Each has 10 or more uses.",null,
					"You must purchase Core Levels to unlock enhancements."),
 };

	/**
	 * Holds the title image file, description text, the name passed to MainActivity.isDefUnlocked,
	 * and the text shown when that check fails.
	 */
	class TAddOnButtons{
		String strTitle;
		String strText;
		String strReqUnlock,strReqFailedText;
		
		TAddOnButtons(String strTitleIn,String strTextIn,String strReqUnlockIn,String strReqFailedTextIn){
			strTitle=strTitleIn;
			strText = strTextIn;
			strReqUnlock = strReqUnlockIn;
			strReqFailedText = strReqFailedTextIn;
		}
	}


	
	
	
	/**
	 * The gradient is added at z 0 and layMain after it, so panels draw above the background.
	 * constructScene later clears and refills only layBack.
	 */
	public AddOnsMenuScene(){
		//use a gradient layer for the background
		ccColor4B colDark = UtilityManager.getColorAs4B("FZskyDark");
		ccColor4B colLight = UtilityManager.getColorAs4B("FZskyLight");
		layBack = CCLayerGradient.layerWithColor(colDark,colLight);
		addChild(layBack,0);
		
		//now add a layer for everything else so it can be handled separately from the background
		layMain = CCLayer.node();
		addChild(layMain);

		
		layMain.setIsTouchEnabled(true);
	}
	
	
	/**
	 * Does nothing while notificationsAreActive() is true; otherwise it fades to a new
	 * MainMenuScene over half a second.
	 */
	public void back(Object idSender)
	{
		if (!notificationsAreActive() )
		{
			//show the Tapjoy ad banner
			MainActivity.getMainActivity().startTapjoyBanner();

			MainMenuScene mmScene = new MainMenuScene();
			CCScene scene = CCFadeTransition.transition(.5f, mmScene,ccColor3B.ccc3(0,0,0));
			CCDirector.sharedDirector().replaceScene(scene);
		}
	}
	


	
	

	/** Create a new instance */
	static Object createAddOnsMenuScene()
	{
		// The scene must exist before constructScene runs, because constructScene fills layBack
		// and layMain, which the constructor creates.
		AddOnsMenuScene sceneNew = new AddOnsMenuScene();
		
		
		//refresh the earned Tapjoy points
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(MainActivity.getMainActivity());

		sceneNew.constructScene();
		return sceneNew;
	}
	
	/**
	 * Stacks the top bubble one pixel lower than the bottom sprite's height. For a 100-high bottom
	 * and a 150-high top at scale 1, the top sits at y 99 and the content size is 250 high. The
	 * width is multiplied by the top sprite's scaleX.
	 */
	C2DButton createBubblePanel()
	{
		C2DButton buttonPanel = new C2DButton();
		ccColor3B colorBlue = UtilityManager.getColor("bluePale0");
		C2DSprite sprPanel = new C2DSprite("text_bubble_bottom.png",true);
		CGSize sizeButton = sprPanel.getContentSize();
		sprPanel.setAnchorPoint(.5f, 0);
		sprPanel.setPosition(sizeButton.width/2, 0);
		buttonPanel.addChild(sprPanel);
		
		CGSize sizeTotal = sprPanel.getContentSize();
		
		sprPanel = new C2DSprite("text_bubble_top.png",true);
		sprPanel.setAnchorPoint(.5f, 0);
		sprPanel.setPosition(sizeButton.width/2, sizeButton.height-1);
		buttonPanel.addChild(sprPanel);
		
		CGSize sizeTop = sprPanel.getContentSize();
		sizeTotal.height += sizeTop.height;
		sizeTotal.width *= sprPanel.getScaleX();
		
		buttonPanel.setColorChildren(true);
		buttonPanel.setDefaultColor(colorBlue);
		
		buttonPanel.setHighlightsOnTouch(false);
		

		buttonPanel.setContentSize(sizeTotal);
		return buttonPanel;
	}
	
	/** Build the background sprites and the add-on category panels */
	boolean constructScene()
	{
		//update the rewards each time we enter the menu
		UtilityManager.sendISCGetRewardsRequest();

		//forget normal children
		layBack.removeAllChildren(true);
		
		// Scales art drawn for a 640-wide screen. A SCREEN_MINOR of 480 gives 0.75.
		float flScaleX = MainActivity.SCREEN_MINOR/640f;
		
		
		C2DSprite sprRubble = new C2DSprite("rubble_background.png",true);
		sprRubble.setScale(flScaleX);
		sprRubble.setAnchorPoint(.5f,0);
		sprRubble.setPosition(MainActivity.SCREEN_MINOR*.5f,0);
		layBack.addChild(sprRubble);

		
		C2DSprite sprTitle= new C2DSprite("title_addons.png",true);
		sprTitle.setAnchorPoint(.5f,0);
		sprTitle.setPosition(MainActivity.SCREEN_MINOR*.5f,MainActivity.SCREEN_MAJOR*.895833f);
		layBack.addChild(sprTitle);
		sprTitle.setScale(flScaleX);
		
		for (int ijk=0; ijk<5; ijk++)
		{
			//get a panel to bubble comic all over our display
			C2DButton buttonPanel = createBubblePanel();
			// Spaces panels 0.17 of SCREEN_MAJOR apart in array order, from 0.81 for index 0 down
			// to 0.13 for index 4.
			buttonPanel.setPosition(MainActivity.SCREEN_MINOR*.5f,MainActivity.SCREEN_MAJOR*(.3f + .17f*(3-ijk)));
			layMain.addChild(buttonPanel);
			buttonPanel.setDefaultScale(flScaleX);

			CGSize sizePanel = buttonPanel.getContentSize();
			C2DSprite sprSubTitle = new C2DSprite(sgAddOnButtons[ijk].strTitle,true);

			sprSubTitle.setPosition(sizePanel.width/2,sizePanel.height*.66f);
			buttonPanel.addChild(sprSubTitle);

			String strReq=sgAddOnButtons[ijk].strReqUnlock;
			// A locked panel gets no tag or touch target, so touchPanel never sees it.
			if (strReq != null && !MainActivity.isDefUnlocked(strReq))
			{
				//locked: show why in red and disable the panel
				float flMaxWidth=sizePanel.width*.85f;
				float flFontSize=20f;
				
				C2DText textHelp = new C2DText(sgAddOnButtons[ijk].strReqFailedText,"cooper",flFontSize,flMaxWidth);
				
				textHelp.setPosition(sizePanel.width/2,sizePanel.height*.3f);
				textHelp.setColor(ccColor3B.ccc3(255,10, 10));
				buttonPanel.addChild(textHelp);
				buttonPanel.enabled=false;
				buttonPanel.setColor(ccColor3B.ccc3(128,128,128));
			}
			else
			{
				float flMaxWidth=sizePanel.width*.85f;
				float flFontSize=20f;
				C2DText textHelp = new C2DText(sgAddOnButtons[ijk].strText,"cooper",flFontSize,flMaxWidth);
				textHelp.setPosition(sizePanel.width/2,sizePanel.height*.3f);
				buttonPanel.addChild(textHelp);
				// touchPanel reads this tag, and tagString becomes the subtitle passed to the
				// listing scene.
				buttonPanel.setTag(ijk);
				buttonPanel.tagString=sgAddOnButtons[ijk].strTitle;
				buttonPanel.addTouchTarget("touchPanel",this);
			}

		}
		
		return true;
		
	}
	
	
	public void touchPanel(Object idButton)
	{
		C2DButton button = (C2DButton)idButton;
		strPendingFilter=null;
		switch(button.getTag())
		{
		case 0:
			strPendingFilter="levels";
			break;
		case 1:
			strPendingFilter="buildings_unique";
			break;
		case 2:
			strPendingFilter="buildings_named";
			break;
		case 3:
			strPendingFilter="people";
			break;
		case 4:
			strPendingFilter="enhancements";
			break;
		// An unexpected tag falls back to the levels listing.
		default:
			strPendingFilter="levels";
			break;
		}
		strSubTitle = button.tagString;
		
		MainActivity.getMainActivity().showActivityIndicator(this,"loadAddOnsScene");

	}
	
	
	public void loadAddOnsScene()
	{
			// Depends on strPendingFilter and strSubTitle, which touchPanel sets before the
			// indicator is shown.
			CCScene newScene = (CCScene)AddOnsScene.createAddOnsScene(null,strPendingFilter,strSubTitle);
			CCScene scene = CCFadeTransition.transition(.5f, newScene,ccColor3B.ccc3(0,0,0));
			CCDirector.sharedDirector().replaceScene(scene);
			
	
	}
	
	
	
	
	
	/**
	 * Adds nothing beyond the superclass cleanup.
	 */
	@Override 
	public void cleanup() {
		super.cleanup();
	
	}
}
