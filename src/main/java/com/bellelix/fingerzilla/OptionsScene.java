/*
 * Builds the options screen and handles its controls: music and sound-effect sliders, contacts and
 * Facebook checkboxes, a name-source button handler, and help and back navigation. The constructor
 * only creates empty layers. createOptionsScene then calls constructOptions, which adds every
 * control, so a scene made with new alone shows none of them. Slider moves snap to quarter steps
 * and are applied through SoundManager and saved with UtilityManager. The back, add-on, help and
 * slider handlers do nothing while notificationsAreActive returns true.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class OptionsScene extends PlacementScene {
	
	static final int TAG_CLEAR = 1000;
	static final int TAG_RESTORE = 2000;
	String strPendingTag;
	
	CCLayerGradient layBack;
	CCLayer laySky;
	CCLayer layText;
	CCLayer layMain;
	
	/**
	 * These hold the last volume a slider applied. They are static, so every OptionsScene shares
	 * them, and constructOptions reloads them from SoundManager.
	 */
	static float flMusicVol = 0, flSFXVol = 0;
	static final int SLIDER_MUSIC_X = 160;
	static final int SLIDER_SFX_X = 160;
	static final int CHECKBOX_X = 45;
	
	/**
	 * Use this instead of the bare constructor, because only constructOptions adds the controls.
	 * It returns Object, so callers cast.
	 */
	public static Object createOptionsScene () {
		OptionsScene sceneNew = new OptionsScene ();
		sceneNew.constructOptions ();
		return sceneNew;
	}
	
	/**
	 * Before fading back to MainMenuScene, this starts Facebook when FingerzillaUseFacebook is set
	 * and loads contact names when the Fingerzilla_NP add-on status is set.
	 */
	public void back (Object idSender) {
		if (!notificationsAreActive ()) {
			if (UtilityManager.getContentStatusForKey ("FingerzillaUseFacebook"))
				MainActivity.initFacebook ();
			if (UtilityManager.getContentStatusForKey ("Fingerzilla_NP"))
				GameLogic.initContactsNames ();
			CCScene scene = CCFadeTransition.transition (0.5f, new MainMenuScene (), ccColor3B.ccc3 (0, 0, 0));
			CCDirector.sharedDirector().replaceScene (scene);			
		}
	}
	
	/**
	 * The sender's tagString goes into strPendingTag before showActivityIndicator is given the
	 * name loadAddOnsScene. It must be set first, because loadAddOnsScene takes no argument and
	 * reads the field instead.
	 */
	public void touchAddOns (Object idSender) {
		if (!notificationsAreActive ()) {
			C2DButton buttonSender = (C2DButton) idSender;
			strPendingTag = buttonSender.tagString;
			MainActivity.getMainActivity().showActivityIndicator (this, "loadAddOnsScene");
		}
	}
	
	/**
	 * Stops the banner, then fades to AddOnsScene for the pending tag with "people", taking half a
	 * second through black.
	 */
	public void loadAddOnsScene () {
		MainActivity.getMainActivity().stopTapjoyBanner ();
		AddOnsScene newScene = (AddOnsScene) AddOnsScene.createAddOnsScene (strPendingTag, "people", null);
		CCScene scene = CCFadeTransition.transition (0.5f, newScene, ccColor3B.ccc3 (0, 0, 0));
		CCDirector.sharedDirector().replaceScene (scene);		
	}
	
	public void touchHelp (Object idSender) {
		if (!notificationsAreActive ()) {
			HelpScene newScene = (HelpScene) HelpScene.createHelpScene ();
			CCScene scene = CCFadeTransition.transition (0.5f, newScene, ccColor3B.ccc3 (0, 0, 0));
			CCDirector.sharedDirector().replaceScene (scene);		
		}
	}
	
	/**
	 * Snaps to the nearest quarter step. For example, getPercent 0.62 gives 62 hundredths, 62/25 =
	 * 2.48 rounds to 2, and the result is 0.5. The volume is applied and saved only when this step
	 * differs from flMusicVol, compared as whole hundredths. The slider is still set back to the
	 * snapped value in every case, so the thumb rests on a step.
	 */
	public void touchMusic (Object idSender) {
		if (!notificationsAreActive ()) {
			C2DSlider sliderMusic = (C2DSlider) idSender;
			float flPercent = sliderMusic.getPercent ();
			int nRound = Math.round (flPercent*100);
			flPercent = Math.round (nRound / 25.0f) * .25f;
			if ((int)(flPercent*100) != (int) (flMusicVol*100)) {
				SoundManager.musicSetVolume (flPercent);
				UtilityManager.setContentFloatForKey ("FingerzillaVolumeMusic", flPercent);
				flMusicVol = flPercent;
			}
		    sliderMusic.setPercent (flPercent);	
		}
	}
	
	/**
	 * Uses the same quarter-step snapping as touchMusic. On a new step, the volume is set before
	 * bloop plays, so the sample is heard at the new level.
	 */
	public void touchSFX (Object idSender) {
		if (!notificationsAreActive ()) {
			C2DSlider sliderSounds = (C2DSlider) idSender;
			float flPercent = sliderSounds.getPercent ();
			int nRound = Math.round (flPercent*100);
			flPercent = Math.round (nRound / 25.0f) * .25f;
			if ((int)(flPercent*100) != (int) (flSFXVol*100)) {
				SoundManager.soundsSetVolume (flPercent);
				SoundManager.playSound ("bloop");
				UtilityManager.setContentFloatForKey ("FingerzillaVolumeSFX", flPercent);
				flSFXVol = flPercent;
			}
			sliderSounds.setPercent (flPercent);
		}
	}
	
	/**
	 * The sky gradient goes at z 0, laySky and layMain at 1, and layText at 2. constructOptions
	 * later adds every control to layText.
	 */
	public OptionsScene () {
		ccColor4B colDark = UtilityManager.getColorAs4B ("FZskyDark");
		ccColor4B colLight = UtilityManager.getColorAs4B ("FZskyLight");
		layBack = CCLayerGradient.layerWithColor (colDark, colLight);
		addChild (layBack,0);
		laySky = CCLayer.node ();
		addChild (laySky,1);
		layText = CCLayer.node ();
		addChild (layText,2);
		layMain = CCLayer.node ();
		layMain.setIsTouchEnabled (true);
		addChild (layMain,1);
	}
	
	void loadNamesFromFacebook () {
		MainActivity.initFacebook();		
	}
	
	/**
	 * Steps the saved source through the values below NUM_NAMESOURCES, for example (2+1) % 3 = 0,
	 * and relabels the button to match. Picking FACEBOOK starts Facebook at once. This handler
	 * does not check notificationsAreActive.
	 */
	public void touchNames (Object idSender) {
		int nNamesType = UtilityManager.getContentIntForKey ("FingerzillaNamesType");
		nNamesType = (nNamesType + 1) % NAMESOURCE.NUM_NAMESOURCES.ordinal ();
		UtilityManager.setContentIntForKey ("FingerzillaNamesType", nNamesType);

		String strText;
		C2DButton buttonNames = (C2DButton) idSender;
		switch (nNamesType) {
		case 1:
			strText = "Use Contacts List";
			break;
		case 2:
			strText = "Use Facebook Friends";
			break;
		default:
			strText = "Use Default Names";
			break;
		}
        buttonNames.setText (strText, CGPoint.ccp (0,-5), CCLabel.TextAlignment.CENTER);
		if (nNamesType == NAMESOURCE.FACEBOOK.ordinal ())
			loadNamesFromFacebook ();		
	}
	
	enum CHECKBOX_TAG {
		TAG_CONTACTS,
		TAG_FACEBOOK,
	}
	
	/**
	 * The order in which touchNames cycles the name sources. NUM_NAMESOURCES only serves as the
	 * count.
	 */
	enum NAMESOURCE {
		DEFAULT,
		CONTACTS,
		FACEBOOK,
		NUM_NAMESOURCES,
	}
	
	public void touchTabbar (Object idSender) {
		

	}
	
	/**
	 * Saves the box's m_fChecked under the key chosen by its tag. Tags other than the two
	 * CHECKBOX_TAG ordinals are ignored.
	 */
	public void touchCheckbox (Object idCheckbox) {
		C2DCheckbox checkbox = (C2DCheckbox) idCheckbox;
		boolean fChecked = checkbox.m_fChecked;
		if (checkbox.getTag() == CHECKBOX_TAG.TAG_CONTACTS.ordinal ()) {
			UtilityManager.setContentStatusForKey ("FingerzillaUseContacts", fChecked);		
		} else if (checkbox.getTag() == CHECKBOX_TAG.TAG_FACEBOOK.ordinal ())
			UtilityManager.setContentStatusForKey ("FingerzillaUseFacebook", fChecked);		
	}
	
	/**
	 * Clears all four layers first, so calling this again rebuilds the screen instead of stacking
	 * copies. Art is sized for a 640-wide screen and scaled by flScaleX, so SCREEN_MINOR 320 gives
	 * 0.5. Vertical positions are fractions of SCREEN_MAJOR. It always returns true.
	 */
	boolean constructOptions () {
		layBack.removeAllChildren (true);
		layMain.removeAllChildren (true);
		layText.removeAllChildren (true);
		laySky.removeAllChildren (true);
		
		float flScaleAdjust = MainActivity.getDeviceScaleAdjustment ();
		float flScaleX = MainActivity.SCREEN_MINOR / 640.0f;

		// rubble
		C2DSprite sprRubble = new C2DSprite ("rubble_background.png", true);
		sprRubble.setAnchorPoint (CGPoint.ccp (0.5f,0));
		sprRubble.setPosition (MainActivity.SCREEN_MINOR/2,0);
		layBack.addChild (sprRubble);
		sprRubble.setScale (flScaleX);

		// title		
		C2DSprite sprTitle = new C2DSprite ("title_options.png", true);
		sprTitle.setAnchorPoint (CGPoint.ccp (0.5f,0));
		sprTitle.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.895833f);
		layBack.addChild (sprTitle);
		sprTitle.setScale (flScaleX);
		
		// text bubble
		ccColor3B colorBlue = UtilityManager.getColor ("panelBlue");
		float flFontSize = 25 * flScaleAdjust;
		
		C2DSprite sprPanel = new C2DSprite ("text_bubble_top.png", true);
		sprPanel.setAnchorPoint (CGPoint.ccp (0.5f,0));
		sprPanel.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.8125f);
		sprPanel.setColor (colorBlue);
		layText.addChild (sprPanel);
		sprPanel.setScale (flScaleX);
		
		C2DSprite sprPanel1 = new C2DSprite ("text_bubble_middle.png", true);
		sprPanel1.setAnchorPoint (CGPoint.ccp (0.5f,1));
		sprPanel1.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.825f);
		sprPanel1.setAllowAliasing(true);
		sprPanel1.setScaleX (flScaleX);
		// The vertical scale comes from the screen height, not from flScaleX. The middle strip
		// hangs from 0.825 and the bottom piece from 0.3125, a gap of 0.5125 of SCREEN_MAJOR,
		// which is the same factor used here.
		sprPanel1.setScaleY (MainActivity.SCREEN_MAJOR*0.5125f/2);
		sprPanel1.setColor (colorBlue);
		layText.addChild (sprPanel1);

		C2DSprite sprPanel2 = new C2DSprite ("text_bubble_bottom.png", true);
		sprPanel2.setAnchorPoint (CGPoint.ccp (0.5f,1));
		sprPanel2.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.3125f);
		sprPanel2.setColor (colorBlue);
		layText.addChild (sprPanel2);
		sprPanel2.setScale (flScaleX);
		
		layText.setIsTouchEnabled (true);
		
		// settings
		//music volume
		Dictionary defSlider = DefsManager.getDefByName ("options slider");
		C2DText textLabel = new C2DText ("Music Volume", "futura", flFontSize);
		textLabel.setAnchorPoint (CGPoint.ccp (.5f,1));
		// The label is anchored at its top edge, which is raised one font size above 0.83125 of
		// the height.
		textLabel.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR * 0.83125f + flFontSize);
		layText.addChild (textLabel);
		
		C2DSlider sliderVol = (C2DSlider) DefsManager.createFromDefinition (defSlider);
		layText.addChild (sliderVol);
		sliderVol.setScale (flScaleX);
		sliderVol.setAnchorPoint (CGPoint.ccp (.5f,0.5f));
		sliderVol.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.8125f);
		// flMusicVol is synced to the current volume so the first touch compares against the level
		// actually in use.
		float flPercent = SoundManager.musicGetVolume ();
		flMusicVol = flPercent;
		sliderVol.setPercent (flPercent);
		sliderVol.addTouchTarget ("touchMusic", this);

		textLabel = new C2DText ("Sound Effects Volume", "futura", flFontSize);
		textLabel.setAnchorPoint (CGPoint.ccp (.5f,1));
		textLabel.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR * 0.7375f + flFontSize);
		layText.addChild (textLabel);
		
		sliderVol = (C2DSlider) DefsManager.createFromDefinition (defSlider);
		layText.addChild (sliderVol);
		sliderVol.setScale (flScaleX);
		sliderVol.setAnchorPoint (CGPoint.ccp (.5f,0.5f));
		sliderVol.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.71875f);
		flPercent = SoundManager.soundsGetVolume ();
		flSFXVol = flPercent;
		sliderVol.setPercent (flPercent);
		sliderVol.addTouchTarget ("touchSFX", this);
		
		// divider
		C2DSprite sprDivider = new C2DSprite ("text_bubble_divider.png", true);
		sprDivider.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.645833f);
		layText.addChild (sprDivider);
		sprDivider.setScale (flScaleX);		

		// other checkbox
		Dictionary dictCheckbox = DefsManager.getDefByName ("standard checkbox");
		C2DCheckbox checkbox = (C2DCheckbox) DefsManager.createFromDefinition (dictCheckbox);
		checkbox.setPosition (MainActivity.SCREEN_MINOR*0.100f, MainActivity.SCREEN_MAJOR * 0.58333f);
		boolean fChecked = UtilityManager.getContentStatusForKey ("FingerzillaUseContacts");
		checkbox.setCheckboxState (fChecked);
		// Without the Fingerzilla_NP status, tapping the box opens the add-on screen for that tag
		// instead of changing the setting.
		if (UtilityManager.getContentStatusForKey ("Fingerzilla_NP"))
			checkbox.setCheckboxCallback ("touchCheckbox", this);
		else {
			checkbox.tagString = "Fingerzilla_NP";
			checkbox.setCheckboxCallback ("touchAddOns", this);
		}
		checkbox.setTag (CHECKBOX_TAG.TAG_CONTACTS.ordinal());
		layText.addChild (checkbox);
		checkbox.setDefaultScale (flScaleX);

		// This is read after setDefaultScale, so the label's x is the scaled right edge plus a gap
		// of 5 times the scale adjustment.
		CGRect rectCheckbox = checkbox.getBoundingBox ();
		
		C2DText textContacts = new C2DText ("Use Contacts List", "futura", flFontSize);
		textContacts.setAnchorPoint (CGPoint.ccp (0.00f,0.5f));
		textContacts.setPosition (rectCheckbox.origin.x + rectCheckbox.size.width + 5*flScaleAdjust, MainActivity.SCREEN_MAJOR * 0.58333f);
		layText.addChild (textContacts);	

		checkbox = (C2DCheckbox) DefsManager.createFromDefinition (dictCheckbox);
		checkbox.setPosition (MainActivity.SCREEN_MINOR*0.100f, MainActivity.SCREEN_MAJOR * 0.520833f);
		fChecked = UtilityManager.getContentStatusForKey ("FingerzillaUseFacebook");
		checkbox.setCheckboxState (fChecked);
		if (UtilityManager.getContentStatusForKey ("Fingerzilla_NP"))
			checkbox.setCheckboxCallback ("touchCheckbox", this);
		else {
			checkbox.tagString = "Fingerzilla_NP";
			checkbox.setCheckboxCallback ("touchAddOns", this);
		}
		checkbox.setTag (CHECKBOX_TAG.TAG_FACEBOOK.ordinal ());
		layText.addChild (checkbox);
		checkbox.setDefaultScale (flScaleX);

		rectCheckbox = checkbox.getBoundingBox ();
		
		C2DText textFacebook = new C2DText ("Use Facebook Friends", "futura", flFontSize);
		textFacebook.setAnchorPoint (CGPoint.ccp (0.00f,0.5f));
		textFacebook.setPosition (rectCheckbox.origin.x + rectCheckbox.size.width + 5*flScaleAdjust, MainActivity.SCREEN_MAJOR * 0.520833f);
		layText.addChild (textFacebook);	
		
		C2DSprite sprDivider1 = new C2DSprite ("text_bubble_divider.png", true);
		sprDivider1.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.4625f);
		layText.addChild (sprDivider1);
		sprDivider1.setScale (flScaleX);		
		
		// help button
		C2DButton buttonHelp = new C2DButton ("title_help.png");
		buttonHelp.setPosition (MainActivity.SCREEN_MINOR/2, MainActivity.SCREEN_MAJOR*0.16f);
		layText.addChild (buttonHelp);
		buttonHelp.addTouchTarget ("touchHelp", this);
		buttonHelp.setDefaultScale (flScaleX);
		
		return true;
	}
}
