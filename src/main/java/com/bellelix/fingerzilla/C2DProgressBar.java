/*
 * Wraps a horizontal progress bar built from a left cap, a row of middle bubble sprites and a
 * right cap, all anchored at their top-left corner. initFromDefinition creates the sprites hidden
 * and fixes how many bubbles fit, and setPercent then shows the left cap, enough bubbles for the
 * percent and the right cap just after them. setPercent relies on the sprites that
 * initFromDefinition creates, so it has to be called after it.
 */
package com.bellelix.fingerzilla;

import java.util.ArrayList;

import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;

/*
 * =========
 * This is a progress bar, it's a wrapper around a bunch of sprites that draw the bar
 * =========
 */
public class C2DProgressBar extends C2DSprite implements DefsManager.CreateableFromDefinition {
	// data
	
	int m_nNumBubbles; // the number of little transparencies between the left and right side of the bar
	/**
	 * Fraction of the bar to fill; updatePercent treats zero or less as empty.
	 */
	float m_flPercent;
	
	// sprites
	
	C2DSprite m_sprLeft;
	C2DSprite m_sprRight;
	ArrayList<C2DSprite> m_sprMiddle;
	
	public C2DProgressBar() {
		super();
	}
	public void init() {
		super.init();
		
		m_sprLeft = null;
		// The bubble list starts empty, so a definition without a middle image leaves the bar with
		// caps only.
		m_sprMiddle = new ArrayList<C2DSprite>();
		m_sprRight = null;
		m_flPercent = 0;
	}
	// from definition
	public void initFromDefinition(Dictionary dictDef) {
		super.initFromDefinition(dictDef);
		// The definition width, 100 by default, is the space for both caps and the bubbles
		// together.
		float flWidth = dictDef.getFloat("width", 100.0f);
		String strImageLeft = dictDef.getString("left", null);
		CCSpriteFrame frameLeft = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strImageLeft);
		if(frameLeft != null) {
			m_sprLeft = new C2DSprite(frameLeft);
			addChild(m_sprLeft);
			m_sprLeft.setVisible(false);
			m_sprLeft.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		}
		flWidth -= m_sprLeft.getContentSize().width;
		String strImageRight = dictDef.getString("right", null);
		CCSpriteFrame frameRight = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strImageRight);
		if(frameRight != null) {
			m_sprRight = new C2DSprite(frameRight);
			addChild(m_sprRight);
			m_sprRight.setVisible(false);
			m_sprRight.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		}
		flWidth -= m_sprRight.getContentSize().width;
		String strImageMiddle = dictDef.getString("middle", null);
		CCSpriteFrame frameMiddle = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strImageMiddle);
		// Bubbles are 7.4 units apart and the count is truncated. For example, width 100 with
		// 6-wide caps leaves 88, and 88 / 7.4 = 11.89 gives 11 bubbles.
		m_nNumBubbles = (int)(flWidth / 7.4f);
		if(frameMiddle != null) {
			for(int i = 0; i < m_nNumBubbles; i++) {
				C2DSprite sprMiddle = new C2DSprite(frameMiddle);
				addChild(sprMiddle);
				sprMiddle.setVisible(false);
				sprMiddle.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
				// Bubble i starts at 7.3 + 7.4 * i, so the first sits just past the left cap drawn
				// at x = 2, and all share the caps' y of 14.
				sprMiddle.setPosition(2 + 5.3f + (7.4f * i), 14);
				m_sprMiddle.add(sprMiddle);
			}
		}
	}
	void updatePercent() {
		if(m_flPercent <= 0) {
			m_sprLeft.setVisible(false);
			for(C2DSprite sprMiddle : m_sprMiddle) {
				sprMiddle.setVisible(false);
			}
			m_sprRight.setVisible(false);
		} else {
			m_sprLeft.setVisible(true);
			m_sprLeft.setPosition(2, 14);
			// Rounds to the nearest bubble. For example, 0.5 of 11 bubbles is 5.5, which rounds to
			// 6.
			int nNumBubbles = Math.round(m_flPercent * m_nNumBubbles);
			int i = 0;
			for(C2DSprite sprMiddle : m_sprMiddle) {
				if(i < nNumBubbles) {
					sprMiddle.setVisible(true);
				} else {
					sprMiddle.setVisible(false);
				}
				i++;
			}
			m_sprRight.setVisible(true);
			// Uses the same spacing formula as the bubbles, so the right cap takes the slot of the
			// first hidden bubble and the bar looks closed at any fill.
			m_sprRight.setPosition(2 + 5.3f + (7.4f * nNumBubbles), 14);
		}
	}
	void setPercent(float flPercent) {
		m_flPercent = flPercent;
		updatePercent();
	}

}
