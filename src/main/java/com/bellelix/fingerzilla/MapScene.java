/*
 * Base map screen: a scrolling MapLayer read from a .map file at z 0, with the sprite layer
 * layMain above it at z 1. constructMap loads a simplified map for a set and places its sprites,
 * skipping those tied to locked sets and applying optional scale, tint and endless spin.
 * setMapPosition clamps a scroll offset to the map's extent and moves both layers together, so
 * sprites stay pinned to the map. The alert-panel overrides turn touch off on the map layers while
 * a panel is open and back on when it closes.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class MapScene extends PlacementScene {
	C2DLayerCull layMain;
	C2DLayerCull layBack;
	C2DLayerCull laySky;
	C2DLayerCull layText;
	
	/**
	 * Null until replaceMapLayer runs; setMapPosition and the touch toggles dereference it.
	 */
	MapLayer mMovableLayer;
	
	int m_nSetCount;
	int m_nMissionSelected;
	
	public enum ELevelState {
		ELS_LOCKED_HIDDEN,
		ELS_LOCKED_SHOWN,
		ELS_UNLOCKED,
		ELS_COMPLETED_0,
		ELS_COMPLETED_1,
		ELS_COMPLETED_2,
		ELS_NUM_TYPES
	};
	
	public MapScene() {
		super();
		// Game logic state is reset each time a map scene is constructed.
		GameLogic.reset();

		layMain = new C2DLayerCull();
		addChild( layMain, 1 );
	}
	
	void removeMapLayer() {
		removeChild(mMovableLayer, true);
		mMovableLayer = null;
	}
	
	/**
	 * Reads "map file" from the set/mission's "startup" dictionary, appends ".map" and loads the
	 * full map (fSimpleOnly false).
	 */
	void loadMap( int nSet, int nMission ) {
		String strFilename = DefsManager.getDefinitionForSet(nSet, nMission).getDictionary("startup").getString( "map file", null );
		String strPath = strFilename + ".map";
		replaceMapLayer( strPath, false );
	}
	/**
	 * Any existing layer is removed and cleaned up first, so at most one map layer is attached.
	 * The new one is added at z 0 with tag 0.
	 */
	void replaceMapLayer( String filename, boolean fSimpleOnly ) {
		if ( mMovableLayer != null ) {
			removeMapLayer();
		}
		mMovableLayer = new MapLayer( filename, fSimpleOnly );
		addChild( mMovableLayer, 0, 0 );
	}
	
	/**
	 * Prefers "phone position" and falls back to "position", then to "{0.0f,0.0f}", parsing the
	 * result with CGPoint.fromString.
	 */
	CGPoint getEntryPosition( Dictionary dictData )  {
		String strPosition = dictData.getString( "phone position", null );
		if ( strPosition == null ) {
			strPosition = dictData.getString( "position", "{0.0f,0.0f}" );
		}
		
		return CGPoint.fromString(strPosition);
	}
	public boolean constructMap( Dictionary dictSet ) {
		String strMapFile = dictSet.getString( "map file", null );
		replaceMapLayer( strMapFile + ".map", true );
		
		final ArrayList<Dictionary> arrSprites = dictSet.getDictionaryArray("sprites");
		final int nSprites = arrSprites.size();
		for( int i = 0; i < nSprites; ++i ) {
			Dictionary dictSprite = arrSprites.get(i);
		
			// If we need to unlock this set
			Integer nSet = dictSprite.getInt("set", 0);
			int nSetRequired;
			if ( nSet != null && (nSetRequired = nSet) > 0 ) {
				// If player did not unlock this set, skip this sprite
				if ( !MainActivity.isSetUnlocked(nSetRequired) ) {
					continue;
				}
			}
		
			// Todo: Verify this sprite creation works
			float flScaleAdjustment = MainActivity.getDeviceScaleAdjustment() * 2.0f;
			CGPoint pointSprite = getEntryPosition(dictSprite);
			// Scale to MapLayer-based coords
			pointSprite = CGPoint.ccpMult(pointSprite, flScaleAdjustment);
			
			String strSprite = dictSprite.getString("image",null);
			// Sprites go into layMain at z 2, so setMapPosition scrolls them together with the
			// map.
			C2DSprite sprSprite = (C2DSprite)createAndPlaceSprite( strSprite, pointSprite, layMain, 2 );
	
			Float flScale = dictSprite.getFloat("scale", 1.0f);
			if ( flScale != null ) {
				sprSprite.setScale(flScale);
			}
			String strColor = dictSprite.getString("color",null);
			if ( strColor != null ) {
				ccColor3B color = UtilityManager.getColor(strColor);
				sprSprite.setColor(color);
			}
			boolean fRotate = dictSprite.getBoolean("rotate", false);
			if ( fRotate ) {
				// USE -static- TAG
				stopAction(TAG_ACTION_SPIN);
				// Spin period is 2 plus a random value in [0, 20), so each turn takes 2 to 22
				// seconds. The direction is picked at random, and each rotating sprite gets its
				// own period.
				float flRotateDelay = (float)(2.0f + ((Math.random() * 200.0) / 10.0));
				float flRotateDirection = 1;
				if ( Math.random() > 0.5f ) {
					flRotateDirection = -1;
				}
				CCIntervalAction actionRotate = CCRotateBy.action( flRotateDelay, flRotateDirection*360.0f );
				actionRotate.setTag(TAG_ACTION_SPIN);
				sprSprite.runAction( CCRepeatForever.action(actionRotate) );
			}
		}
		return true;
	}
	/**
	 * Bounds come from the map size: maxWidth = (columns - 0.5) x tile width x scale - screen
	 * width. With 10 columns, tile width 64, scale 1 and a 320 screen, that is 9.5 x 64 - 320 =
	 * 288, so x is held in [-288, 0]. Height uses half the row count minus one, and y is held in
	 * [SCREEN_MAJOR, SCREEN_MAJOR + maxHeight]. When a bound is negative, the later check wins.
	 */
	public void setMapPosition( float flX, float flY ) {
		MapCoord coordMapSize = mMovableLayer.getMapSize();
		float flScale = mMovableLayer.getScale();
		float flMaxWidth = ((coordMapSize.column-0.5f) * Tile.getBaseWidth() * flScale) - MainActivity.SCREEN_MINOR;
		float flMaxHeight = ((coordMapSize.row/2.0f-1.0f) * Tile.getBaseHeight() * flScale) - MainActivity.SCREEN_MAJOR;

		if ( flX > 0.0f ) {
			flX = 0.0f;
		}
		if ( flY < MainActivity.SCREEN_MAJOR ) {
			flY = MainActivity.SCREEN_MAJOR;
		}
		if ( flX < -flMaxWidth ) {
			flX = -flMaxWidth;
		}
		if ( flY > MainActivity.SCREEN_MAJOR + flMaxHeight ) {
			flY = MainActivity.SCREEN_MAJOR + flMaxHeight;
		}

		mMovableLayer.setPosition( flX, flY );
		layMain.setPosition( flX, flY );
	}
	/**
	 * Only logs an error; it does not navigate anywhere.
	 */
	public void back( Object idSender ) {
		Log.e( "FZ", "Empty MapScene.back() called" );
	}
	@Override
	public void cleanup() {
		super.cleanup();
	}
	
	public void enableTouchOnLayMain() {
		layMain.setIsTouchEnabled( true );
		mMovableLayer.setIsTouchEnabled( true );
		layText.setIsTouchEnabled( true );
	}
	public void disableTouchOnLayMain() {
		layMain.setIsTouchEnabled( false );
		mMovableLayer.setIsTouchEnabled( false );
		layText.setIsTouchEnabled( false );
	}
	/**
	 * Touch re-enabling is scheduled through performSelector with zero delay rather than called
	 * directly, then the panel is closed.
	 */
	@Override
	public void closeAlertPanel() {
		performSelector( "enableTouchOnLayMain", this, 0.0f );
		super.closeAlertPanel();
	}
	/**
	 * Touches on the map layers are switched off through the scheduler before the panel is built,
	 * so taps meant for the panel do not reach the map underneath.
	 */
	@Override
	void createAlertPanel( String strTitle, String strMessage,
			String strButtonText1, String selector1, CCNode obTarget1,
			String strButtonText2, String selector2, CCNode obTarget2 )
	{
		performSelector( "disableTouchOnLayMain", this, 0.0f );
		super.createAlertPanel( strTitle, strMessage, strButtonText1, selector1, obTarget1, strButtonText2, selector2, obTarget2 );
	}
}
