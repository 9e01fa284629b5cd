/*
 * Builds a help screen of three side-by-side pages, each a speech-bubble panel holding titled
 * paragraphs and optional images over a sky gradient and a rubble backdrop. createHelpScene runs
 * the constructor, which sets up the layers, scroll range and page dots, and then constructHelp,
 * which draws the panels, resets the per-page layout cursors and lays out every help entry in
 * order. addHelpEntry stacks each entry's parts downward on its page using the shared snPageY
 * cursor. back returns to the options screen with a fade.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class HelpScene extends PagedScene {

	public HelpScene() {
		
		ccColor4B colDark = UtilityManager.getColorAs4B("FZskyDark");
		ccColor4B colLight = UtilityManager.getColorAs4B("FZskyLight");
		// Layers are stacked by z-order: gradient at 0, sky at 1 and text with the page dots at 2.
		layBack = CCLayerGradient.layerWithColor(colDark, colLight);
		addChild(layBack, 0);
	    laySky = CCLayer.node();
		addChild(laySky, 1);
		layText = CCLayer.node();
		addChild(layText, 2);
		
		m_nSetCount = 0;

	    layMain.setIsTouchEnabled(true);
	    
	    // Pages sit one screen width apart, so a minimum x of minus two widths lets scrolling
	    // reach the third page.
	    m_flXMin = -MainActivity.SCREEN_MINOR * 2;
	    m_flYMin = 0;
	    m_flXMax = 0;
	    m_flYMax = 0;
	    
		CCNode pageDots;
		
		pageDots = (CCNode)createPageDots(eNumPages);
		pageDots.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.145833f);
		
		layText.addChild(pageDots);
		
		layText.setIsTouchEnabled(true);
	}

	static Object createHelpScene() {

		HelpScene sceneNew;
		
		sceneNew = new HelpScene();
		
		// Must follow the constructor, since constructHelp adds the rubble sprite to layBack,
		// which the constructor creates.
		sceneNew.constructHelp();
		
		return sceneNew;
	}
	
	public void back( Object idSender ) {
		
		// Leaving is ignored while a notification is showing.
		if (!notificationsAreActive()) {
			OptionsScene newScene = (OptionsScene)OptionsScene.createOptionsScene();
			CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0,0,0));
			CCDirector.sharedDirector().replaceScene(scene);
		}
	}
	
	static final int eNumPages = 3;
	/**
	 * Per-page distance already used from the top of the screen; static, so constructHelp zeroes
	 * it before each layout.
	 */
	static int[] snPageY = new int[eNumPages];
	/**
	 * One block of help content: the page it goes on, an optional title, paragraph text split on
	 * newlines, and an optional image; a null title or image is skipped.
	 */
	class THelpEntry {
		int nPage;
		String strTitle;
		String strText;
		String strImage;
		
		THelpEntry(int nPageIn, String strTitleIn, String strTextIn, String strImageIn) {
			nPage = nPageIn;
			strTitle = strTitleIn;
			strText = strTextIn;
			strImage = strImageIn;
		}
	}
	THelpEntry[] sctHelp = {
		new THelpEntry(0, "Destruction!", "Fingerzilla's gameplay is simple: You are a giant finger, and you need to tap everything to smash it down to rubble.  Smash movie theaters, gobble running victims, and reduce factories to fumes.  The more you destroy before the clock runs out, the higher your score.\n\n", null),
		new THelpEntry(0, null, "As you cause more destruction, you'll go up levels, unlocking new maps, bonus mini-game maps, new buildings, and new victims.\n\nSmashing and destroying keeps your PanicMeter\u2122 at max, and gives you higher scores.  Or perform combos (shown transparently at the top) for score and time bonuses.", null),
		new THelpEntry(1, "Tokens + Add-Ons", "As you destroy cities, you'll pick up shiny tokens from victims.  You can also earn tokens or purchase them from the Add-Ons screen.\n\nTokens let you enable lots of features, the first being the Core Levels Add-On.  This removes ads from in-game play, unlocks all of the first map set, and gives you new buildings.\n", null),
		new THelpEntry(1, null, "After you've enabled Core Levels, you can use tokens to activate a variety of maps, mini-game modes (like Fingers vs. Zombies), unique buildings, and gameplay enhancements.  See the Add-Ons pages for screenshots and details!", null),
		new THelpEntry(2, "Playing with Friends", "If you're online when you play, Fingerzilla uses Game Center and OpenFeint for leaderboards and achievements.  When you replay levels, you can see both your previous best score, and the scores of other players, as you pass them.", null),
		new THelpEntry(2, "That's It!", "That's Fingerzilla in a (large, charred) nutshell!  We've had fun making it and hope you have fun playing it.  For questions, comments, or bug reports, you can e-mail us at support@quietpebble.example.  We're on Facebook as 'Quiet Pebble,' and on Twitter as @QuietPebble!", null),
	};
	int snNumHelpEntries = sctHelp.length;
	
	void addHelpEntry(int nEntry) {
		
		final int nSpacingBetweenLines = 6;
		final int nSpacingAfterParagraph = 6;
		// Layout sizes are designed for a 640-wide screen; on a 320-wide screen every size is
		// halved.
		float flScaleX = MainActivity.SCREEN_MINOR / 640f;
		
		String strTitle;
		String strText;
		String strImage;
		
		int nPage = sctHelp[nEntry].nPage;
		// Page n is drawn n screen widths to the right, e.g. page 2 starts at twice the screen
		// width.
		int nXOffset = (int)(nPage * MainActivity.SCREEN_MINOR);
		int nTitleHeight = 0;
		
		strTitle = sctHelp[nEntry].strTitle;
		strText = sctHelp[nEntry].strText;
		
		if (strTitle != null) {
			// At scale 0.5 the title takes 21 points and its font box is 13.5 points tall.
			nTitleHeight = (int)(42 * flScaleX);
			snPageY[nPage] += nTitleHeight;
			float flSize = 27 * flScaleX;
			CGRect rectTitle = CGRect.make(0, 0, 100 * flScaleX, flSize); 
			C2DText labelTitle = new C2DText(strTitle, "cooper", rectTitle);
			int nX = (int) (MainActivity.SCREEN_MINOR * 0.5f + nXOffset);
			labelTitle.setAnchorPoint(0.5f, 0.5f);
			labelTitle.setPosition(nX, MainActivity.SCREEN_MAJOR - (snPageY[nPage] + 2));
			layMain.addChild(labelTitle);
		}

		final int nParagraphMargin = 20;
		int nMargin = (int)(nParagraphMargin * flScaleX);
		// With a title the cursor moves down the title height twice plus 6, e.g. 21 + 21 + 6 = 48
		// points at scale 0.5; without one it moves only 6.
		snPageY[nPage] += nTitleHeight + nSpacingBetweenLines;
		float flSize = 21 * flScaleX;
		
		CGSize sizeRegion = CGSize.make(MainActivity.SCREEN_MINOR * 0.85f, MainActivity.SCREEN_MAJOR * 0.85f);
		// Requires non-null text; blank pieces from double newlines are skipped, so they add no
		// label and no spacing.
		for (String strOneParagraph : strText.split("\n")) {
			if (strOneParagraph.equals("")) { continue; }
			CCLabel labelText = UtilityManager.createTextRegion(strOneParagraph, sizeRegion, flSize);
			// Anchored at top centre, so each paragraph hangs below the cursor and its measured
			// height moves the cursor down.
			labelText.setAnchorPoint(0.5f, 1.0f);
			labelText.setPosition(MainActivity.SCREEN_MINOR / 2 + nXOffset, MainActivity.SCREEN_MAJOR - snPageY[nPage]);
			layMain.addChild(labelText);
			CGSize sizeText = labelText.getContentSize();
			snPageY[nPage] = (int) (snPageY[nPage] + nSpacingAfterParagraph + sizeText.height);
		}
		
		strImage = sctHelp[nEntry].strImage;
		if (strImage != null) {
			C2DSprite sprImage;
			// A named definition takes precedence; otherwise the name is loaded directly as an
			// image file.
			Dictionary dictImage = DefsManager.getDefByName(strImage);
			if (dictImage != null) {
				sprImage = (C2DSprite) DefsManager.createFromDefinition(dictImage);
			}
			else {
				sprImage = new C2DSprite(strImage, true);
			}
			if (sprImage != null) {
				sprImage.setAnchorPoint(0.5f, 1.0f);
				sprImage.setPosition(MainActivity.SCREEN_MINOR * 0.5f + nXOffset, MainActivity.SCREEN_MAJOR - snPageY[nPage]);
				layMain.addChild(sprImage);
				CGSize sizeImage = sprImage.transformedSize();
				snPageY[nPage] = (int) (snPageY[nPage] + sizeImage.height + nSpacingAfterParagraph);
			}
		}
		
	}
	
	boolean constructHelp() {
		
		C2DSprite sprRubble;
		C2DSprite sprPanel;
		C2DSprite sprPanel1;
		C2DSprite sprPanel2;
		float flScaleAdjust;
		float flRatioX, flRatioY;
		float flScale;
		int i;
		
	    flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
	    // Ratios compare the screen with a 320 by 480 base layout, corrected by the device scale
	    // adjustment.
	    flRatioX = MainActivity.SCREEN_MINOR / (320 * flScaleAdjust);
	    flRatioY = MainActivity.SCREEN_MAJOR / (480 * flScaleAdjust);
	    flScale = MainActivity.SCREEN_MINOR / 640f;

	    sprRubble = new C2DSprite("rubble_background.png", true);
	    sprRubble.setScale(flRatioX);
	    sprRubble.setAnchorPoint(0.5f, 0f);
	    sprRubble.setPosition(MainActivity.SCREEN_MINOR * 0.5f, 0);
	    
	    layBack.addChild(sprRubble);
		
		// one speech-bubble panel (top, stretched middle, bottom) per page
		for (i = 0; i < eNumPages; i++) {
			snPageY[i] = 0;
			int nXOffset = (int)(i * MainActivity.SCREEN_MINOR);
			ccColor3B colorBlue = UtilityManager.getColor("panelBlue");
			
			sprPanel = new C2DSprite("text_bubble_top.png", true);
			sprPanel.setAnchorPoint(0.5f, 0);
			// The top cap sits with its bottom edge at 90.625% of the height, just under the
			// middle strip's top edge at 91.9%, so the pieces overlap without a gap.
			sprPanel.setPosition(MainActivity.SCREEN_MINOR * 0.5f + nXOffset, MainActivity.SCREEN_MAJOR * 0.90625f);
			sprPanel.setColor(colorBlue);
			layMain.addChild(sprPanel);
			sprPanel.setScale(flScale);
			
			sprPanel1 = new C2DSprite("text_bubble_middle.png", true);
			sprPanel1.setAnchorPoint(0.5f, 1.0f);
			sprPanel1.setPosition(MainActivity.SCREEN_MINOR * 0.5f + nXOffset, MainActivity.SCREEN_MAJOR * 0.919f);
			sprPanel1.setAllowAliasing(true);
			// The one-pixel-scale middle strip is stretched vertically to fill the bubble body;
			// the bottom cap hangs from 25% of the height.
			sprPanel1.setScaleY(326 * flRatioY / 2);
			sprPanel1.setColor(colorBlue);
			layMain.addChild(sprPanel1);
			sprPanel1.setScaleX(flScale);
			
			sprPanel2 = new C2DSprite("text_bubble_bottom.png", true);
			sprPanel2.setAnchorPoint(0.5f, 1.0f);
			sprPanel2.setPosition(MainActivity.SCREEN_MINOR * 0.5f + nXOffset, MainActivity.SCREEN_MAJOR * 0.25f);
			sprPanel2.setColor(colorBlue);
			layMain.addChild(sprPanel2);
			sprPanel2.setScale(flScale);
		}

		// Entries are added in table order, so entries on the same page stack top to bottom as
		// listed.
		for (i = 0; i < snNumHelpEntries; i++) {
			addHelpEntry(i);
		}
		
		
		return true;
	}
	
}
