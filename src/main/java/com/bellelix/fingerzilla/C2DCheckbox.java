/*
 * Turns a button into a two-state checkbox. Its own click is routed to touchCheck, which flips the
 * checked frame and then calls an outside selector set with setCheckboxCallback.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;

public class C2DCheckbox extends C2DButton implements DefsManager.CreateableFromDefinition {

	boolean m_fChecked;
	CCSpriteFrame m_frameUnchecked;
	CCSpriteFrame m_frameChecked;

	public boolean isChecked() {
		return m_fChecked;
	}

	Object m_idTouchCheckbox;
	String m_selTouchCheckbox;

	@Override
	public void initFromDefinition(Dictionary dictDef) {
		super.initFromDefinition(dictDef);

		// Frame names come from the definition's "image unchecked" and "image checked" keys, and
		// the checkbox always starts unchecked.
		String strUnchecked = dictDef.getString("image unchecked", null);
		String strChecked = dictDef.getString("image checked", null);

		m_frameUnchecked = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strUnchecked);
		m_frameChecked = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strChecked);
		m_fChecked = false;

		m_idTouchCheckbox = null;
		m_selTouchCheckbox = null;
		setDisplayFrame(m_frameUnchecked);

		// Clicks go to this object's touchCheck, so the outside callback must be set before the
		// first touch.
		addTouchTarget("touchCheck", this);

	}

	public void touchCheck(Object idCheckbox) {
		if (!m_fChecked) {
			m_fChecked = true;
			setDisplayFrame(m_frameChecked);
		} else {
			m_fChecked = false;
			setDisplayFrame(m_frameUnchecked);
		}
		CCNode nodeTouchCheckbox = (CCNode) m_idTouchCheckbox;
		nodeTouchCheckbox.performSelector(m_selTouchCheckbox, this);
	}

	/**
	 * Sets the state and the frame without calling the outside callback.
	 */
	void setCheckboxState(boolean fChecked) {
		m_fChecked = fChecked;
		
		if (m_fChecked) {			
			setDisplayFrame(m_frameChecked);
		} else {			
			setDisplayFrame(m_frameUnchecked);
		}
	}

	void setCheckboxCallback(String selTouch, Object idObject) {
		m_idTouchCheckbox = idObject;
		m_selTouchCheckbox = selTouch;
	}

}
