/*
 * Moves a Person-derived sprite along a tile path between two randomly chosen path nodes that
 * share a sub-tag on the map layer. initFromDefinition picks the nodes, builds the path with
 * createPathNodesFromCoord and sets the initial facing. Each later moveToNextLocation call hands
 * the next path coordinate to walkToMapCoord, which moves straight or runs a Bezier curve round a
 * turn toward a facing-dependent entry point of the target tile. update watches real displacement
 * to swap walk animations and to cut a move short within one unit of m_ptDest. A static counter
 * tracks live instances of exactly this class.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;

import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCBezierTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;

public class Vehicle extends Person implements DefsManager.CreateableFromDefinition {
    /**
     * Offset magnitudes for the three walking styles; getEntryPointOffsetFromFacing pairs a small
     * and a large value per facing, so each facing enters a tile at a different point off its
     * center.
     */
    static final float X_WALKING_ENTRY_SMALL = 20;
    static final float Y_WALKING_ENTRY_SMALL = 6;
    static final float X_WALKING_ENTRY_LARGE = 100;
    static final float Y_WALKING_ENTRY_LARGE = 50;
    static final float X_CENTER_ENTRY_SMALL = 20;
    static final float Y_CENTER_ENTRY_SMALL = 10;
    static final float X_CENTER_ENTRY_LARGE = 40;
    static final float Y_CENTER_ENTRY_LARGE = 20;
    static final float X_VEHICLE_ENTRY_SMALL = 40;
    static final float Y_VEHICLE_ENTRY_SMALL = 20;
    static final float X_VEHICLE_ENTRY_LARGE = 80;
    static final float Y_VEHICLE_ENTRY_LARGE = 40;
	/**
	 * Counts live plain Vehicle instances; subclasses neither add to nor subtract from it.
	 */
	static int sgnActiveCount = 0;

    enum EWalkingStyle {EWS_VEHICLE, EWS_PERSON, EWS_CENTER};
    EWalkingStyle m_eWalkingStyle;
    
	static int getActiveVehicles() {
		return sgnActiveCount;
	}

	static void adjustActiveVehicles(int nDelta) {
		// Clamped at zero, so a delta of -1 from 0 leaves 0 rather than -1.
		sgnActiveCount = Math.max(0,  (sgnActiveCount + nDelta));
    }
	
    CGPoint m_ptDest;
    CGPoint m_ptPrev;

    /**
     * The same flag chooses start nodes and restricts pathfinding.
     */
    Tile.TILE_FLAGS m_eTileType = Tile.TILE_FLAGS.TF_ROAD;
    MapCoord m_coordStart;
    boolean m_fAllowDiagonal = false;
    /**
     * m_nNodeCount is the path length once built; m_nNodeCurrent is the index of the next path
     * entry to walk to and equals m_nNodeCount when the path is used up.
     */
    int m_nNodeCount = 0;
    int m_nNodeCurrent = 0;
    ArrayList<MapCoord> m_arrPath = null;

    Vehicle()
    {
    	super();

    	m_eWalkingStyle = EWalkingStyle.EWS_VEHICLE;
    }

    @Override
    public void initFromDefinition(Dictionary dictDef) {
        super.initFromDefinition(dictDef); // get into framework base class from CCSprite
        GameScene sceneGame;
        MapLayer layBuildings;
        Building buildA, buildB;

        sceneGame = MainActivity.getGameScene();

        layBuildings = sceneGame.mMovableLayer;
        if (layBuildings == null) {
            Log.d("FZ", "Vehicle -- no building layer?");
            return;
        }

        // Each early return below leaves the vehicle unplaced, uncounted and not handed to
        // GameLogic.
        buildA = layBuildings.getRandomPathNodeForFlag(m_eTileType, MapLayer.ENodeType.ENT_START);
        if (buildA == null) {
            Log.e("FZ", "Couldn't get random start node type " + m_eTileType + " for vehicle.");
            return;
        }

        // ok, there IS a start node, so let's get an end node
		int nNumNodes = layBuildings.getNumPathNodesOfType(buildA.m_strSubTag);
		if (buildA == null || nNumNodes < 2) {
			Log.d("FZ", "Vehicle -- not enough nodes to path! Going away quickly.");

			return;
		}
		// Draws end nodes until one differs from buildA; a null result also ends the loop and
		// falls back to a node of any type.
		buildB = layBuildings.getRandomPathNodeOfType(buildA.m_strSubTag, MapLayer.ENodeType.ENT_END);
		while (buildB == buildA) {
			buildB = layBuildings.getRandomPathNodeOfType(buildA.m_strSubTag, MapLayer.ENodeType.ENT_END);
		}
		if (buildB == null) {
			buildB = layBuildings.getRandomPathNodeOfType(buildA.m_strSubTag, MapLayer.ENodeType.ENT_ANY);
			while (buildB == buildA) {
				buildB = layBuildings.getRandomPathNodeOfType(buildA.m_strSubTag, MapLayer.ENodeType.ENT_ANY);
			}
		}
	
		// Fails with -1 after calling suicide when no route of at least two entries exists.
		int nSteps = createPathNodesFromCoord(buildA.getMapCoord(), buildB.getMapCoord());
		
		if (nSteps < 1) {
        	return;
        }
        
        String strUseStyle;
		// "person" or "center", in any letter case, change the entry-point style; any other value,
		// or none, keeps the vehicle style.
		strUseStyle = dictDef.getString("use walking style", null);
		if (strUseStyle != null) {
        	if (strUseStyle.equalsIgnoreCase("person")) {
        		m_eWalkingStyle = EWalkingStyle.EWS_PERSON;
        	} else if (strUseStyle.equalsIgnoreCase("center")) {
        		m_eWalkingStyle = EWalkingStyle.EWS_CENTER;
        	}
        }
		
        layBuildings.addPerson(this, m_coordLast);
        // A copy is kept because m_coordLast advances as the vehicle walks, while walkToMapCoord
        // still needs the start to judge the first turn.
        m_coordStart = MapCoord.make(m_coordLast);

        m_ptPrev = getPosition();
        
        // figure out the initial facing
        MapCoord coordFirst;
        coordFirst = m_arrPath.get(0);
        // Faces from the start toward the first path entry and shows that direction's idle frame
        // when one exists.
        m_strCurrentFacing = Person.getHeadingFromCoordAToCoordB(m_coordStart, coordFirst);
        CCSpriteFrame frameIdle = (CCSpriteFrame)m_dictFramesIdle.getObject(m_strCurrentFacing);
        if (frameIdle != null) {
            setDisplayFrame(frameIdle);
        }
        
        // I'm a vehicle, so I add myself to the relevant lists
        if (getClass() == Vehicle.class) {
            adjustActiveVehicles(1);

            GameLogic.addSpawnForVictim(this);
        }
        return;
    } // end initFromDefinition()

    @Override
    public void update(float dt) {
        CGPoint vDelta;

        if (dt >= 5.0f) {
            return; // ignore unusually long frames
        }
        
        vDelta = CGPoint.ccpSub(getPosition(), m_ptPrev);
        // Animation and snapping are considered only after the sprite has moved more than one unit
        // since m_ptPrev; smaller moves accumulate because m_ptPrev is not refreshed until then.
        if (CGPoint.ccpLength(vDelta) > 1) {
            String strFacing = getFacingFromVector(vDelta);
            CGPoint vDeltaToNode;
            float flDistance;
            ArrayList<CCSpriteFrame> aAnimationCurrent;
            
            // check to see if we're near the destination and can interrupt
            vDeltaToNode = CGPoint.ccpSub(m_ptDest, getPosition());
            flDistance = CGPoint.ccpLength(vDeltaToNode);
            // Within one unit of the target, and only when the current facing has a multi-frame
            // walk, the running move is stopped, the sprite snapped onto m_ptDest and the next
            // path step started.
            if (flDistance < 1) {
                aAnimationCurrent = m_dictAnimationsWalk.getSpriteFrameArray(m_strCurrentFacing);
                if (aAnimationCurrent != null && aAnimationCurrent.size() > 1) {
                    stopAllActions();
                    setPosition(m_ptDest);
                    moveToNextLocation();
                }
            }
            if (strFacing != m_strCurrentFacing) { // reference compare ok - set from static string
                ArrayList<CCSpriteFrame> aAnimation;
                aAnimation = m_dictAnimationsWalk.getSpriteFrameArray(strFacing);
                if (aAnimation != null && aAnimation.size() > 1) {
                    float flTime;
                    int nLoopCount;

                    // recalculate our walk repeat action count
                    flTime = 1.4f * flDistance / m_flSpeed; // how long we have to animate
                    nLoopCount = Math.round(flTime / (m_flFrameRate * aAnimation.size())); // numbers times repeats in the time allowed
                    CCAnimate actionAnimate = CCAnimate.action(CCAnimation.animation("vehicle", m_flFrameRate, aAnimation), false);
                    CCRepeat actionLoop = CCRepeat.action(actionAnimate, nLoopCount);
                    runAction(actionLoop);
                } else {
                    // A single-frame or missing walk animation falls back to the idle frame for
                    // the new facing.
                    CCSpriteFrame frame = m_dictFramesIdle.getSpriteFrame(strFacing, null);
                    if (frame != null) {
                        setDisplayFrame(frame);
                    }
                }
                m_strCurrentFacing = strFacing;
            }
            m_ptPrev = getPosition();
        }
        super.update(dt);
    } // end update()

    @Override
    public void cleanup() {
    	if (getClass() == Vehicle.class) {
        	adjustActiveVehicles(-1);
        }

        m_arrPath = null; // free the big array
    	super.cleanup();
    } // end cleanup()
    
    /**
     * Offsets from a tile center to where the sprite enters it, chosen by walking style and
     * facing; for example, vehicle style facing "up right" gives (40 - 2, 40 + 2) = (38, 42), and
     * any other facing string gives (0, 0).
     */
    CGPoint getEntryPointOffsetFromFacing(String strFacing) {
        float xOffset = 0, yOffset = 0;
        
        if (m_eWalkingStyle == EWalkingStyle.EWS_VEHICLE) {
	        if (strFacing.contentEquals("up right")) {
                xOffset = X_VEHICLE_ENTRY_SMALL - 2;
                yOffset = Y_VEHICLE_ENTRY_LARGE + 2;
            } else if (strFacing.contentEquals("up left")) {
                xOffset = -X_VEHICLE_ENTRY_LARGE;
                yOffset = Y_VEHICLE_ENTRY_SMALL;
            } else if (strFacing.contentEquals("down left")) {
                xOffset = -X_VEHICLE_ENTRY_SMALL;
                yOffset = -Y_VEHICLE_ENTRY_LARGE;
            } else if (strFacing.contentEquals("down right")) {
                xOffset = X_VEHICLE_ENTRY_LARGE + 1;
                yOffset = -Y_VEHICLE_ENTRY_SMALL + 1;
            }
        } else if (m_eWalkingStyle == EWalkingStyle.EWS_PERSON) {
        	if (strFacing.contentEquals("up right")) {
                xOffset = X_WALKING_ENTRY_SMALL - 2;
                yOffset = Y_WALKING_ENTRY_LARGE + 2;
            } else if (strFacing.contentEquals("up left")) {
                xOffset = -X_WALKING_ENTRY_LARGE;
                yOffset = Y_WALKING_ENTRY_SMALL;
            } else if (strFacing.contentEquals("down left")) {
                xOffset = -X_WALKING_ENTRY_SMALL;
                yOffset = -Y_WALKING_ENTRY_LARGE;
            } else if (strFacing.contentEquals("down right")) {
                xOffset = X_WALKING_ENTRY_LARGE + 1;
                yOffset = -Y_WALKING_ENTRY_SMALL + 1;
            }
        } else { // presumably EWS_CENTER
            if (strFacing.contentEquals("up right")) {
                xOffset = X_CENTER_ENTRY_SMALL - 2;
                yOffset = Y_CENTER_ENTRY_LARGE + 2;
            } else if (strFacing.contentEquals("up left")) {
                xOffset = -X_CENTER_ENTRY_LARGE;
                yOffset = Y_CENTER_ENTRY_SMALL;
            } else if (strFacing.contentEquals("down left")) {
                xOffset = -X_CENTER_ENTRY_SMALL;
                yOffset = -Y_CENTER_ENTRY_LARGE;
            } else if (strFacing.contentEquals("down right")) {
                xOffset = X_CENTER_ENTRY_LARGE + 1;
                yOffset = -Y_CENTER_ENTRY_SMALL + 1;
            }
        }
        return CGPoint.make(xOffset, yOffset);
    } // end getEntryPointOffsetFromFacing()
    
    CGPoint getEntryPointToCoord(MapCoord coord, String strFacing) {
        CGPoint ptMark;
        
        // An undefined coordinate yields the origin, with no offset added.
        if (coord.isUndefined()) {
            ptMark = CGPoint.make(0, 0);
        } else {
            ptMark = Tile.getTileCenterByCoord(coord);
            ptMark = CGPoint.ccpAdd(ptMark, getEntryPointOffsetFromFacing(strFacing));
        }
        return ptMark;
    } // end getEntryPointToCoord()
    
    // paths from coordA to coordB; returns the number of path nodes, or -1 on failure
    int createPathNodesFromCoord(MapCoord coordA, MapCoord coordB) {
    	int nSteps = -1;
    	
    	// A vehicle paths only once; a second call returns -1 and keeps the existing path.
    	if (m_nNodeCount > 0) {
    		Log.d("FZ", "Vehicle -- already has path; can't path again!");
    		return nSteps; // can't path again!
    	}

    	GameScene sceneGame;
        MapLayer layMap;

        sceneGame = MainActivity.getGameScene();

        layMap = sceneGame.mMovableLayer;
        if (layMap == null) {
            suicide();
            return nSteps;
        }
    	m_arrPath = layMap.pathFromCoordA(coordA, coordB, m_fAllowDiagonal, m_eTileType);
    	if (m_arrPath != null) {
    		nSteps = m_arrPath.size();
    	}
    	// A route needs at least two entries, since the facing below reads entries 0 and 1; a null
    	// or shorter result ends the vehicle.
    	if (nSteps < 2) {
            Log.d("FZ", "Couldn't path vehicle from " + MapCoord.makeNamedPair(coordA, coordB));

            suicide();
            m_arrPath = null;
            return -1;
    	}

    	m_nNodeCount = nSteps;
    	m_nNodeCurrent = 0;
    	
        // Places the sprite on coordA before any movement starts.
        setMapCoord(coordA);
        
        MapCoord coord1, coord2;
        coord1 = MapCoord.make(m_arrPath.get(0));
        coord2 = MapCoord.make(m_arrPath.get(1));
        m_strCurrentFacing = Person.getHeadingFromCoordAToCoordB(coord1, coord2);

    	return nSteps;
    } // end createPathNodesFromCoord()

    @Override
    boolean walkToMapCoord(MapCoord coord)
    {
        boolean fResult = false;
        CGPoint ptDest;
        MapCoord coordPrev;
        
        if (coord.isUndefined()) {
            fResult = false;
        } else if (m_nNodeCurrent == 0) {
            String strFacingFirst;
            
            // The heading from the target back toward m_coordLast chooses which side of the target
            // tile to enter.
            strFacingFirst = Person.getHeadingFromCoordAToCoordB(coord, m_coordLast);
            ptDest = getEntryPointToCoord(coord, strFacingFirst);
            walkTo(ptDest);
            m_coordLast = coord; // so the next call can figure out what to do
            m_ptDest = ptDest; // so the next update can interrupt
            fResult = true;
        } else { // this isn't the first place we're going, so we don't rotate to it
            // During this call m_nNodeCurrent is the target's index, so entry m_nNodeCurrent-1 is
            // the tile just reached and m_nNodeCurrent-2 the one before it; at index 1 that
            // earlier tile is the start.
            if (m_nNodeCurrent == 1) {
                coordPrev = m_coordStart;
            } else {
                // the node before the last one we walked to
                coordPrev = MapCoord.make(m_arrPath.get(m_nNodeCurrent-2));
            }
            
            // Get the angles
            String strComingFrom, strGoingTo, strEnterNextFrom;
            // Three headings from the current tile: back where it came from, on toward the target,
            // and from the target back, the last choosing the target's entry point.
            strComingFrom = Person.getHeadingFromCoordAToCoordB(m_coordLast, coordPrev);
            strGoingTo = Person.getHeadingFromCoordAToCoordB(m_coordLast, coord);
            strEnterNextFrom = Person.getHeadingFromCoordAToCoordB(coord, m_coordLast);
            ptDest = getEntryPointToCoord(coord, strEnterNextFrom); // our current destination
            
            // Opposite headings mean the path runs straight through the current tile, so no curve
            // is needed.
            if (strComingFrom == "down right" && strGoingTo ==  "up left"
                || strComingFrom == "up left" && strGoingTo ==  "down right"
                || strComingFrom == "down left" && strGoingTo ==  "up right"
                || strComingFrom == "up right" && strGoingTo ==  "down left" ) {
                // straight will be fine
                walkTo(ptDest);
                m_coordLast = coord; // so the next call can figure out what to do
                m_ptDest = ptDest; // so the next update can interrupt
                fResult = true;
            } else { // crafty bezier curve time!
                float flSpeed, flDuration, flDistance;
                CCBezierConfig tBezier = new CCBezierConfig();
                CGPoint ptCenter, pointControl, ptOffsetFromCenter, pointAdd;
                
                // Bezier curve time! Presumably, it's an "entry corner" type if we get this far.
                ptCenter = Tile.getTileCenterByCoord(m_coordLast);
                // use last tile's center as the midpoint, to account for potential variable entry point shenanigans
                pointControl = ptCenter;
                ptOffsetFromCenter = CGPoint.make(0, 0);
                pointAdd = CGPoint.make(0, 0);
                tBezier.endPosition = ptDest;
                
                // Duration is straight-line distance over speed; for example, 120 units at speed
                // 40 take 3 seconds, or 4.5 for the turns multiplied by 1.5 below.
                flDistance = CGPoint.ccpLength(CGPoint.ccpSub(ptDest, getPosition()));
                flSpeed = m_flSpeed;
                flDuration = flDistance / flSpeed;

                if (strComingFrom == "up left" && strGoingTo ==  "up right") {
                    pointAdd = CGPoint.make(0.0f, -4.0f);
                    flDuration *= 1.5f;
                } else if (strComingFrom == "up right" && strGoingTo ==  "up left") {
                    pointAdd = CGPoint.make(0.0f, 19.0f);
                } else if (strComingFrom == "down left" && strGoingTo ==  "down right") {
                    pointAdd = CGPoint.make(0.0f, -17.0f);
                } else if (strComingFrom == "down right" && strGoingTo ==  "down left") {
                    pointAdd = CGPoint.make(0.0f, 10.0f);
                    flDuration *= 1.5f;
                } else if (strComingFrom == "up right" && strGoingTo ==  "down right") {
                    pointAdd = CGPoint.make(-8.0f, 0.0f);
                    flDuration *= 1.5f;
                } else if (strComingFrom == "down right" && strGoingTo ==  "up right") {
                    pointAdd = CGPoint.make(38.0f, 0.0f);
                } else if (strComingFrom == "down left" && strGoingTo ==  "up left") {
                    pointAdd = CGPoint.make(20.0f, 0.0f);
                    flDuration *= 1.5f;
                } else if (strComingFrom == "up left" && strGoingTo ==  "down left") {
                    pointAdd = CGPoint.make(-38.0f, 0.0f);
                } else {
                    // Turn pairs not listed above walk straight; the log line is limited to plain
                    // Vehicle instances.
                    if (getClass() == Vehicle.class)
                    {
                        Log.d("FZ", "Vehicle - moving in non-standard mode [" + strComingFrom + "] to [" + strGoingTo + "]?");
                    }
                    walkTo(ptDest);
                    m_coordLast = coord; // so the next call can figure out what to do
                    m_ptDest = ptDest; // so the next update can interrupt
                    return true; // we're at a not-quite-understood angle, so just walk straight
                }
                // The per-turn nudge is scaled by the device scale adjustment and added to the
                // current tile center; both control points share that value, so the curve bows
                // toward it.
                ptOffsetFromCenter = CGPoint.ccpMult(pointAdd, MainActivity.getDeviceScaleAdjustment());
                pointControl = CGPoint.ccpAdd(ptOffsetFromCenter, pointControl);
                
                tBezier.controlPoint_1 = pointControl;
                tBezier.controlPoint_2 = pointControl; // we'll only do one tangent

                CCBezierTo idActionCurve = CCBezierTo.action(flDuration, tBezier);
                runAction(idActionCurve);
                m_coordLast = coord; // so the next call can figure out what to do
                m_ptDest = ptDest; // so the next update can interrupt
                fResult = true;
            }
        }
        return fResult;
    } // end walkToMapCoord()

    @Override
    public void moveToNextLocation()
    {
    	MapCoord coordNext;

    	// Once every path entry has been used, suicide is called.
    	if (m_nNodeCurrent >= m_nNodeCount) {
    		suicide(); // we hit our limit! We should be dead now!
    	} else {
    		coordNext = MapCoord.make(m_arrPath.get(m_nNodeCurrent));
            // An undefined entry is skipped but still consumes its index, so the next call moves
            // on to the following entry.
            if (!coordNext.isUndefined())
            {
                walkToMapCoord(coordNext);
            }
            // Incrementing after walkToMapCoord is what makes m_nNodeCurrent equal the target's
            // index during that call.
            m_nNodeCurrent++;
    	}
    	return;
    } // end moveToNextLocation()
} // end class Vehicle
