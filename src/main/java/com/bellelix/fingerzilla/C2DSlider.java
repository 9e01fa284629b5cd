/*
 * Implements a horizontal slider whose button moves along the track when touched or dragged,
 * reporting its place as a fraction of the track width. Touch events come from the shared cocos2d
 * dispatcher, which the constructor joins and cleanup leaves. On drag and release the slider calls
 * one registered callback on a target node, passing itself, and the target can read getPercent.
 */
package com.bellelix.fingerzilla;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

// this is a slider, it lets the user enter a value by dragging a little button across a track
// this has no markers or anything, just a long track
public class C2DSlider extends C2DSprite implements CCTouchDelegateProtocol, DefsManager.CreateableFromDefinition{
	C2DButton m_buttonControl;
	
	String m_selTouchBegin;
	Object m_idTouchBegin;
	boolean m_fTouchable;

	public C2DSlider() {
		super();
		// Registers for touches as soon as the object exists, before any definition is loaded, and
		// cleanup undoes this.
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
		m_selTouchBegin = null;
		m_idTouchBegin = null;
		m_fTouchable = true;
	}
	// from definition
	public void initFromDefinition(Dictionary dictDef) {
		m_fIconOnly = true; // only show the icon
		m_fTouchable = true;
		super.initFromDefinition(dictDef);
		String strButtonImage = dictDef.getString("button image", null);
		m_buttonControl = new C2DButton(strButtonImage);
		addChild(m_buttonControl);
		CGSize sizeSlider = getContentSize();
		CGSize sizeButton = m_buttonControl.getContentSize();
		// The button's centre starts half a button width in, so getPercent reports slightly above
		// zero before any touch.
		m_buttonControl.setPosition((sizeButton.width / 2), (sizeSlider.height / 2));
		// Widens the touch area to the full track length but only the button's height, so touches
		// above or below the button are not picked up.
		setHitTestOverrideSize(CGSize.make(sizeSlider.width, sizeButton.height));
	}
	
	public void initWithFrameName(String strFrame) {
		CCSpriteFrame frameNormal = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strFrame);
		super.init(frameNormal);
	}
	
	// external
	
	// return a percentage from 0 to 1 of where the slider button is located along the slider track. 0 = far left. 1 = far right.
	public float getPercent() {
		CGPoint pointButton = m_buttonControl.getPosition(); // get button local position
		// For example, a 200-wide track with the button at x = 50 returns 0.25. The button's
		// centre sets this, so it can reach 1 at the far right.
		float flPercent = pointButton.x / getContentSize().width; // percent closer to slider end
		return flPercent;
	}
	public void setPercent(float flPercent) { // move the button to the specified percent along the slider track
		float flPosition = flPercent * getContentSize().width; // position on slider track
		m_buttonControl.setPosition(flPosition, m_buttonControl.getPosition().y); // force button to be horizontally oriented
	}
	
	/**
	 * The target must be a CCNode, since the touch handlers cast it to one before calling the
	 * selector.
	 */
	public void addTouchTarget(String selTouch, Object idObject) {
		m_idTouchBegin = idObject;
		m_selTouchBegin = selTouch;
	}
	
	// cocos2d
	
	public void cleanup() {
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);

		super.cleanup();
	}

	// setters and getters
	
	void setTouchable(boolean fValue) {
		m_fTouchable = fValue;
		// Also enables or disables the button, so this needs the button that initFromDefinition
		// creates.
		m_buttonControl.setEnabled(fValue);
	}
	boolean getTouchable() {
		return m_fTouchable;
	}

	// touch
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		if(!m_fTouchable) {
			return false;
		}
		
		boolean fHitTest;
		CGPoint touchLocation;
		CGPoint pointLeft;
		CGPoint pointRight;
		CGPoint newPos;

		fHitTest = hitTest(event);
		if(fHitTest == false) {
			return false;
		}

		touchLocation = CGPoint.make(event.getX(), event.getY());
		// Converts Android view coordinates, whose origin is at the top, into cocos2d GL
		// coordinates before comparing with the world-space track ends.
		touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation);
		pointLeft = convertToWorldSpace(0, 0);
		pointRight = convertToWorldSpace(getContentSize().width, 0);
		// Clamps the touch to the track's world x range. For example, with ends at 100 and 300, a
		// touch at 350 becomes 300, which puts the button at the track's right end.
		if(touchLocation.x < pointLeft.x) {
			touchLocation.x = pointLeft.x;
		}
		if(touchLocation.x > pointRight.x) {
			touchLocation.x = pointRight.x;
		}
		
		newPos = new CGPoint();
		newPos.x = convertToNodeSpace(touchLocation).x;
		newPos.y = m_buttonControl.getPosition().y;
		m_buttonControl.setPosition(newPos);
		
		// Returns true to claim the touch, but the callback only fires on move and end, not on the
		// first press.
		return true;
	}
	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		if(!m_fTouchable) {
			return false;
		}
		
		boolean fHitTest;
		CGPoint touchLocation;
		CGPoint pointLeft;
		CGPoint pointRight;
		CGPoint newPos;
		CCNode nodeTouchBegin;

		fHitTest = hitTest(event);
		if(fHitTest == false) {
			return false;
		}

		touchLocation = CGPoint.make(event.getX(), event.getY());
		touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation);
		pointLeft = convertToWorldSpace(0, 0);
		pointRight = convertToWorldSpace(getContentSize().width, 0);
		if(touchLocation.x < pointLeft.x) {
			touchLocation.x = pointLeft.x;
		}
		if(touchLocation.x > pointRight.x) {
			touchLocation.x = pointRight.x;
		}
		
		newPos = new CGPoint();
		newPos.x = convertToNodeSpace(touchLocation).x;
		newPos.y = m_buttonControl.getPosition().y;
		m_buttonControl.setPosition(newPos);
		
		if(m_idTouchBegin != null && m_selTouchBegin != null) {
			nodeTouchBegin = (CCNode)m_idTouchBegin;
			// Fires on every drag step, so the target receives repeated updates while the button
			// moves.
			nodeTouchBegin.performSelector(m_selTouchBegin, this);
		}
		
		return true;
	}
	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		if(!m_fTouchable) {
			return false;
		}
		
		boolean fHitTest;
		CCNode nodeTouchBegin;

		fHitTest = hitTest(event);
		if(fHitTest == false) {
			return false;
		}

		// The release only notifies the target when it lands inside the hit area, and it leaves
		// the button where the last touch put it.
		if(m_idTouchBegin != null && m_selTouchBegin != null) {
			nodeTouchBegin = (CCNode)m_idTouchBegin;
			nodeTouchBegin.performSelector(m_selTouchBegin, this);
		}

		return true;
	}
	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		// A cancelled touch neither moves the button nor notifies the target.
		return false;
	}
}
