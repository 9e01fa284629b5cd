/*
 * Adds page snapping to a horizontally scrolling scene. When a drag ends, layMain glides to the
 * nearest multiple of the screen width, the page-dot row is redrawn, and an optional named
 * selector fires if the page changed. Page n sits at x = -n*SCREEN_MINOR, so page numbers come
 * from rounding the negated x. Call createPageDots first, because updatePageDots does nothing
 * while m_nodePageDots is null.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class PagedScene extends ScrollScene {

	String	m_strSelectorOnChanged = null;
	int		m_nPages;
	CCNode	m_nodePageDots = null;
	
	/**
	 * For example, with width 320, a release at x -400 gives nPage round(-1.25) = -1, a target of
	 * -320 and a duration of 80*0.25/320 = 0.0625 s, a quarter second per full page.
	 * getCurrentPage reads the position as the move starts, so it rounds the release point as
	 * well.
	 */
	@Override
	public boolean singleTouchEnded(Object obEvent) {
		// override parent to scroll to nearest page

		// where previous: the page the layer sat on when the drag began
		int nPreviousPage = Math.round (-m_pointLayerStart.x / MainActivity.SCREEN_MINOR);
		
		CGPoint pointCurrent = layMain.getPosition ();
		int nPage = Math.round (pointCurrent.x / MainActivity.SCREEN_MINOR);
		float flPageStart = nPage * MainActivity.SCREEN_MINOR;
		
		CGPoint pointDestination = CGPoint.ccp (flPageStart, pointCurrent.y);
		float flDuration = Math.abs(flPageStart - pointCurrent.x) * 0.25f / MainActivity.SCREEN_MINOR;
		CCAction actionMove = CCMoveTo.action (flDuration, pointDestination);
		layMain.runAction (actionMove);
		
		updatePageDots (Math.abs (nPage));
		
		// where next
		int nCurrentPage = getCurrentPage ();
		
		if (m_strSelectorOnChanged != null && nPreviousPage != nCurrentPage)
			performSelector (m_strSelectorOnChanged, null);
		return true;
	}
	
	void gotoPage (int nPage) {
		layMain.setPosition (-nPage*MainActivity.SCREEN_MINOR, layMain.getPosition ().y);
		updatePageDots (nPage);
	}
	
	int getCurrentPage () {
		CGPoint posMain = layMain.getPosition();
		return Math.round (-posMain.x / MainActivity.SCREEN_MINOR);
	}
	
	void updatePageDots (int nPage) {
		if (m_nodePageDots != null) {
			m_nodePageDots.removeAllChildren (true);
			float flX = 0;
			float flScaleAdjustment = MainActivity.getDeviceScaleAdjustment ();
			
			for (int i = 0; i < m_nPages; i++) {
				C2DSprite sprDot;
				if (nPage == i)
					sprDot = new C2DSprite ("page_dot_on.png", true);
				else
					sprDot = new C2DSprite ("page_dot_off.png", true);
				CGSize sizeDot = sprDot.getContentSize();
				m_nodePageDots.addChild (sprDot);
				sprDot.setPosition (flX, 0);
				flX += sizeDot.width * flScaleAdjustment;
				flX += 10 * flScaleAdjustment;
			}
		}
	}
	
	/**
	 * Places one on dot, then off dots spaced 10 scaled units apart. It sizes the node to the
	 * total width and centres the anchor. A count of 0 still gets the first dot.
	 */
	Object createPageDots (int nPageCount) {
		m_nodePageDots = CCNode.node ();
		float flWidth = 0;
		m_nPages = nPageCount;
		float flScaleAdjustment = MainActivity.getDeviceScaleAdjustment ();
		
		C2DSprite sprDotOn = new C2DSprite ("page_dot_on.png", true);
		m_nodePageDots.addChild (sprDotOn);
		CGSize sizeDot = sprDotOn.getContentSize();
		flWidth += sizeDot.width * flScaleAdjustment;
		sprDotOn.setPosition (0,0);
		
		for (int i = 1; i < nPageCount; i++) {
				flWidth += 10 * flScaleAdjustment;
				C2DSprite sprDotOff = new C2DSprite ("page_dot_off.png", true);
				CGSize sizeDotOff = sprDotOff.getContentSize();
				m_nodePageDots.addChild (sprDotOff);
				sprDotOff.setPosition (flWidth,0);
				flWidth += sizeDotOff.width * flScaleAdjustment;
			}
		m_nodePageDots.setContentSize (CGSize.make (flWidth,sizeDot.height));
		m_nodePageDots.setAnchorPoint (0.5f, 0.5f);
		return m_nodePageDots;
	}

}
