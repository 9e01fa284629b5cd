/*
 * Spawns a flying person that travels along a curved path between two random map path nodes,
 * turning its walk animation to face its direction of travel, and removes itself once the flight
 * ends. initFromDefinition picks the nodes, adds the flyer to the building layer and calls
 * pathFromCoord, which starts a tagged animation loop and a tagged movement sequence. Each frame,
 * update compares position with the last recorded point to re-face the sprite, and calls suicide
 * when the movement action is gone. A static counter is raised on a successful spawn and lowered
 * in cleanup.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCBezierTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;

public class Flying extends Person implements DefsManager.CreateableFromDefinition {
	
	public Flying() { m_ptPrev = CGPoint.zero(); }
	
	/**
	 * Tag for the looping walk animation, so a change of facing can stop and replace it.
	 */
	static final int 	snTagAnimation = 1000;
	/**
	 * Tag for the Bezier-plus-idle sequence; update treats its absence as the flight being over.
	 */
	static final int	snTagMovement = 2000;
	/**
	 * Number of flyers that spawned successfully, shared by every instance.
	 */
	static int			sgnActiveCount = 0;

	static int getActiveFlying() { return sgnActiveCount; }
	/**
	 * Clamped at zero, so a cleanup without a matching spawn cannot push the count negative.
	 */
	static void adjustActiveFlying(int nDelta) { sgnActiveCount = Math.max(0, sgnActiveCount + nDelta); }
	
	/**
	 * Position when the facing was last checked; update measures travel from here.
	 */
	CGPoint m_ptPrev;
	public void initFromDefinition(Dictionary dictDef) {

		super.initFromDefinition(dictDef);
		
		GameScene sceneGame = MainActivity.getGameScene();
		MapLayer layBuildings = sceneGame.mMovableLayer;
		Building buildDepart;
		Building buildDest;
		if (layBuildings == null) {
			Log.d("FZ", "Flying -- no building layer?");
			return;
		}
		
		// At least two nodes are needed, or the loop below that redraws until the two nodes differ
		// could never end.
		if (layBuildings.getNumPathNodesOfType(null) < 2) { 
			Log.d("FZ", "Flying -- not enough nodes to create path!");
			return;
		}
		
		// pick a destination node different from the departure node
		buildDepart = layBuildings.getRandomPathNodeOfType(null, MapLayer.ENodeType.ENT_ANY);
		do {
			buildDest = layBuildings.getRandomPathNodeOfType(null, MapLayer.ENodeType.ENT_ANY);
		} while (buildDest == buildDepart);
		MapCoord mCoordDepart = buildDepart.getMapCoord();
		MapCoord mCoordDest = buildDest.getMapCoord();
		pathFromCoord(mCoordDepart, mCoordDest);
		// m_coordLast was set to the departure tile by pathFromCoord, so the flyer is registered
		// where it starts.
		layBuildings.addPerson(this, m_coordLast);
		m_ptPrev = getPosition();
		m_strCurrentFacing = Person.getHeadingFromCoordAToCoordB(mCoordDepart, mCoordDest);

		
		CCSpriteFrame sprFrame;
		sprFrame = m_dictFramesIdle.getSpriteFrame(m_strCurrentFacing, null);
		if (sprFrame != null) { setDisplayFrame(sprFrame); }
	
		// Counted only after every early return has been passed, so a flyer that fails setup is
		// not counted.
		adjustActiveFlying(1);
		GameLogic.addSpawnForVictim(this);
	}
	
	public void update(float dt) {

		// A frame gap of five seconds or more is skipped rather than used to re-face the sprite.
		if (dt >= 5) { return; }
		if (m_fIsDying) { return; }
		
		CGPoint ptCur = getPosition();
		CGPoint ptMovement = CGPoint.ccpSub(ptCur, m_ptPrev);
		// Moves of one point or less are ignored; m_ptPrev is kept, so small steps add up until
		// they pass the threshold.
		if (CGPoint.ccpLength(ptMovement) > 1) {
			String strFacing = getFacingFromVector(ptMovement);
			if (strFacing != m_strCurrentFacing) {
				CCAnimate actionAnim;
				ArrayList<CCSpriteFrame> aAnimation;
				aAnimation = m_dictAnimationsWalk.getSpriteFrameArray(strFacing);
				if ((aAnimation != null) && (aAnimation.size() > 1)) {
					// Repeats a fixed 100 times, unlike the loop count in pathFromCoord, which
					// comes from the flight duration.
					int nLoopCount = 100;
					stopAction(snTagAnimation);
					actionAnim = CCAnimate.action(CCAnimation.animation("flying", m_flFrameRate, aAnimation), false);
					CCRepeat actionLoop = CCRepeat.action(actionAnim, nLoopCount);
					actionLoop.setTag(snTagAnimation);
					runAction(actionLoop);
				}
				else {
					CCSpriteFrame sprFrame;
					sprFrame = m_dictFramesIdle.getSpriteFrame(strFacing, null);
					if (sprFrame != null) { setDisplayFrame(sprFrame); }
				}
				m_strCurrentFacing = strFacing;
			}
			
			m_ptPrev = getPosition();
		}
		
		CCAction actionMove = getAction(snTagMovement);
		// The movement sequence is removed once it finishes, so a missing action means the flyer
		// has landed and removes itself.
		if (actionMove == null) { suicide(); }
	}
	
	public void cleanup() {
		// Lowered before the superclass cleanup, balancing the increment made when the flyer
		// spawned.
		adjustActiveFlying(-1);
		super.cleanup();
	}

	/**
	 * Places the flyer at the departure tile and starts the flight. A null or undefined coordinate
	 * returns without moving it or starting any action; a facing with no walk animation returns
	 * after placing it, with no action started.
	 */
	void pathFromCoord(MapCoord mCoordDepart, MapCoord mCoordDest) {
	
		if ((mCoordDepart == null) || (mCoordDest == null)) {
			Log.e("FZ", "Flying -- trying to path with NULL node!");
			return;
		}
		
		if (mCoordDepart.isUndefined() || mCoordDest.isUndefined()) {
			Log.e("FZ", "Flying -- trying to path to UNDEFINED note!");
			return;
		}
		
		CGPoint ptDepart = Tile.getTileCenterByCoord(mCoordDepart);
		CGPoint ptDest = Tile.getTileCenterByCoord(mCoordDest);
		
		m_coordLast = MapCoord.make(mCoordDepart);
		setPosition(ptDepart);
		// curve the flight path sideways off the straight line between the two points
		CGPoint ptMovement = CGPoint.ccpSub(ptDest, ptDepart);
		CGPoint ptUp = CGPoint.ccpNormalize(CGPoint.ccpRotateByAngle(ptMovement, 90));
		CGPoint ptCenter, ptControl1;
		float flDistance;
		ptCenter = CGPoint.ccpAdd(ptDepart, CGPoint.ccpMult(ptMovement, 0.5f));
		flDistance = CGPoint.ccpLength(ptMovement);
		// Both control points sit at one spot a quarter of the flight length from the midpoint;
		// e.g. from (0,0) to (100,0) the midpoint is (50,0) and the offset is 25 points along
		// ptUp.
		ptControl1 = CGPoint.ccpAdd(ptCenter, CGPoint.ccpMult(ptUp, flDistance / 4));
		CCBezierConfig tBezier = new CCBezierConfig();
		tBezier.controlPoint_1 = ptControl1;
		tBezier.controlPoint_2 = ptControl1;
		tBezier.endPosition = ptDest;
		
		float flDuration;
		// Gives a constant speed: 100 points at m_flSpeed 50 takes 2 seconds.
		flDuration = flDistance / m_flSpeed;
		
		CCAnimation animWalk;
		ArrayList<CCSpriteFrame> aAnimation;
		float flLoopCount;
		CCAnimate actionAnim;
		CCRepeat actionAnimView; 
		CCBezierTo actionMove;
		CCCallFunc actionIdle;
		CCSequence actionFinal;
		
		m_strCurrentFacing = getFacingFromVector(ptMovement);
		aAnimation = m_dictAnimationsWalk.getSpriteFrameArray(m_strCurrentFacing);
		if (aAnimation == null) { Log.d("FZ", "No valid animation set!"); return; }
		// Enough walk cycles to cover the flight; e.g. 2 seconds at 0.1 seconds per frame with 4
		// frames gives 5 loops, rounded to the nearest whole number.
		flLoopCount = flDuration / (m_flFrameRate * aAnimation.size());
		animWalk = CCAnimation.animation("flying_movement", m_flFrameRate, aAnimation); 
		actionAnim = CCAnimate.action(animWalk, false); 
		actionAnimView = CCRepeat.action(actionAnim, Math.round(flLoopCount));
		// The walk loop runs under snTagAnimation, so a change of facing in update replaces it.
		actionAnimView.setTag(snTagAnimation);
		runAction(actionAnimView);
		
		actionMove = CCBezierTo.action(flDuration, tBezier);
		actionIdle = CCCallFunc.action(this, "idle");
		// The idle method is called by name only after the Bezier move ends.
		actionFinal = CCSequence.actions(actionMove, actionIdle);
		actionFinal.setTag(snTagMovement);
		
		runAction(actionFinal);
	}
}
