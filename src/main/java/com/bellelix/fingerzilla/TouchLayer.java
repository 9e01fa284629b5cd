/*
 * Forwards touch began, moved and ended events to a target node by selector name, falling back to
 * the layer's parent when no target is set.
 */
package com.bellelix.fingerzilla;

import android.view.MotionEvent;

import org.cocos2d.nodes.CCNode;

public class TouchLayer extends C2DLayerCull {
    Object m_idTouchTarget = null; // NULL = our parent
    String m_selTouchBegan = null;
    String m_selTouchMoved = null;
    String m_selTouchEnded = null;

    /**
     * A null selector does nothing; otherwise the target is cast to CCNode and given the selector
     * name with the event, so a target that is not a CCNode throws.
     */
    void localPerformSelector(String selector, Object idObject) {
        Object idTarget;
        
        if (selector != null) {
            idTarget = m_idTouchTarget;
            if (idTarget == null) {
                idTarget = getParent();
            }
            CCNode nodeTarget = (CCNode) idTarget;
            nodeTarget.performSelector(selector, idObject);
        }
    } // end localPerformSelector()

    void setTouchTarget(Object idObject) {
        m_idTouchTarget = idObject;
    }
    
    void setTouchBegan(String selTouch) {
        m_selTouchBegan = selTouch;
    }

    void setTouchMoved(String selTouch) {
        m_selTouchMoved = selTouch;
    }

    void setTouchEnded(String selTouch) {
        m_selTouchEnded = selTouch;
    }

    void setTouch(String selBegan, String selMoved, String selEnded) {
    	m_selTouchBegan = selBegan;
    	m_selTouchMoved = selMoved;
    	m_selTouchEnded = selEnded;
    }

    @Override
    public boolean ccTouchesBegan(MotionEvent event) {
        localPerformSelector(m_selTouchBegan, event);
        // True is returned whether or not a selector was set, so every touch is reported as
        // handled.
        return true;
    }

    @Override
    public boolean ccTouchesMoved(MotionEvent event) {
        localPerformSelector(m_selTouchMoved, event);
        return true;
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        localPerformSelector(m_selTouchEnded, event);
        return true;
    }

}
