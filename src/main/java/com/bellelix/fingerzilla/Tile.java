/*
 * Represents one map tile sprite on a staggered grid: each column steps one base width, each row
 * steps half a base height downward, and odd rows shift right by half a width. Definitions supply
 * the sprite image, resolved through nested definitions and random choices, plus boolean keys that
 * become bits in an int flag mask read back by testFlag. setMapCoord stores the coordinate and
 * positions the sprite in one step.
 */
package com.bellelix.fingerzilla;

import java.util.ArrayList;

import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;

// the base class of a displayed tile.
public class Tile extends C2DSprite implements DefsManager.CreateableFromDefinition {
    static boolean s_fUseLowDef = false;
    /**
     * Read through getBaseWidth and getBaseHeight by every grid calculation, so changing these
     * shifts all positions computed afterwards.
     */
    public static float sgflWidth = 240.0f, sgflHeight = 120.f;
    
    public enum TILE_FLAGS {
        TF_NONE,
        TF_WATER,
        TF_ROAD,
        TF_NODE,
        TF_NODE_END,
        TF_INVISIBLE,
        TF_NO_RUIN, // prevents ruining
    };
    
    public Tile() {
    }
    
    public static void setLowDef(boolean fFlag) {
        s_fUseLowDef = fFlag;
    }
    
    static float getBaseWidth() {
        return sgflWidth;
    }
    
    static float getBaseHeight() {
        return sgflHeight;
    }
    
    /**
     * With the default sizes, column 3 and row 5 give x = 3*240 + 1*120 = 840 and y = -(5*60) + 60
     * = -240, which is half a tile above the position setMapCoord gives the same coordinate.
     */
    static CGPoint getTileCenterByCoord(MapCoord coord) {
        float x, y; 
        CGPoint ptResult;

        x = coord.column * getBaseWidth();
        x += (coord.row % 2)* getBaseWidth()/2;
        y = (coord.row * getBaseHeight()/2);
        y = -y;
        y += getBaseHeight()/2; 
        ptResult = CGPoint.make(x, y);
        return ptResult;
    } // end getTileCenterByCoord()
    
    public void initImageOnlyFromDefinition(Dictionary dict) {
        CCSpriteFrame frame;
        String strName;
        // use the low-def variant of the image named by the definition
        strName = getSpriteNameFromDefinition(dict);
        // Every occurrence of ".png" in the name is replaced before the shared frame cache lookup.
        strName = strName.replace(".png", "-ld.png");
        frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(strName);
        init(frame);
        setScale(2.02f);
	}

    static String getSpriteNameFromDefinition(Dictionary dict) {
        String strResult = null;
        Object objImage;
        
        Dictionary defImage;
        // A null value or any type other than String or ArrayList falls through to the exception.
        objImage = dict.getObject("image");
        if (objImage instanceof String) {
            strResult = (String) objImage;
        } else if (objImage instanceof ArrayList) {
            ArrayList<String> arrNames;
            int nSelect;
            
            arrNames = (ArrayList<String>) objImage; // extract the names from this
            // For three names, Math.random() * 3 truncates to 0, 1 or 2; an empty list makes
            // get(0) throw.
            nSelect = (int)(Math.random() * arrNames.size()); // select one
            strResult = arrNames.get(nSelect); // get the name
        } else {
            throw new RuntimeException();
        }
        // When the chosen name is itself a definition, its own "image" entry is resolved the same
        // way, recursing until a plain name is reached.
        defImage = DefsManager.getDefByName(strResult); // is this not that, but something else deeper?
        if (defImage != null) { // if we got it, then dig deeper
            strResult = getSpriteNameFromDefinition(defImage);
        }
        return strResult;
    } // end getSpriteNameFromDefinition()

    @Override
    public void initFromDefinition(Dictionary dict) {
        super.initFromDefinition(dict);

        // These keys only ever set flags, so a key that is absent leaves any flag set earlier in
        // place.
        if (dict.getBoolean("water", false)) {
            setFlag(TILE_FLAGS.TF_WATER);
        }
        if (dict.getBoolean("isRoad", false)) {
            setFlag(TILE_FLAGS.TF_ROAD);
        }
        if (dict.getBoolean("isNode", false)) {
            setFlag(TILE_FLAGS.TF_NODE);
        }
        if (dict.getBoolean("isNodeEnd", false)) {
            setFlag(TILE_FLAGS.TF_NODE_END);
        }
        if (dict.getBoolean("isInvisible", false)) {
            setFlag(TILE_FLAGS.TF_INVISIBLE);
        }
        if (dict.getBoolean("ignores ruined", false)) {
            setFlag(TILE_FLAGS.TF_NO_RUIN);
        }
        
        // The extra 1.02 scale applies only to plain Tile instances, not to subclasses.
        if (getClass() == Tile.class) {
            float flScaleFactor = 1.02f;

            setScale(getScale() * flScaleFactor);
        }
        return;
    } // end initFromDefinition()

	void setFlag(TILE_FLAGS fFlag) {
		// Each flag maps to bit 1 << ordinal, so TF_ROAD (ordinal 2) is mask 4, and TF_NONE owns
		// bit 0.
		int iFlag = (1 << fFlag.ordinal());

		m_nFlags |= iFlag;
	}

	void clearFlag(TILE_FLAGS fFlag) {
		int iFlag = (1 << fFlag.ordinal());

		m_nFlags &= ~iFlag;
	}

	boolean testFlag(TILE_FLAGS fFlag) {
		int iFlag = (1 << fFlag.ordinal());

		return ((m_nFlags & iFlag) == iFlag);
	}

	MapCoord getMapCoord() {
        return m_coord;
    }
    void setMapCoord(MapCoord coord) {
        float x, y;
        CGPoint ptNewPos;
        
        // Unlike getTileCenterByCoord, this omits the half-height term, so the sprite position
        // sits half a base height below that center.
        m_coord = coord;
        // do both of these directly, so we don't have to calc positions later.
        x = coord.column * getBaseWidth();
        x += (coord.row % 2)* getBaseWidth()/2;
        y = (coord.row * getBaseHeight()/2);
        y = -y;
        ptNewPos = CGPoint.make(x, y);
        setPosition(ptNewPos);
    } // end setMapCoord()

    int m_nFlags;
    MapCoord m_coord;
} // end class Tile
