/*
 * Builds shared screen pieces for game scenes: a background image, sprites and buttons made from
 * definitions or sprite frames, shadowed or outlined labels, dotted two-column text lines, sliding
 * bubble messages, info and alert panels, pointing arrows and popups. The constructor attaches
 * three touch-enabled overlay layers (notification, transmission, purchase), and most notification
 * pieces go onto the notification layer. Alert panels keep their button callbacks in scene fields.
 * touchAlertButton reads those fields by button tag 1 or 2, calls the chosen one, clears both,
 * then has closeAlertPanel animate the panel away. localPauseForNotification records the
 * director's pause state, and doCloseNotification uses it to decide whether to resume.
 */
package com.bellelix.fingerzilla;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.ease.CCEaseInOut;
import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Layout math scales from a 640 by 960 reference: x sizes use SCREEN_MINOR / 640 and y sizes use
 * SCREEN_MAJOR / 960.
 */
public class PlacementScene extends CCScene
{
	// Missions
	static final String ENTRY_MISSIONS = "missions";
	static final String ENTRY_LINE_TO_MISSION = "line to mission";
	static final String ENTRY_NO_STARS = "no stars";
	
	// Default text color set
	static final String ENTRY_TEXT_COLOR = "text color";
	static final String ENTRY_BACKGROUND = "background";
	static final String ENTRY_LINE_WIGGLE = "line wiggle";

	// Bounds
	static final String ENTRY_BOUNDS = "bounds";
	static final String ENTRY_BOUNDS_RIGHT = "right";
	static final String ENTRY_BOUNDS_LEFT = "left";
	static final String ENTRY_BOUNDS_TOP = "top";
	static final String ENTRY_BOUNDS_BOTTOM = "bottom";
	
	static final String ENTRY_MUSIC = "music";
	
	static final int TAG_ACTION_SPIN = 1000;
	static final int TAG_ACTION_FADE = 1010;

	/**
	 * Tag given to each popup button that createPopup builds.
	 */
	static final int TAG_POPUP = 838365;
	/**
	 * Tag of the alert panel node in the notification layer. createAlertPanel, touchAlertButton
	 * and closeAlertPanel all find the panel by this tag, so at most one tagged panel is built at
	 * a time.
	 */
	static final int TAG_ALERT_PANEL = 764858;

	
	/**
	 * Selector and target for alert button tag 1, with the tag 2 pair below. createAlertPanel sets
	 * them, and they are cleared after any alert button is touched.
	 */
	String m_strSelector1 = null;
	String m_strSelector2 = null;
	CCNode m_nodeTarget1 = null;
	CCNode m_nodeTarget2 = null;
	
	// ===  Overlapping layers
	CCLayer m_layNotify;				// warnings, game over, etc.
	boolean m_fShouldUnpause;			// should we unpause after the notification is closed?
	float m_flTimeSinceDismissed;		// how long ago (in seconds) has a Notification been dismissed?  Start very high.
	
	CCLayer m_layTransmission;	// full-screen bitmap of broadcast scene, achievements, etc.
	CCLayer m_layPurchase;		// Persistent purchase screen
	
	// ===  Near-permanent recurring elements
	String m_strStartupHint;		// hint set for this scene, or null
	String m_strBackgroundImage;
	
	
	/**
	 * Adds a sprite for the named image to node at z 1, centred on the screen, and records the
	 * name so the texture can be evicted later. Asking again for the current name keeps its cached
	 * texture. A different name first removes the old texture from the shared cache. strBackground
	 * must not be null, because equals is called on it.
	 */
	void setBackground(String strBackground, CCNode node)
	{
		if (strBackground.equals(m_strBackgroundImage))
		{
			// already have this one -- fine
		}
		else
		{
			// destroy old one, if it exists
			if (m_strBackgroundImage != null)
			{
				CCTextureCache.sharedTextureCache().removeTexture(m_strBackgroundImage);
				m_strBackgroundImage = null;
			}

			m_strBackgroundImage = strBackground;
		}
		
		// The texture is loaded or reused from the shared cache, and a new sprite is added on each
		// call, even when the name is unchanged.
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(m_strBackgroundImage);
		C2DSprite bg = new C2DSprite(texture);
		// x comes from the minor screen dimension and y from the major one, giving the screen
		// centre.
		bg.setPosition(CGPoint.ccp(0.5f*MainActivity.SCREEN_MINOR, 0.5f*MainActivity.SCREEN_MAJOR));
		node.addChild(bg, 1);
	}
	
	/**
	 * Defaults to z order 4, the same z the button and text helpers use.
	 */
	Object createAndPlaceSprite(String strName, CGPoint Position, CCNode node)
	{
		return createAndPlaceSprite(strName, Position, node, 4);
	}

	/**
	 * Tries a named definition first. If no definition exists, or creating from it returns null,
	 * it falls back to the sprite frame of the same name in the shared frame cache. The sprite is
	 * returned typed as Object.
	 */
	Object createAndPlaceSprite(String strName, CGPoint Position, CCNode node, int nZOrder)
	{
		C2DSprite sprNew = null;
		Dictionary dictMaster = DefsManager.getDefByName(strName);
		if (dictMaster != null)
		{
			// The cast assumes definitions found by this name produce a C2DSprite.
			sprNew = (C2DSprite)DefsManager.createFromDefinition(dictMaster);
		}
		if (sprNew == null)
		{
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strName);
			sprNew = new C2DSprite(frame);
		}
		
		sprNew.setPosition(Position);
		node.addChild(sprNew, nZOrder);
		
		return sprNew;
	}
	
	/**
	 * Image button added at z 4, with selTouch registered on this scene as its touch target.
	 */
	C2DButton createAndPlaceButton(String strName, CGPoint Position, CCNode node, String selTouch)
	{
		C2DButton button = new C2DButton(strName);
		button.addTouchTarget(selTouch, this);
		button.setPosition(Position);
		node.addChild(button, 4);
		return button;
	}

	/**
	 * Builds a blank button whose face is the top and bottom bubble halves tinted with color. The
	 * button's content size is set from the unscaled halves, and flScale is then applied to the
	 * whole button.
	 */
	C2DButton createAndPlaceBubbleButton(float flScale, ccColor3B color, CGPoint Position, CCNode node, String selTouch)
	{
		C2DButton button = new C2DButton();
		button.setPosition(Position);
		node.addChild(button, 4);

		CGSize sizeButton = CGSize.make(0, 0);

		// Top
		C2DSprite sprPanelTop = new C2DSprite("text_bubble_top.png", true);
		sprPanelTop.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		sprPanelTop.setColor(color);
		button.addChild(sprPanelTop);
		
		// Bottom
		C2DSprite sprPanelBottom = new C2DSprite("text_bubble_bottom.png", true);
		sprPanelBottom.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		sprPanelBottom.setColor(color);
		button.addChild(sprPanelBottom);
		
		CGSize sizeTop = sprPanelTop.getContentSize();
		CGSize sizeBottom = sprPanelBottom.getContentSize();
		
		// Just top and bottom
		sizeButton.width = sizeTop.width;
		// Width comes from the top half only. Example: a 200x60 top and a 200x40 bottom give a
		// 200x100 button.
		sizeButton.height = sizeTop.height + sizeBottom.height;
		button.setContentSize(sizeButton);
		
		// Both halves share the centre point: the top is anchored on its bottom edge and the
		// bottom on its top edge, so they meet there. In the example both sit at (100, 50).
		sprPanelTop.setPosition(sizeButton.width/2, sizeButton.height/2);
		sprPanelBottom.setPosition(sizeButton.width/2, sizeButton.height/2);
		

		button.setScale(flScale);
		button.addTouchTarget(selTouch, this);

		return button;
	}
	
	/**
	 * Label styles for createText. NORMAL draws only the text, SHADOW adds one black copy offset
	 * down-right, and OUTLINE adds black copies at all four diagonals. createText treats
	 * NUM_ELT_TYPES like ELT_NORMAL.
	 */
	public enum ELabelType
	{
		ELT_NORMAL,
		ELT_SHADOW,
		ELT_OUTLINE,
		
		NUM_ELT_TYPES
	};
	
	/**
	 * Wrapped-text variant. Each label is built with the given dimensions and centre alignment and
	 * anchored at its top centre, so Position is the top middle of the block. Shadow copies go
	 * onto node before the main label at the same z 4, so the main label draws over them. Only the
	 * main label is returned, and the black copies stay on node.
	 */
	CCLabel createText(String strText, ELabelType eStyle, CGSize dimensions, CGPoint Position, String strFont, float flFontSize, CCNode node)
	{
		if (eStyle == ELabelType.ELT_SHADOW || eStyle == ELabelType.ELT_OUTLINE)
		{
			// Both styles use a one-unit offset.
			final float flDistance = (eStyle == ELabelType.ELT_OUTLINE ? 1.f : 1.f);
			
			CCLabel labelShadow;
			
			labelShadow = CCLabel.makeLabel(strText, dimensions, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
			labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			// Example: Position (100, 50) puts this copy at (101, 49), one unit right and one
			// down.
			labelShadow.setPosition(Position.x + flDistance, Position.y - flDistance);
			labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
			node.addChild(labelShadow, 4);

			// Outline adds the three remaining diagonal copies, so black text surrounds the label
			// at (±1, ±1).
			if (eStyle == ELabelType.ELT_OUTLINE)
			{
				labelShadow = CCLabel.makeLabel(strText, dimensions, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
				labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
				labelShadow.setPosition(Position.x - flDistance, Position.y + flDistance);
				labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
				node.addChild(labelShadow, 4);

				labelShadow = CCLabel.makeLabel(strText, dimensions, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
				labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
				labelShadow.setPosition(Position.x - flDistance, Position.y - flDistance);
				labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
				node.addChild(labelShadow, 4);

				labelShadow = CCLabel.makeLabel(strText, dimensions, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
				labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
				labelShadow.setPosition(Position.x + flDistance, Position.y + flDistance);
				labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
				node.addChild(labelShadow, 4);
			}
		}

		CCLabel labelText;
		
		labelText = CCLabel.makeLabel(strText, dimensions, CCLabel.TextAlignment.CENTER, strFont, flFontSize);
		labelText.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		labelText.setPosition(Position);
		node.addChild(labelText, 4);

		return labelText;		
	}
	
	/**
	 * Uses the default font at DEFAULT_FONT_SIZE times the device scale adjustment, with no
	 * wrapping dimensions.
	 */
	CCLabel createText(String strText, ELabelType eStyle, CGPoint Position, CCNode node)
	{
		return createText(strText, eStyle, Position,
				UtilityManager.getDefaultFontCachedFast(),
				MainActivity.DEFAULT_FONT_SIZE * MainActivity.getDeviceScaleAdjustment(), node);
	}
	
	/**
	 * Unwrapped variant of the method above. Labels take their natural size, with the same
	 * top-centre anchor, offsets and z order.
	 */
	CCLabel createText(String strText, ELabelType eStyle,CGPoint Position, String strFont, float flFontSize, CCNode node)
	{
		if (eStyle == ELabelType.ELT_SHADOW || eStyle == ELabelType.ELT_OUTLINE)
		{
			final float flDistance = (eStyle == ELabelType.ELT_OUTLINE ? 1.f : 1.f);
			
			CCLabel labelShadow;
			
			labelShadow = CCLabel.makeLabel(strText, strFont, flFontSize);
			labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
			labelShadow.setPosition(Position.x + flDistance, Position.y - flDistance);
			labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
			node.addChild(labelShadow, 4);

			if (eStyle == ELabelType.ELT_OUTLINE)
			{
				labelShadow = CCLabel.makeLabel(strText, strFont, flFontSize);
				labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
				labelShadow.setPosition(Position.x - flDistance, Position.y + flDistance);
				labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
				node.addChild(labelShadow, 4);

				labelShadow = CCLabel.makeLabel(strText, strFont, flFontSize);
				labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
				labelShadow.setPosition(Position.x - flDistance, Position.y - flDistance);
				labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
				node.addChild(labelShadow, 4);

				labelShadow = CCLabel.makeLabel(strText, strFont, flFontSize);
				labelShadow.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
				labelShadow.setPosition(Position.x + flDistance, Position.y + flDistance);
				labelShadow.setColor(ccColor3B.ccc3(0, 0, 0));
				node.addChild(labelShadow, 4);
			}
		}

		CCLabel labelText;
		
		labelText = CCLabel.makeLabel(strText, strFont, flFontSize);
		labelText.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		labelText.setPosition(Position);
		node.addChild(labelText, 4);

		return labelText;			
	}
	
	/**
	 * Creates and attaches the three overlay layers. The transmission and purchase layers share z
	 * 30, so the purchase layer, added later, draws above the transmission layer.
	 */
	public PlacementScene()
	{
		// ======  Notification Layer
		m_layNotify = CCLayer.node();
		m_layNotify.setIsTouchEnabled(true);
		addChild(m_layNotify, MainActivity.LAYER_NOTIFY);

		m_fShouldUnpause = true;
		m_flTimeSinceDismissed = 999.f;	// start high
		
		// ====== Achievement Layer (Broadcast Layer)
		m_layTransmission = CCLayer.node();
		m_layTransmission.setIsTouchEnabled(true);
		addChild(m_layTransmission, 30);

		// ======  Purchase Layer
		m_layPurchase = CCLayer.node();
		m_layPurchase.setIsTouchEnabled(true);
		addChild(m_layPurchase, 30);

		m_strStartupHint = null;
		m_strBackgroundImage = null;
	}
	
	/**
	 * Stops the notificationsUpdate schedule and evicts the current background texture from the
	 * shared cache before the base cleanup runs.
	 */
	@Override
	public void cleanup()
	{
		unschedule("notificationsUpdate");
		
		// Destroy texture at this point
		if (m_strBackgroundImage != null)
		{
			CCTextureCache.sharedTextureCache().removeTexture(m_strBackgroundImage);
		}
		
		super.cleanup();
	}
	
	void setHint(String strHint)
	{
		// Save the hint
		m_strStartupHint = strHint;
	}
	
	
	// ========  Text
	
	float addTextLine(String strFirst, String strLast, float flY, CCLayer layer)
	{
		ccColor3B colGrey = UtilityManager.getColor("grey90");
		return addTextLine(strFirst, strLast, flY, layer, colGrey); 
	}

	float addTextLine(String strFirst, String strLast, float flY, CCLayer layer, ccColor3B colText)
	{
		// The default width is 87.5% of the minor dimension, which leaves a 6.25% margin on each
		// side.
		float flWidth = MainActivity.SCREEN_MINOR * 0.8750f;
		return addTextLine(strFirst, strLast, flY, layer, colText, flWidth);
	}
	
	/**
	 * Draws a leader line on layer at baseline flY. strFirst is left-aligned at the left margin
	 * and strLast is right-aligned at the right edge, with " ." pairs filling the gap. Widths are
	 * measured with an Android Paint in bold serif. The height of the right-hand label is
	 * returned, which can be used to step flY to the next line.
	 */
	float addTextLine(String strFirst, String strLast, float flY, CCLayer layer, ccColor3B colText, float flWidth)
	{
		// Example: on a 1920-high screen flScaleY is 2, so the font size is 48.
		final float flScaleY = MainActivity.SCREEN_MAJOR / 960.f;

		final float flMaxWidth = flWidth;
		final float flFontSize = 24 * flScaleY;
		final String strFont = "serif";
		// Pad the x spacing to fill out the line
		final String strPadding = " ";
		String strDot = strPadding + ".";

		// Load bold font into Android Paint object, leach the metrics
		Typeface typeface = Typeface.create(strFont, Typeface.BOLD);
		Paint textPaint = new Paint();
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(flFontSize);
		textPaint.setAntiAlias(true);
		
		Rect sizeDot = new Rect(0,0,0,0);
		// Rect.right from getTextBounds serves as the width of each measured string.
		textPaint.getTextBounds(strDot, 0, strDot.length(), sizeDot);
		
		String strRest = strDot + strLast;
		Rect sizeText1 = new Rect(0,0,0,0);			// string widths
		textPaint.getTextBounds(strFirst, 0, strFirst.length(), sizeText1);
		Rect sizeText2 = new Rect(0,0,0,0);
		textPaint.getTextBounds(strRest, 0, strRest.length(), sizeText2);
		
		// Each pass adds one " ." pair and re-measures strRest. It stops once the first text, the
		// padded rest and one more pair would reach flMaxWidth, so the two texts end just under
		// flMaxWidth, within about one pair of it. Example: with width 560, first 200, initial
		// rest 100 and a pair of 20, pairs are added until the rest is 340, and the line spans
		// 540.
		while (sizeText1.right + sizeText2.right + sizeDot.right < flMaxWidth)
		{
			strDot = strDot + strPadding + ".";
			strRest = strDot + strLast;
			textPaint.getTextBounds(strRest, 0, strRest.length(), sizeText2);
		}
		
		CCLabel labelText;
		
	    labelText = CCLabel.makeLabel(strFirst, strFont, flFontSize);
	    labelText.setColor(colText);
		labelText.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		// The left label's bottom-left corner sits at the left margin. The right label below
		// anchors its bottom-right corner at the margin plus flMaxWidth.
		labelText.setPosition((MainActivity.SCREEN_MINOR-flMaxWidth)/2, flY);
		layer.addChild(labelText);
		
	    labelText = CCLabel.makeLabel(strRest, strFont, flFontSize);
	    labelText.setColor(colText);
		labelText.setAnchorPoint(CGPoint.ccp(1.0f, 0.0f));
		labelText.setPosition(((MainActivity.SCREEN_MINOR-flMaxWidth)/2) + flMaxWidth, flY);
		layer.addChild(labelText);

		CGSize sizeLabel = labelText.getContentSize();
		return sizeLabel.height;
	}


	// =========== Notifications
	public boolean notificationsAreActive()
	{
		// Reports no active notifications.
		return false;
	}
	
	/**
	 * Records whether closing a notification should resume the director. The flag is false when
	 * the director was already paused, so an existing pause is kept. This method does not pause
	 * the director itself.
	 */
	void localPauseForNotification()
	{
		CCDirector director = CCDirector.sharedDirector();
		
		// Check the director for paused state
		if (director.getIsPaused())
		{
			// Set the flag
			m_fShouldUnpause = false;
		}
		else
		{
			// Not paused yet -- unpause after closing
			m_fShouldUnpause = true;
		}
	}
	
	/**
	 * Resumes a paused director on close only when it was not paused beforehand and the game is
	 * not over. Game over is checked only while a GameScene is running, and when it holds the
	 * director is resumed whatever the flag says. Afterwards the flag returns to true and the
	 * dismissal timer restarts at zero.
	 */
	void doCloseNotification(Object idSender)
	{
		Log.d("FZ", "Closing Notification.");
		
		// Unpause the director if appropriate

		CCDirector director = CCDirector.sharedDirector();
		boolean fOver = false;
		if (director.getRunningScene() instanceof GameScene)
		{
			fOver = GameLogic.isGameOver();
		}
		if (m_fShouldUnpause && !fOver)
		{
			if (director.getIsPaused())
			{
				director.resume();
			}
		}
		else if (fOver)
		{
			// Just make sure this is off...
			director.resume();
		}
		
		m_fShouldUnpause = true;		// turn this back on
		
		// Reset the time since dismissal
		m_flTimeSinceDismissed = 0.f;	// starts low, then goes up
	}

	/**
	 * No-op selector for a touch or action target that should do nothing.
	 */
	void localDoNothing(Object idSender)
	{
	}

	/**
	 * Slides a tinted, semi-transparent bubble with strMessage in from the right edge of the
	 * notification layer. It holds for two seconds, slides back out, is removed by
	 * suicideC2DSprite, and the hiss sound plays. An empty message returns before anything is
	 * logged or drawn. A null strColor falls back to bluePale0, but strMessage itself must not be
	 * null.
	 */
	void doBubbleMessage(String strMessage, String strColor)
	{
		if (strMessage.length() < 1)
		{
			return;
		}
		
		Log.d("FZ", "Bubble -- " + strMessage);
		
		final float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		final float flAdjustDown = 0.05f;
		
		final String strColorDefault = "bluePale0";
		if (strColor == null)
		{
			strColor = strColorDefault;
		}
		ccColor3B colorBlue = UtilityManager.getColor(strColor);
			
		// create nodeBubble
		C2DSprite nodeParent = new C2DSprite();
		m_layNotify.addChild(nodeParent);
		
		// The bubble's left edge starts at the right screen edge, so it stays off screen until the
		// slide runs.
		float flXPos = MainActivity.SCREEN_MINOR;
		// Example: on a 960-high screen the seam between the halves sits at 960 × 0.766667, which
		// is about 736.
		final float flYPos = MainActivity.SCREEN_MAJOR * (0.816667f - flAdjustDown);

		// Top
		C2DSprite sprPanel = new C2DSprite("text_bubble_top.png", true);
		sprPanel.setAnchorPoint(CGPoint.ccp(0, 0));
		sprPanel.setPosition(flXPos, flYPos);
		sprPanel.setColor(colorBlue);
		sprPanel.setOpacity(192);
		nodeParent.addChild(sprPanel);
		sprPanel.setScale(flScaleX);
		
		// Bottom
		C2DSprite sprPanel1 = new C2DSprite("text_bubble_bottom.png", true);
		sprPanel1.setAnchorPoint(CGPoint.ccp(0, 1));
		sprPanel1.setPosition(flXPos, flYPos);
		sprPanel1.setColor(colorBlue);
		sprPanel1.setOpacity(192);
		nodeParent.addChild(sprPanel1);
		sprPanel1.setScale(flScaleX);
			
		// Add message
		flXPos += (20*flScaleX);									// for padding
		// The bubble slides in by 80% of its scaled width, so a fifth stays off screen, and the
		// text wraps at 85% of that distance. Example: a 640-wide bubble at scale 1 slides 512 and
		// wraps at 435.2.
		float flSlideOutWidth = sprPanel1.getContentSize().width * flScaleX * 0.8f;
		float flMaxWidth = flSlideOutWidth * 0.85f;
		C2DText text = new C2DText(strMessage, "cooper", 26.f * flScaleX, flMaxWidth);
		text.setAnchorPoint(CGPoint.ccp(0, 0.5f));
		text.setPosition(flXPos, flYPos);
		nodeParent.addChild(text);

		// Add a slide-out action
		float flDuration = 0.5f;
		CGPoint posMove = CGPoint.make(-flSlideOutWidth, 0);
		// Ease-out at rate 3. reverse() builds the move back by the same offset.
		CCFiniteTimeAction actionSlideLeft = CCEaseOut.action(CCMoveBy.action(flDuration, posMove), 3.f);
		CCFiniteTimeAction actionDelay = CCDelayTime.action(2.f);
		CCFiniteTimeAction actionSlideRight = actionSlideLeft.reverse();
		// Kill it now...
		CCFiniteTimeAction actionDie = CCCallFunc.action(nodeParent, "suicideC2DSprite");
		
		// The parent node is what moves, so both bubble halves and the text travel together.
		nodeParent.runAction(CCSequence.actions(actionSlideLeft, actionDelay, actionSlideRight, actionDie));
		
		SoundManager.playSound("hiss");
	}
	
	/**
	 * Builds an info panel directly on the notification layer. It has top, stretched middle and
	 * bottom bubble pieces tinted panelBlue, a title, the message split into paragraphs, and an OK
	 * button whose touch calls selector on obTarget. Positions are fixed fractions of the screen
	 * rather than measured from the pieces, and this method keeps no reference to the parts it
	 * adds.
	 */
	void createInfoPanel(String strTitle, String strMessage, String selector, CCNode obTarget)
	{
		final float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
		final float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		final float flScaleY = MainActivity.SCREEN_MAJOR / 960.f;
		
		ccColor3B colorBlue = UtilityManager.getColor("panelBlue");

		// Top -- usually full size
		C2DSprite sprPanel = new C2DSprite("text_bubble_top.png", true);
		sprPanel.setAnchorPoint(CGPoint.ccp(0.5f, 0));
		sprPanel.setPosition(MainActivity.SCREEN_MINOR / 2.f, MainActivity.SCREEN_MAJOR * (1-0.3125f));
		sprPanel.setColor(colorBlue);
		m_layNotify.addChild(sprPanel);
		sprPanel.setScale(flScaleX);
		
		
		// Middle -- scaled band between top and bottom
		C2DSprite sprPanel1 = new C2DSprite("text_bubble_middle.png", true);
		sprPanel1.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
		sprPanel1.setPosition(MainActivity.SCREEN_MINOR*0.5f, MainActivity.SCREEN_MAJOR*0.689583f);
		sprPanel1.setAllowAliasing(true);
		sprPanel1.setColor(colorBlue);
		// The middle strip is stretched vertically by 152 times the y scale to form the band
		// between the top and bottom pieces.
		sprPanel1.setScaleY(152*flScaleY);
		sprPanel1.setScaleX(flScaleX);
		m_layNotify.addChild(sprPanel1);
		
		// Bottom
		C2DSprite sprPanel2 = new C2DSprite("text_bubble_bottom.png", true);
		sprPanel2.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
		sprPanel2.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.375f);
		sprPanel2.setColor(colorBlue);
		sprPanel2.setScale(flScaleX);
		m_layNotify.addChild(sprPanel2);
		
		// Title
		C2DText textTitle = new C2DText(strTitle, "cooper", 36 * flScaleX);
		textTitle.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		textTitle.setPosition(MainActivity.SCREEN_MINOR / 2.f, MainActivity.SCREEN_MAJOR * 0.71833f);
		m_layNotify.addChild(textTitle);
		
		
		// Text panel
		String strParagraphs[] = strMessage.split("\u2028");
		CGSize sizePage = CGSize.make(MainActivity.SCREEN_MINOR*0.8f, MainActivity.SCREEN_MAJOR*0.85f);

		// Paragraphs
		float flYBonus = 0;
		float flLineSpacing = 9*flScaleX;
		ArrayList<CCLabel> aLabels = new ArrayList<CCLabel>();
		for (String strOneParagraph : strParagraphs)
		{
			if (!strOneParagraph.equals(""))
			{
				CCLabel labelText = UtilityManager.createTextRegion(strOneParagraph, sizePage, 31*flScaleX);
				labelText.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
				
				m_layNotify.addChild(labelText);
				aLabels.add(labelText);
				
				CGSize sizeText = labelText.getContentSize();
				flYBonus += sizeText.height + flLineSpacing;
			}
		}
		
		// Lay out all the labels, top to bottom
		float flOffset = flYBonus / 2.f;		// adjustment for centered
		for (CCLabel label : aLabels)
		{
			label.setPosition(MainActivity.SCREEN_MINOR*0.5f, (MainActivity.SCREEN_MAJOR*0.541666f) + flOffset);
			CGSize sizeText = label.getContentSize();
			flOffset -= (sizeText.height + flLineSpacing);
		}

		// Button -- attached directly to bottom of panel
		C2DButton buttonOK = new C2DButton("panel_button_short.png");
		buttonOK.setPosition(MainActivity.SCREEN_MINOR*0.5f, MainActivity.SCREEN_MAJOR*0.355f);
		buttonOK.addTouchTarget(selector, obTarget);
		buttonOK.setTextColor(ccColor3B.ccc3(255, 255, 255));	
		// The OK label is nudged down by five units times the device scale adjustment.
		buttonOK.setText("OK", CGPoint.ccp(0, 0-5*flScaleAdjust), CCLabel.TextAlignment.CENTER);
		m_layNotify.addChild(buttonOK);
		buttonOK.setDefaultScale(flScaleX);
	}
	
	/**
	 * Shrinks the tagged alert panel to 10% while it fades over 0.2 s, then removes it through
	 * suicideC2DSprite. With no panel present it does nothing, so a second call has no further
	 * effect. The panel keeps its tag until it is removed, so a createAlertPanel call during the
	 * animation still finds it and adds nothing.
	 */
	public void closeAlertPanel()
	{
		CCNode nodeFound = m_layNotify.getChildByTag(TAG_ALERT_PANEL);
		if (nodeFound == null)
		{
			// Already took care of it, probably from a second button
		}
		else
		{
			final float flDuration = 0.2f;

			// Shrink and fade, like entering a wormhole...
			CCFiniteTimeAction actionShrink = CCEaseIn.action(CCScaleTo.action(flDuration, 0.1f));
			CCFiniteTimeAction actionFadeOut = CCFadeOut.action(flDuration);
			CCFiniteTimeAction actionFirst = CCSpawn.actions(actionShrink, actionFadeOut);
			CCFiniteTimeAction actionDie = CCCallFunc.action(nodeFound, "suicideC2DSprite");
			nodeFound.runAction(CCSequence.actions(actionFirst, actionDie));
		}
	}
	
	/**
	 * Touch handler for both alert buttons. The sender's tag, 1 or 2, picks which stored selector
	 * and target to call, and the panel node is passed as the argument. A missing selector or
	 * target only skips the call. Both slots are cleared before the close animation starts,
	 * whichever button was pressed.
	 */
	public void touchAlertButton(Object idOb)
	{
		CCNode nodeFound = m_layNotify.getChildByTag(TAG_ALERT_PANEL);
		if (nodeFound == null)
		{
			Log.e("FZ", "Touched alert panel, but the panel doesn't exist!");
		}
		else
		{
			C2DButton button = (C2DButton)idOb;
			
			if (button != null && button instanceof C2DButton)
			{
				String strSelector = null;
				CCNode nodeSelector = null;
	
				// This is where the button tag becomes very important
				if (button.getTag() == 1)
				{
					strSelector = m_strSelector1;
					nodeSelector = m_nodeTarget1;
				}
				else if (button.getTag() == 2)
				{
					strSelector = m_strSelector2;
					nodeSelector = m_nodeTarget2;
				}
				
				if (strSelector != null && nodeSelector != null)
				{
					nodeSelector.performSelector(strSelector, nodeFound);
				}
				
				m_strSelector1 = null;
				m_nodeTarget1 = null;
				m_strSelector2 = null;
				m_nodeTarget2 = null;
				
				closeAlertPanel();
				
			}
			else
			{
				Log.e("FZ", "Touched alert panel, but no valid button!");
			}
		}
	}
	
	/**
	 * Builds an alert panel only when none tagged TAG_ALERT_PANEL exists; otherwise the whole call
	 * is ignored, button callbacks included. The panel is an empty sprite holding top, stretched
	 * middle and bottom pieces, and their measured heights set its content size. Title, paragraphs
	 * and buttons are then placed as fractions of that size. A null strButtonText2 gives one
	 * centred button; otherwise a second button is added and obTarget2 and selector2 are stored.
	 */
	void createAlertPanel(String strTitle, String strMessage, String strButtonText1, String selector1, CCNode obTarget1, String strButtonText2, String selector2, CCNode obTarget2)
	{
		CCNode nodeFound = m_layNotify.getChildByTag(TAG_ALERT_PANEL);
		if (nodeFound == null)
		{
			final float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
			final float flScaleY = MainActivity.SCREEN_MAJOR / 960.f;
			
			ccColor3B colorBlue = UtilityManager.getColor("bluePale0");		// like panelBlue, but brighter

			// Make it ready to hold the other thingies
			C2DSprite sprPanel = new C2DSprite();
			sprPanel.setAnchorPoint(0.5f, 0.5f);
			sprPanel.setPosition(MainActivity.SCREEN_MINOR*0.5f, MainActivity.SCREEN_MAJOR*0.5f);
			m_layNotify.addChild(sprPanel);
			// The tag keeps this panel single and lets the touch and close handlers find it.
			sprPanel.setTag(TAG_ALERT_PANEL);
			
			CGSize sizePanel = CGSize.make(0, 0);		// calc as we go
		
			// Top
			C2DSprite sprTop = new C2DSprite("text_bubble_top.png", true);
			sprTop.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
			sprTop.setColor(colorBlue);
			sprPanel.addChild(sprTop);
			sprTop.setScale(flScaleX);
		
			CGSize sizeBubble = sprTop.getContentSize();
			sizePanel.width = sizeBubble.width * flScaleX;
			// Top and bottom heights are multiplied by flScaleX because setScale scaled them
			// uniformly. The middle uses its actual y scale instead.
			sizePanel.height += sizeBubble.height * flScaleX;

			
			// Middle
			C2DSprite sprMiddle = new C2DSprite("text_bubble_middle.png", true);
			sprMiddle.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			sprMiddle.setAllowAliasing(true);
			sprMiddle.setColor(colorBlue);
			sprMiddle.setScaleY(152 * flScaleY);
			sprMiddle.setScaleX(flScaleX);
			sprPanel.addChild(sprMiddle);
			
			sizeBubble = sprMiddle.getContentSize();
			sizePanel.height += sizeBubble.height * sprMiddle.getScaleY();
			
			// Bottom
			C2DSprite sprBottom = new C2DSprite("text_bubble_bottom.png", true);
			sprBottom.setAnchorPoint(CGPoint.ccp(0.5f, 0));
			sprBottom.setColor(colorBlue);
			sprBottom.setScale(flScaleX);
			sprPanel.addChild(sprBottom);
		
			sizeBubble = sprBottom.getContentSize();
			sizePanel.height += sizeBubble.height * flScaleX;
			
			sprPanel.setContentSize(sizePanel);
			// Positions are set only once the total size is known: the top hangs from the top
			// edge, the bottom sits on the bottom edge, and the middle is centred.
			sprMiddle.setPosition(sizePanel.width * 0.5f, sizePanel.height * 0.5f);
			sprTop.setPosition(sizePanel.width * 0.5f, sizePanel.height);
			sprBottom.setPosition(sizePanel.width * 0.5f, 0);
				
	
			// Title
			C2DText textTitle = new C2DText(strTitle, "cooper", 36 * flScaleX);
			textTitle.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			textTitle.setPosition(sizePanel.width * 0.5f, sizePanel.height * 0.9f);
			sprPanel.addChild(textTitle);
			
		
			// Text panel
			String strParagraphs[] = strMessage.split("\u2028");
			CGSize sizePage = CGSize.make(sizePanel.width * 0.90f, sizePanel.height * 0.95f);
	
			// Paragraphs
			float flYBonus = 0;
			float flLineSpacing = 9*flScaleX;
			ArrayList<CCLabel> aLabels = new ArrayList<CCLabel>();
			for (String strOneParagraph : strParagraphs)
			{
				if (!strOneParagraph.equals(""))
				{
					CCLabel labelText = UtilityManager.createTextRegion(strOneParagraph, sizePage, 31*flScaleX);
					labelText.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));

					sprPanel.addChild(labelText);
					aLabels.add(labelText);
					
					CGSize sizeText = labelText.getContentSize();
					flYBonus += sizeText.height + flLineSpacing;
				}
			}
			
			// Lay out all the labels, top to bottom
			float flOffset = flYBonus / 2.f;		// adjustment for centered
			for (CCLabel label : aLabels)
			{
				// The paragraph block is centred on 60% of the panel height, using the same
				// two-pass centring as createInfoPanel.
				label.setPosition(sizePanel.width*0.5f, sizePanel.height*0.6f + flOffset);
				CGSize sizeText = label.getContentSize();
				flOffset -= (sizeText.height + flLineSpacing);
			}
	
			// Button(s) -- attached directly to bottom of panel
			C2DButton button1 = new C2DButton("panel_button_short.png");
			button1.addTouchTarget("touchAlertButton", this);
			button1.setTag(1);
			// Callbacks are stored in the scene rather than on the button, and touchAlertButton
			// reads them back by button tag.
			m_nodeTarget1  = obTarget1;
			m_strSelector1 = selector1;
			button1.setTextColor(ccColor3B.ccc3(255, 255, 255));
			button1.setText(strButtonText1, CGPoint.ccp(0, -2), CCLabel.TextAlignment.CENTER);
			sprPanel.addChild(button1);
			button1.setDefaultScale(flScaleX);
			if (strButtonText2 == null)
			{
				// One button -- in the center
				button1.setPosition(sizePanel.width*0.5f, sizePanel.height*0.15f);
			}
			else
			{
				// Two buttons -- to the left and to the right
				button1.setPosition(sizePanel.width*0.27f, sizePanel.height*0.15f);
				
				C2DButton button2 = new C2DButton("panel_button_short.png");
				button2.setPosition(sizePanel.width*0.73f, sizePanel.height*0.15f);
				button2.addTouchTarget("touchAlertButton", this);
				button2.setTag(2);
				m_nodeTarget2 = obTarget2;
				m_strSelector2 = selector2;
				button2.setTextColor(ccColor3B.ccc3(255, 255, 255));	
				button2.setText(strButtonText2, CGPoint.ccp(0, -2), CCLabel.TextAlignment.CENTER);
				sprPanel.addChild(button2);
				button2.setDefaultScale(flScaleX);
			}

			// The panel starts invisible at zero scale. It fades in during the first 0.1 s of a
			// 0.2 s grow to 1.2, then eases back to 1.0 over 0.1 s.
			sprPanel.setScale(0);
			sprPanel.setOpacity(0);
			
			final float flDuration = 0.2f;
			CCFiniteTimeAction actionGrow = CCEaseIn.action(CCScaleTo.action(flDuration, 1.2f));
			CCFiniteTimeAction actionFadeIn = CCFadeIn.action(flDuration * 0.5f);
			CCFiniteTimeAction actionFirst = CCSpawn.actions(actionGrow, actionFadeIn);
			CCFiniteTimeAction actionShrink = CCEaseOut.action(CCScaleTo.action(flDuration * 0.5f, 1.0f));
			sprPanel.runAction(CCSequence.actions(actionFirst, actionShrink));
		}
	}

	
	
	
	// Arrow
	
	public C2DSprite createArrow(float flAngle)
	{
		final float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		// The arrow is anchored at its right edge and is not added to any parent here. Negating
		// the angle turns cocos2d's clockwise rotation into counter-clockwise degrees, matching
		// createPopup's convention of 0 for right and 90 for up.
		C2DSprite sprArrow = new C2DSprite("arrow.png", true);
		sprArrow.setAnchorPoint(1, 0.5f);
		sprArrow.setRotation(-flAngle);
		sprArrow.setScale(0);
		sprArrow.setOpacity(0);
		
		final float flDuration = 0.2f;
		CCFiniteTimeAction actionGrow = CCEaseIn.action(CCScaleTo.action(flDuration, 1.2f * flScaleX));
		CCFiniteTimeAction actionFadeIn = CCFadeIn.action(flDuration * 0.5f);
		CCFiniteTimeAction actionFirst = CCSpawn.actions(actionGrow, actionFadeIn);
		CCFiniteTimeAction actionShrink = CCEaseOut.action(CCScaleTo.action(flDuration * 0.5f, 1.0f * flScaleX));

		// After the pop-in finishes, CCCallFuncN hands the arrow node itself to arrowPoint, which
		// starts the endless nudge.
		CCFiniteTimeAction actionFunc = CCCallFuncN.action(this, "arrowPoint");
		sprArrow.runAction(CCSequence.actions(actionFirst, actionShrink, actionFunc));
		
		return sprArrow;
	}
	
	public void arrowPoint(Object obArrow)
	{
		// Moves the arrow forward and back by its bounding-box width along its rotation axis,
		// forever. Undoing the negation from createArrow recovers the original angle in radians.
		C2DSprite sprArrow = (C2DSprite)obArrow;
		
		float flAngle = (float) ((-sprArrow.getRotation() * Math.PI)/180);		// arrow rotation is in degrees, so convert to radians

		// Calculate x and y values of movement vector
		CGSize sizeArrow = sprArrow.getBoundingBox().size;		// "effective" size
		float flDistance = sizeArrow.width;
		// The move is the negative of the angle's direction. Example: an angle of 0 and a 40-wide
		// box give (-40, 0), so the arrow slides 40 left and back once a second.
		CGPoint vMove = CGPoint.ccp((float) (-Math.cos(flAngle) * flDistance), (float) (-Math.sin(flAngle) * flDistance));
		
		// Move the arrow forward and back
		CCIntervalAction actionForward = CCEaseInOut.action(CCMoveBy.action(0.5f, vMove), 1.f);
		CCRepeatForever actionRepeat = CCRepeatForever.action(CCSequence.actions(actionForward, actionForward.reverse()));

		sprArrow.runAction(actionRepeat);
	}

	
	// Popup window
	
	public C2DButton createPopup(String strText, float flAngle, CGPoint pLocation, CCNode nodeParent)
	{
		final float flScaleX = MainActivity.SCREEN_MINOR / 640.f;
		
		// The popup is a button holding the arrow and a semi-transparent bubble with wrapped text.
		// The arrow's content size is multiplied by flScaleX here to get its drawn size.
		C2DSprite sprArrow = createArrow(flAngle);
		CGSize sizeArrow = sprArrow.getContentSize();
		sizeArrow.width *= flScaleX;
		sizeArrow.height *= flScaleX;
		
		//====== Construct the popup content (to be put into a button)
		// 1 PopUp
		//	a Top
		//	b	Text
		//  c Bottom
		
		C2DSprite sprPopup = new C2DSprite();
		ccColor3B colorBlue = UtilityManager.getColor("bluePale0");		// like panelBlue, but brighter

		// Top
		C2DSprite sprTop = new C2DSprite("text_bubble_top.png", true);
		sprTop.setAnchorPoint(CGPoint.ccp(0.5f, 0));
		sprTop.setColor(colorBlue);
		sprTop.setOpacity(192);
		sprPopup.addChild(sprTop);
		sprTop.setScale(0.66f * flScaleX);
	
		// Bottom
		C2DSprite sprBottom = new C2DSprite("text_bubble_bottom.png", true);
		sprBottom.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
		sprBottom.setColor(colorBlue);
		sprBottom.setOpacity(192);
		sprPopup.addChild(sprBottom);
		sprBottom.setScale(0.66f * flScaleX);
		
		// Size it, lay it out
		CGSize sizeTop = sprTop.getBoundingBox().size;
		CGSize sizeBottom = sprBottom.getBoundingBox().size;
		CGSize sizePopup = CGSize.make(sizeTop.width, sizeTop.height + sizeBottom.height);		// cheesy assumption, but works for now
		sprPopup.setContentSize(sizePopup);
		sprTop.setPosition(sizePopup.width * 0.5f, sizePopup.height * 0.5f);
		sprBottom.setPosition(sizePopup.width * 0.5f, sizePopup.height * 0.5f);
		
		
		// Add text
		C2DText text = new C2DText(strText, "cooper", 21f * flScaleX, sizePopup.width*0.8f);
		text.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		text.setPosition(sizeTop.width * 0.5f, sizeTop.height);
		sprPopup.addChild(text);

		
		//====== Construct the button
		// a Arrow
		// b Popup
		
		// Calculate the bounding box
		CGSize sizeButton = CGSize.make(sizePopup.width + sizeArrow.width*4, sizePopup.height + sizeArrow.height*4);

		// Find placement relative to center -- vector from center to where it should be as fraction of half width/height
		// In degrees (angle 0 = right, 90 = top, etc.)
		float flRadianAngle = (float) (flAngle * Math.PI / 180);
		float flCos = (float) Math.cos(flRadianAngle);
		float flSin = (float) Math.sin(flRadianAngle);
		// Maps the angle onto the box as fractions (0.5 + 0.5 cos, 0.5 + 0.5 sin). Example: 0°
		// gives (1, 0.5), the right middle, and 90° gives (0.5, 1), the top centre.
		CGPoint vArrowDirection = CGPoint.ccp(0.5f*flCos + 0.5f, 0.5f*flSin + 0.5f);
		CGPoint pPositionArrow = CGPoint.ccp(vArrowDirection.x * sizeButton.width, vArrowDirection.y * sizeButton.height);
		
		C2DButton button = new C2DButton();
		button.setContentSize(sizeButton);
		button.addChild(sprArrow);
		sprArrow.setPosition(pPositionArrow);
		// Using that same fraction as the button's anchor puts the arrow's anchor point exactly at
		// pLocation. The centred popup therefore lies on the side opposite flAngle.
		button.setAnchorPoint(vArrowDirection);
		nodeParent.addChild(button);
		button.setPosition(pLocation);

		
		CGPoint pPositionPopup = CGPoint.make(sizeButton.width * 0.5f, sizeButton.height*0.5f);
		button.addChild(sprPopup);
		sprPopup.setPosition(pPositionPopup);
		// Touching anywhere on the popup removes it through closePopup.
		button.setTag(TAG_POPUP);
		button.addTouchTarget("closePopup", this);
		
		// Same pop-in as the alert panel. Scaling is about the anchor, so the popup grows out from
		// pLocation.
		button.setScale(0);
		button.setOpacity(0);
		
		final float flDuration = 0.2f;
		CCFiniteTimeAction actionGrow = CCEaseIn.action(CCScaleTo.action(flDuration, 1.2f));
		CCFiniteTimeAction actionFadeIn = CCFadeIn.action(flDuration * 0.5f);
		CCFiniteTimeAction actionFirst = CCSpawn.actions(actionGrow, actionFadeIn);
		CCFiniteTimeAction actionShrink = CCEaseOut.action(CCScaleTo.action(flDuration * 0.5f, 1.0f));
		button.runAction(CCSequence.actions(actionFirst, actionShrink));

		return button;
	}
	
	public void closePopup(Object idButton)
	{
		C2DButton button = (C2DButton)idButton;
		
		// Removing with cleanup also stops actions on the button and its children, including the
		// arrow's endless nudge.
		button.getParent().removeChild(button, true);
	}
	
	
	// ====  Generic screen objects
	
	public C2DSprite createPanel(ccColor3B colorPanel, float flWidthScale, float flMiddleHeight)
	{
		final float flScaleY = MainActivity.SCREEN_MAJOR / 960.f;
		final float flScaleX = MainActivity.SCREEN_MINOR / 640.f;

		// Make it ready to hold the other thingies
		C2DSprite sprPanel = new C2DSprite();
		sprPanel.setAnchorPoint(0.5f, 0.5f);
		
		// Top
		C2DSprite sprTop = new C2DSprite("text_bubble_top.png", true);
		sprTop.setAnchorPoint(CGPoint.ccp(0.5f, 1.f));
		sprTop.setColor(colorPanel);
		sprPanel.addChild(sprTop);
		sprTop.setScale(flScaleX * flWidthScale);
	
		CGSize sizeTop = sprTop.getBoundingBox().size;

		// Middle
		C2DSprite sprMiddle = new C2DSprite("text_bubble_middle.png", true);
		sprMiddle.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		sprMiddle.setAllowAliasing(true);
		sprMiddle.setColor(colorPanel);
		sprMiddle.setScaleY(flMiddleHeight * flScaleY);
		sprMiddle.setScaleX(flScaleX * flWidthScale);
		sprPanel.addChild(sprMiddle);
		
		CGSize sizeMiddle = sprMiddle.getBoundingBox().size;
		
		// Bottom
		C2DSprite sprBottom = new C2DSprite("text_bubble_bottom.png", true);
		sprBottom.setAnchorPoint(CGPoint.ccp(0.5f, 0));
		sprBottom.setColor(colorPanel);
		sprBottom.setScale(flScaleX * flWidthScale);
		sprPanel.addChild(sprBottom);
	
		CGSize sizeBottom = sprBottom.getBoundingBox().size;
		
		
		// Calculate combined size
		// The pieces are stacked, so the panel is as wide as the widest of them.
		float flWidth = Math.max(sizeTop.width, Math.max(sizeMiddle.width, sizeBottom.width));
		// Example: a 400x40 top, a 400x300 middle and a 400x40 bottom give a 400x380 panel, with
		// the middle centred at height 190.
		float flHeight = sizeTop.height + sizeBottom.height + sizeMiddle.height;
		CGSize sizePanel = CGSize.make(flWidth, flHeight);
		sprPanel.setContentSize(sizePanel);
		
		// Then lay out everything based on it
		sprTop.setPosition(sizePanel.width * 0.5f, sizePanel.height);	// put the top at the top
		sprBottom.setPosition(sizePanel.width * 0.5f, 0);
		sprMiddle.setPosition(sizePanel.width * 0.5f, sizePanel.height * 0.5f);	// scaled to fill gap in middle

		return sprPanel;
	}
}
