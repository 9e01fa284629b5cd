/*
 * Shows a short floating text, whose visible parts are its sprite children. The text rises half
 * the screen's major dimension while it fades in, holds and fades out, and then it removes itself
 * unless it is marked as a cached item. Every constructor centres the text horizontally on the
 * given point and starts the animation at once.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class C2DCash extends C2DText {
	enum ECASHANIM {
		ECA_NONE, ECA_STAGE_1, ECA_STAGE_2, ECA_STAGE_3
	}

	static final int MAX_CASH_INSTANCES = 20;

	ECASHANIM m_eAnimType;
	boolean m_fIsCachedItem;

	public C2DCash(String strWord, String strFontName, CGPoint ptLocation, float flFontHeight) {
		super(strWord, strFontName, flFontHeight);
		m_eAnimType = ECASHANIM.ECA_NONE;
		m_fIsCachedItem = false;
		if (this != null)
			localStartUs(ptLocation);
	}

	public C2DCash(String strWord, String strFontName, CGPoint ptLocation, float flFontHeight, float flTextWidth) {
		super(strWord, strFontName, flFontHeight, flTextWidth);
		m_eAnimType = ECASHANIM.ECA_NONE;
		m_fIsCachedItem = false;
		if (this != null)
			localStartUs(ptLocation);
	}

	public C2DCash(String strWord, String strFontName, CGRect frame) {
		super(strWord, strFontName, frame);
		m_eAnimType = ECASHANIM.ECA_NONE;
		m_fIsCachedItem = false;
		if (this != null)
			localStartUs(frame.origin);
	}

	void localStartUs(CGPoint pOrigin) {
		// Works on a copy so the caller's point is not moved. It shifts x left by half the width:
		// x 100 with width 60 becomes 70.
		CGPoint point = CGPoint.make(pOrigin.x, pOrigin.y);
		CGSize size = getContentSize();
		point.x -= size.width / 2;
		setPosition(point);
		animate();
	}

	public C2DCash(String strWord, CGRect frame) {
		this(strWord, "cooper", frame);
	}

	//. only the child sprites change opacity
	public void setOpacity(int anOpacity) {
		if (getChildren() != null) {
			for (CCNode nodeChild : getChildren()) {
				if (nodeChild instanceof CCSprite) {
					CCSprite sprChild = (CCSprite) nodeChild;
					sprChild.setOpacity(anOpacity);
				}
			}
		}
	}

	void animate() {
		setOpacity(0);
		float flDuration = 1.3f;
		CCMoveBy animMoveBy = CCMoveBy.action(flDuration, CGPoint.make(0, MainActivity.SCREEN_MAJOR / 2.f));
		CCFadeIn animFadeIn = CCFadeIn.action(0.4f);
		CCDelayTime animDelay = CCDelayTime.action(0.4f);
		CCFadeOut animFadeOut = CCFadeOut.action(0.4f);
		CCCallFunc animDie = CCCallFunc.action(this, "dismissCash");
		// The fades take 1.2 s in all, so dismissCash runs 0.1 s before the 1.3 s rise ends. The
		// move and the sequence run side by side.
		CCSequence animSequence = CCSequence.actions(animFadeIn, animDelay, animFadeOut, animDie);
		runAction(animMoveBy);
		runAction(animSequence);
	}

	public void dismissCash() {
		m_eAnimType = ECASHANIM.ECA_NONE;
		// Cached items stay in the node tree for reuse; only their animation state is reset.
		if (!m_fIsCachedItem)
			removeCash();
	}

	void removeCash() {
		suicide();
	}

}
