/*
 * Makes a sprite act as a touch button. It registers with the shared touch dispatcher and
 * hit-tests each touch. While pressed it dims itself and its sprite children and shrinks, and it
 * fires a named selector on a target node either on touch-down or on release. A static timestamp
 * shared by every button throttles those selector calls, so of two calls within 0.25 seconds
 * across all buttons only the first runs. A click is wired with addTouchTarget and its timing
 * chosen with setClickOnTouchBegin, and cleanup removes the dispatcher registration.
 */
package com.bellelix.fingerzilla;

import android.util.Log;
import android.view.MotionEvent;

import java.util.List;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class C2DButton extends C2DSprite implements CCTouchDelegateProtocol, DefsManager.CreateableFromDefinition {

	CCSpriteFrame m_frameNormal;
	CCSpriteFrame m_frameHighlight;

	private CCNode m_idTouchBegin;
	Object m_idTouchEvent;
	String m_selTouchBegin;
	boolean m_fOnTouchBegin;
	boolean m_fHighlightsOnTouch;
	boolean m_fShrinkOnTouch;
	boolean m_fSelected;

	String m_strTouchSound;

	boolean enabled;
	String tagString;

	@Override
	public void initFromDefinition(Dictionary dictDef) {
		// Set before the parent reads the definition, so the parent's setup already sees the
		// icon-only flag.
		m_fIconOnly = true;
		super.initFromDefinition(dictDef);
	}

	@Override
	public void init() {
		//. m_colorText is only set once init has run
		if (m_colorText != null)
			return;
		super.init();

		// Registers for touch events with priority 0. The dispatcher holds this button until
		// cleanup removes it.
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);

		m_fSelected = false;
		m_selTouchBegin = null;
		m_label = null;

		m_fHighlightsOnTouch = true; //. highlight

		m_fOnTouchBegin = false;
		m_fShrinkOnTouch = true;
		m_colorText = ccColor3B.ccc3(0, 0, 0);
		tagString = null;

		m_strTouchSound = "default button";

		enabled = true;

	}

	public C2DButton(C2DSprite sprImage) {
		super();
		init();
		CGSize sizeImage = sprImage.getContentSize();
		// Example: a 40x20 image at scale 2 gives an 80x40 button, and the image is centred at
		// (40, 20) inside it.
		sizeImage = CGSize.make(sizeImage.width * sprImage.getScale(), sizeImage.height * sprImage.getScale());
		setContentSize(sizeImage);
		addChild(sprImage);
		sprImage.setPosition(sizeImage.width / 2.f, sizeImage.height / 2.f);
	}

	public C2DButton(String strFrame) {
		super();
		// Assumes a four-character extension: "play.png" becomes "play", and the highlight name
		// becomes "play_h.png".
		int nEnd = strFrame.length() - 4; //. get rid of ".png"
		String strTrimmed = strFrame.substring(0, nEnd);
		String strHighlightFrame = strTrimmed + "_h.png";
		m_frameNormal = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strFrame);
		m_frameHighlight = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strHighlightFrame);
		
		/*
		 * When there is no *_h.png named frame,
		 * use the normal frame as the highlight frame
		 */
		if (m_frameHighlight == null) {
			m_frameHighlight = m_frameNormal;
		}
		super.init(m_frameNormal);
	}

	public C2DButton(CCTexture2D texture) {
		super(texture);
		init();
	}

	public C2DButton() {
		super();
		init();
	}

	/**
	 * Seconds, shared by every button through the static timestamp below.
	 */
	static final double TIME_BETWEEN_CLICKS = 0.25;

	/**
	 * -1 means no button function has run yet.
	 */
	static long s_dateRanButtonFunction = -1;

	//. seconds since a button function last ran
	static double timeSinceButtonFunction() {
		double timeSinceClicked;
		// The first call records the current time and reports 999 seconds, so the first click
		// always passes the 0.25 s check.
		if (s_dateRanButtonFunction == -1) {
			s_dateRanButtonFunction = System.currentTimeMillis();
			timeSinceClicked = 999.f;
		} else {
			// Example: a stamp set 100 ms ago gives 0.1, which is not above TIME_BETWEEN_CLICKS,
			// so the caller skips the selector.
			timeSinceClicked = (System.currentTimeMillis() - s_dateRanButtonFunction) / 1000.0;
		}
		return timeSinceClicked;
	}

	static void setRunFunctionToNow() {
		s_dateRanButtonFunction = System.currentTimeMillis();
	}

	void setHighlightFrame(boolean fOn) {
		if (fOn) {
			setDisplayFrame(m_frameHighlight);
		} else {
			setDisplayFrame(m_frameNormal);
			// Turning the highlight off also restores the base colour that setHighlight may have
			// dimmed.
			setColor(m_colorDefault);
		}
	}

	void setHighlightsOnTouch(boolean fHighlights) {
		m_fHighlightsOnTouch = fHighlights;
	}

	@Override
	float getWorldRotation() {
		// Adds rotations up the whole parent chain; for example, 10 degrees inside a parent at 30
		// degrees gives 40.
		float flRotation = getRotation();
		CCNode nodeParent = getParent();
		while (nodeParent != null) {
			flRotation += nodeParent.getRotation();
			nodeParent = nodeParent.getParent();
		}
		return flRotation;
	}

	void setTagText(String strTag) {
		if (strTag != null)
			tagString = strTag;
	}

	void addTouchTarget(String selTouch, CCNode target) {
		m_selTouchBegin = selTouch;
		m_idTouchBegin = target;

	}

	void setClickOnTouchBegin(boolean fTrue) {
		m_fOnTouchBegin = fTrue;
	}

	@Override
	public void setScale(float s) {
		float flOldScale = getScale();
		super.setScale(s);

		// Keeps a custom hit area in step with the scale: a 100x50 override at old scale 1 becomes
		// 200x100 after setScale(2).
		if (m_sizeHitTestOverride != null) {
			setHitTestOverrideSize(CGSize.make(m_sizeHitTestOverride.width * s / flOldScale, m_sizeHitTestOverride.height * s / flOldScale));

		}
	}

	@Override
	public void setScaleX(float sx) {
		float flOldScaleX = getScaleX();
		super.setScaleX(sx);

		if (m_sizeHitTestOverride != null) {
			// Only the width follows the X scale; the height is kept.
			setHitTestOverrideSize(CGSize.make(m_sizeHitTestOverride.width * sx / flOldScaleX, m_sizeHitTestOverride.height));

		}

	}

	@Override
	public void setScaleY(float sy) {
		float flOldScaleY = getScaleY();

		super.setScaleY(sy);

		if (m_sizeHitTestOverride != null) {
			setHitTestOverrideSize(CGSize.make(m_sizeHitTestOverride.width, m_sizeHitTestOverride.height * sy / flOldScaleY));

		}

	}

	void setHighlight(boolean fOn) {

		// When setHighlightsOnTouch has turned highlighting off, pressing leaves all colours
		// untouched.
		if (m_fHighlightsOnTouch) {

			List<CCNode> children = getChildren();
			if (!fOn) {
				setColor(m_colorDefault);

				if (children != null) {
					for (CCNode nodeChild : children) {
						if (nodeChild instanceof C2DSprite) {
							C2DSprite sprChild = (C2DSprite) nodeChild;
							sprChild.setColor(ccColor3B.ccc3(255, 255, 255));
						}
					}
				}
			} else {
				// The pressed colour is half the base colour in each channel, so (200, 100, 50)
				// becomes (100, 50, 25). C2DSprite children go to mid grey and are reset to white
				// on release, not to any colour they had before.
				setColor(ccColor3B.ccc3(m_colorDefault.r / 2, m_colorDefault.g / 2, m_colorDefault.b / 2));

				if (children != null) {
					for (CCNode nodeChild : getChildren()) {
						if (nodeChild instanceof C2DSprite) {
							C2DSprite sprChild = (C2DSprite) nodeChild;
							sprChild.setColor(ccColor3B.ccc3(128, 128, 128));
						}
					}
				}
			}
		}
	}

	public boolean ccTouchesBegan(MotionEvent event) {
		if (!enabled)
			return false;
		// A miss returns false and changes no state.
		boolean fHitTest = hitTest(event);
		if (fHitTest) {
			m_fSelected = true;
			setHighlight(true);

			// In touch-down mode the selector fires here; otherwise ccTouchesEnded fires it.
			if (m_fOnTouchBegin) {
				double timeSinceClicked = timeSinceButtonFunction();
				if (m_selTouchBegin != null) {
					if (timeSinceClicked > TIME_BETWEEN_CLICKS) {
						if (m_idTouchBegin != null) {
							if (m_selTouchBegin != null) {
								m_idTouchBegin.performSelector(m_selTouchBegin, this);
							}
						}
						// The stamp is updated even when no target node is set, so a selector with
						// no target still blocks other buttons for 0.25 s.
						setRunFunctionToNow();
					}
				}
			}
			// The sound and the shrink happen on every hit, even when the click is throttled.
			SoundManager.playSound(m_strTouchSound);
			if (m_fShrinkOnTouch)
				animateShrink();

			m_idTouchEvent = event;
			return true;
		}

		return false;

	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return false;

	}

	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		if (!enabled)
			return false;
		// The release is not hit-tested, so any touch end after a pressed hit counts wherever the
		// finger lifts. Clearing m_fSelected makes it act only once.
		if (m_fSelected) {
			setHighlight(false);

			

			if (!m_fOnTouchBegin) {

				double timeSinceClicked = timeSinceButtonFunction();
				if (m_selTouchBegin != null) {
					if (timeSinceClicked > TIME_BETWEEN_CLICKS) {
						if (m_idTouchBegin != null) {
							if (m_selTouchBegin != null) {
								m_idTouchBegin.performSelector(m_selTouchBegin, this);
							}
						}
						setRunFunctionToNow();
					} else {
						Log.d("FZ", "Button -- skipping selector; time too short" + timeSinceClicked);
					}
				}
			}
			if (m_fSelected&&m_fShrinkOnTouch)
				animateGrow();
			m_fSelected = false;
			return true;
		}

		return false;
	}

	/**
	 * Gives every CCSprite child the same opacity, so an image added by the sprite constructor
	 * fades along with the button.
	 */
	public void setOpacity(int anOpacity) {
		super.setOpacity(anOpacity);

		if (getChildren() != null) {
			for (CCNode nodeChild : getChildren()) {
				if (nodeChild instanceof CCSprite) {
					CCSprite sprChild = (CCSprite) nodeChild;
					sprChild.setOpacity(anOpacity);
				}
			}
		}
	}

	void setShrinkOnTouch(boolean fTrue) {
		m_fShrinkOnTouch = fTrue;
	}

	void animateShrink() {
		float flSpeed = 0.15f;
		// Example: a default scale of 1.0 shrinks to 0.75 over 0.15 s. animateGrow returns to the
		// default scale, not to any scale set since.
		CCAction actionScaleDown = CCScaleTo.action(flSpeed, m_flScaleDefault * 0.75f, m_flScaleDefault * 0.75f);
		runAction(actionScaleDown);

	}

	void animateGrow() {
		float flSpeed = 0.15f;
		CCAction actionScaleUp = CCScaleTo.action(flSpeed, m_flScaleDefault * 1.f, m_flScaleDefault * 1.f);

		runAction(actionScaleUp);

	}

	/**
	 * Drops the pressed state without firing the selector, and grows back only if the button was
	 * pressed.
	 */
	void unselect() {
		if (m_fSelected)
			animateGrow();
		m_fSelected = false;
	}

	public void setEnabled(boolean fValue) {
		enabled = fValue;
	}

	@Override
	public void cleanup() {
		// Unregisters first, so no touch reaches the button while its references are being
		// cleared.
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);

		m_idTouchBegin = null;

		m_idTouchEvent = null;

		super.cleanup();

	}

	public void setDefaultColor(ccColor3B colorDefault) {
		// This colour becomes the base that setHighlight halves and later restores.
		m_colorDefault = colorDefault;
		setColor(colorDefault);
	}

}
