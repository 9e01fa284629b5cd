package com.bellelix.fingerzilla;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * Scene whose main layer is dragged by one finger, kept inside the bounds from the set data, with
 * the sky layer following at half the distance.
 */
public class ScrollScene extends PlacementScene {

	TouchLayer layMain = new TouchLayer();     
	CCLayer layBack, laySky, layText;
	
	int m_nMissionSelected,  m_nSetCount;
	CGPoint m_pointTouchStart, m_pointLayerStart;
	/**
	 * Bounds start at 0 and stay 0 unless constructMap finds a "bounds" entry. With all four at 0,
	 * every drag clamps the layer back to (0,0).
	 */
	float	 m_flXMin, m_flXMax, m_flYMin, m_flYMax;
	
	public void back(Object idSender) {
	}
	
	public ScrollScene() {
		// Set up a connection to the TouchLayer
		
		// singleTouchBegan - used to record position - always returns true
		// singleTouchMoved - only called if singleTouchBegan returned true and uses last position recorded to move
		// singleTouchEnded - only called if singleTouchBegan returned true - events ignored here
	
		layMain.setTouch("singleTouchBegan", "singleTouchMoved", "singleTouchEnded");
		addChild(layMain, 1);
	}
	
	/* Get the entry position, using the phone position if there is one */
	CGPoint getEntryPosition(Dictionary dictData) {
        String strPosition;
        CGPoint pointSprite;

        // "phone position" wins over "position". Returns null when neither key is present.
        strPosition = dictData.getString("phone position", null);
        if (strPosition == null)
            strPosition = dictData.getString("position", null);

        if (strPosition == null)
        	pointSprite = null;
        else
        	pointSprite = CGPoint.fromString(strPosition);
        
        return(pointSprite);
	}

	
	boolean constructMap(Dictionary dictSet) {
		
		float flScale;		// Texture scaling

 		/* Get any bounds set, if one is specified	for the game		*/
		Dictionary dictBounds = dictSet.getDictionary("bounds");
		if (dictBounds != null) {
			// Each missing edge defaults to 0 on its own, so a partial bounds entry still clamps
			// on that side.
			m_flXMin = dictBounds.getFloat("left", 0);
			m_flXMax = dictBounds.getFloat("right", 0);
			m_flYMin = dictBounds.getFloat("bottom", 0);
			m_flYMax = dictBounds.getFloat("top", 0);
		}

		// Set the background for the level, adding it to the layBack layer				
		String strBackground = dictSet.getString("background", null);
		setBackground(strBackground, layBack);
		

		/* Look through the array of sprites for this set. Add them to the main  */
		/* level layer, layMain		*/
		Dictionary dictSprite;
		CGPoint pointSprite;

		ArrayList<Dictionary> arrSprites = dictSet.getDictionaryArray("sprites");
        C2DSprite sprSprite;
        String strSprite, strColor;
		int nSprites =  arrSprites.size();
		for(int i = 0; i < nSprites; i++) {
			dictSprite = arrSprites.get(i);

			// A set of 0 or no "set" key means the sprite is always placed. A positive set needs
			// that set unlocked.
			int nSetRequired = dictSprite.getInt("set", 0);
			
			// Skip this sprite if we have not unlocked the required set.
			if (nSetRequired > 0) 
				if (!MainActivity.isSetUnlocked(nSetRequired))
					continue;		

			pointSprite = getEntryPosition(dictSprite);
			strSprite = dictSprite.getString("image", null);
			sprSprite = (C2DSprite) createAndPlaceSprite(strSprite, pointSprite, layMain);
			// Scale defaults to 1 when not given.
			flScale = dictSprite.getFloat("scale", 1);
			sprSprite.setScale(flScale);

			// Is there a colour to tint this sprite?			
			strColor = dictSprite.getString("color", null);
			if (strColor != null) {
				ccColor3B color = UtilityManager.getColor(strColor);
				sprSprite.setColor(color);
			}
			
			boolean fRotate = dictSprite.getBoolean("rotate", false);
			
			// Does this sprite rotate?
			
			if (fRotate) {
				CCActionManager.sharedManager().removeAction(TAG_ACTION_SPIN, this);
				float flDuration = (float) (2.0 + (Math.random() * 200)/10.0);	// Time for one full rotation
				int nReverse = 1;
				if (Math.random() < 0.5)  nReverse = -1;
				// nReverse picks the direction. Each cycle turns a full 360 degrees in flDuration
				// seconds, and CCRepeatForever keeps it turning.
				CCIntervalAction actionRotate = CCRotateBy.action (flDuration, nReverse*360);
				actionRotate.setTag(TAG_ACTION_SPIN);
				sprSprite.runAction(CCRepeatForever.action(actionRotate)); 
			}
		}
		
		return(true);
	}
	
	/* Called by the TouchLayer touch delegate when screen is first pressed.			*/
	public boolean singleTouchBegan(Object obEvent) {
		MotionEvent event = (MotionEvent) obEvent;
		
		// Record the touch point and save the current main scene layer position.
	 	CGPoint touchLocation = CGPoint.make(event.getX(), event.getY());
		// Converted to GL coordinates so the touch delta is in the same space as node positions.
		m_pointTouchStart = CCDirector.sharedDirector().convertToGL(touchLocation); 
		// Moves are computed from this saved start rather than added step by step, so small
		// per-event errors cannot build up.
		m_pointLayerStart = layMain.getPosition();	
		
		return(true);
	}

	/* Called by the TouchLayer touch delegate if the screen is touched and singleTouchBegan returned true - which it always does.			*/	
	public boolean singleTouchMoved(Object obEvent) {
		boolean retVal = false;
		
		// Scroll the layer - using the original layer position, and the new touch point,
		// work out how far to move the layer.
		
		if ((m_pointTouchStart != null) && (m_pointLayerStart != null)) {
			MotionEvent event = (MotionEvent) obEvent;
		 	CGPoint touchLocation = CGPoint.make(event.getX(), event.getY());
			CGPoint pointNew = CCDirector.sharedDirector().convertToGL(touchLocation);  
			CGPoint pointDelta, pointLayer;
			pointDelta = CGPoint.ccpSub(pointNew, m_pointTouchStart);
			// Example: touch starts at (100,200), now at (130,180), layer started at (0,0). The
			// delta is (30,-20), so the layer goes to (30,-20) before clamping.
			pointLayer = CGPoint.ccpAdd(pointDelta, m_pointLayerStart);

			// Lock the scroll position to be within the bounding box for the main map.
			pointLayer.x = Math.max(m_flXMin, pointLayer.x);
			pointLayer.x = Math.min(m_flXMax, pointLayer.x);
			pointLayer.y = Math.max(m_flYMin, pointLayer.y);
			pointLayer.y = Math.min(m_flYMax, pointLayer.y);
			
			layMain.setPosition(pointLayer);
			
			// Half the main layer position gives parallax. For example, a layer at (30,-20) puts
			// the sky at (15,-10).
			laySky.setPosition(pointLayer.x/2, pointLayer.y/2);
			retVal = true;		// We responded
		}

		return(retVal);
	}
	
	/* Called by the TouchLayer touch delegate if the screen is ended touched and singleTouchBegan returned true - which it always does.			*/		
	public boolean singleTouchEnded(Object obEvent) {
		//  Handle any end touch event.
		return(true);
	}

	boolean ccTouchesMoved(MotionEvent event) {
	 	CGPoint touchLocation =  CGPoint.make(event.getX(), event.getY());
		touchLocation = CCDirector.sharedDirector().convertToGL(touchLocation); 
		Log.d("FZ", String.format("Mission Scene - touch at (%.0f, %.0f)",  touchLocation.x, touchLocation.y));
		return(true);
	}

	/* Any modal view has to disable any touch event handling on the main scene	*/
	public void enableTouchOnLayMain() { layMain.setIsTouchEnabled(true); }
	public void disableTouchOnLayMain() { 	layMain.setIsTouchEnabled(false); }
	
	
	/* Close the alert panel and turn back on touch events. 					*/
	@Override
	public void closeAlertPanel() {
		performSelector("enableTouchOnLayMain", this, 0);
		super.closeAlertPanel();
	}
	
	
	/* Any need to respond to modal alert panel. Same as parent, just disables touch handling
	 * on the main game layer until we finish.*/
	@Override
	void createAlertPanel(String strTitle, String strMessage, 
							String strButtonText1, String selector1, CCNode obTarget1,
							String strButtonText2, String selector2, CCNode obTarget2) {
		// Touch is turned off before the panel exists, so drags on the panel do not scroll the map
		// behind it.
		performSelector("disableTouchOnLayMain", this, 0);
		super.createAlertPanel(strTitle, strMessage, strButtonText1, selector1, obTarget1, strButtonText2, selector2, obTarget2);
	}
	
}
