/*
 * Defines a map-walking victim sprite that is built from a definition dictionary, wanders between
 * adjacent ground tiles, and can be crushed by touch for score. initFromDefinition caches idle and
 * walk frames, stats, sounds and a touch rectangle, fades the sprite in, and schedules update.
 * Each update tick ages the person, keeps its draw order in step with its tile and building,
 * starts a new walk when no action is running, and ends it at its lifetime. crush counts down
 * hits, pays out any coin, time or bomb enhancement and the score, then calls suicide, which fades
 * the sprite out and removes it from its MapLayer. A static counter tracks live instances of the
 * exact Person class.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

class Person extends C2DSprite implements DefsManager.CreateableFromDefinition {

	// constants
	static final String FACE_UP         = "up";
	static final String FACE_DOWN       = "down";
	static final String FACE_RIGHT      = "right";
	static final String FACE_LEFT       = "left";
	static final String FACE_UP_LEFT    = "up left";
	static final String FACE_UP_RIGHT   = "up right";
	static final String FACE_DOWN_LEFT  = "down left";
	static final String FACE_DOWN_RIGHT = "down right";
	
	static final int PERSON_CLOCK_MOD = 25;
	static final int PERSON_BOMB_MOD = 40;
	static final float PERSON_LIFESPAN = 20.0f;
	
	/**
	 * addEnhancement checks ordinals against this enum, so EHT_NONE and the EHT_NUM_TYPES sentinel
	 * are never applied as an enhancement.
	 */
	enum eEnhancementType {
		EHT_NONE,  // must be 0!
		EHT_COIN,
		EHT_TIME,
		EHT_BOMB,
		EHT_NUM_TYPES,
	}

	//
	// Life cycle
	//

	// member variables
	
	// soul data
	boolean				m_fIsDying = false;
	/**
	 * Set only when addSpecialNameWithSubTypeAndBoosted adds a name label. It doubles the crush
	 * score and raises the enhancement floater above the label.
	 */
	boolean				m_fIsNamed = false;
	
	// animation data
	Dictionary			m_dictFramesIdle = null;
	/**
	 * Maps each facing string to an ArrayList of CCSpriteFrame. m_dictFramesIdle maps each facing
	 * to a single frame. cleanup clears both and sets them to null.
	 */
	Dictionary			m_dictAnimationsWalk = null;
	/**
	 * Last facing chosen by walkTo. idle looks up its frame with this key.
	 */
	String				m_strCurrentFacing = null;
	MapCoord			m_coordLast;
	
	// vulnerability data
	int					m_nValue = 100;
	/**
	 * Subtracted from the score once if the person dies without being eaten (see suicide), then
	 * zeroed so it is charged at most once.
	 */
	int					m_nLivedPenalty = 0;
	int					m_nExplodeChance;
	/**
	 * crush decrements this before it acts. It reaches 0 on the killing hit, and it also tells
	 * displayChomp which bubble to show.
	 */
	int					m_nHitsToKill = 1;
	String				m_strSoundDeath = null;
	String				m_strSoundDamage = null;
	
	// movement data
	float 				m_timeAge = 0; // total lifetime
	/**
	 * Touch area in the sprite's local space, sized by "overtouch scale" in initFromDefinition.
	 * getRectSquish hands out a copy, so callers cannot change this field.
	 */
	private CGRect			m_rectSquish = CGRect.make(0, 0, 0, 0);
	float 				m_flFrameRate = 0.06666667f;
	/**
	 * The "speed" value is doubled after it is loaded, so the default 33 becomes 66 points per
	 * second of walking.
	 */
	float 				m_flSpeed = 33f;
	float 				m_flLifetime = PERSON_LIFESPAN;

	// enhancement data
	eEnhancementType	m_eEnhancement = eEnhancementType.EHT_NONE;
	
	// vocal data
	ArrayList<String>			 		m_arrChomp;
	ArrayList<String>			 		m_arrChew;
	/**
	 * Defaults to the runtime class and can be replaced by "class for extras". Its simple class
	 * name picks the name list used for labels.
	 */
	Class							m_classForExtras = getClass();
	float						m_flSoundAmbientChance;
	String						m_strSoundAmbient;
	
	//
	// Start and end
	//
	
	CGRect getRectSquish() {
		// Returns a fresh CGRect so callers can offset or scale it without moving the stored touch
		// area.
		return CGRect.make(m_rectSquish);
	}
	
	boolean fIsNamed() {
		return m_fIsNamed;
	}
	
	Class classForExtras() {
		return m_classForExtras;
	}
	
	/**
	 * Follows the "fallback" chain while the named definition is locked. A definition with no
	 * "fallback" key is returned whether or not it is unlocked. Returns null for a null name or an
	 * unknown definition.
	 */
	static Dictionary getUnlockedDefinition(String strDef) {
		Dictionary result = null;
		
		if (strDef == null) { result = null; }
		else {
			result = DefsManager.getDefByName(strDef);
			if (result == null) { result = null; }
			else {
				String strFallback = result.getString("fallback", null);
				if (strFallback != null) {
					// Only locked definitions are replaced. The fallback is resolved recursively,
					// so a locked fallback falls back in turn.
					if (!MainActivity.isDefUnlocked(strDef)) {
						Log.d("FZ", strDef + " isn't unlocked, falling back to " + strFallback);
						result = getUnlockedDefinition(strFallback);
					}
				}
			}
		}
		
		return result;
	}

	static int sgnActiveCount = 0;
	/**
	 * Counts live instances of exactly Person. Subclasses are not counted, both here and in
	 * cleanup, so increments and decrements stay paired.
	 */
	static int getActivePeople() { return sgnActiveCount; }

	static void adjustActivePeople(int nDelta) {
		// Clamped at zero, so an extra decrement can never drive the count negative.
		sgnActiveCount = Math.max(0, sgnActiveCount + nDelta);
	}
	
	@Override
	public void initFromDefinition(Dictionary dictDef) {
		// When no class is registered for this definition, the whole init is retried with the
		// fallback definition. If there is none, only an error is logged and nothing is set up.
		Class cAllocType = DefsManager.getClassByDef(dictDef);
		
		if (cAllocType == null) {
			Dictionary dictFallback = DefsManager.getFallbackDef(dictDef);
			if (dictFallback != null) initFromDefinition(dictFallback);
			else Log.d("FZ", "ERROR: Class for person subclass does not exist, and no fallback!");
		}
		else {
			super.initFromDefinition(dictDef);

			// animation definitions
			Dictionary dictAnimation = dictDef.getDictionary("animation sets");
			m_dictFramesIdle = new Dictionary();
			
			Dictionary dictIdle = dictAnimation.getDictionary("idle");
			for (String strFacing : dictIdle) {
				String strFrame = dictIdle.getString(strFacing, null);
				if (strFrame != null) {
					// Frames are resolved once here from the shared frame cache, so idle and
					// walkTo never look frames up by name.
					CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strFrame);
					m_dictFramesIdle.put(strFacing, frame);
				}
			}
			
			m_strSoundDamage = dictDef.getString("sound damage", null);
			m_strSoundDeath = dictDef.getString("sound death", null);
			
			// life definitions
			m_flSpeed = dictDef.getFloat("speed", m_flSpeed);
			// The configured speed is doubled. walkTo divides distance by this value, so the walk
			// time is half what the raw definition number would give.
			m_flSpeed *= 2.0f;
			m_flLifetime = dictDef.getFloat("lifetime", PERSON_LIFESPAN);
			m_nValue = dictDef.getInt("value", m_nValue);
			m_nLivedPenalty = dictDef.getInt("lived penalty", m_nLivedPenalty);
			m_nHitsToKill = dictDef.getInt("hits to kill", m_nHitsToKill);
			
			m_dictAnimationsWalk = new Dictionary();
			Dictionary dictWalk = dictAnimation.getDictionary("walk");
			if (dictWalk != null) {
				for (String strFacing : dictWalk) {
					ArrayList<String> aFrames = dictWalk.getStringArray(strFacing);
					// Frames are kept in definition order per facing. walkTo plays them as one
					// cycle of the walk loop.
					ArrayList<CCSpriteFrame> aCachedFrames = new ArrayList<CCSpriteFrame>(aFrames.size());
					
					for (String strFrame : aFrames) {
						CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(strFrame);
						aCachedFrames.add(frame);
					}
					
					m_dictAnimationsWalk.put(strFacing, aCachedFrames);
				}
			}
			m_flFrameRate = dictAnimation.getFloat("frame rate", m_flFrameRate);
			
			// color definitions
			setColorChildren(true);
			String strColor = dictDef.getString("color", null);
			
			// default behavior
			if (strColor == null) setColor(GameLogic.m_colorSpawn);
			
			// vocal definitions
			m_arrChomp = dictDef.getStringArray("Chomps");
			m_arrChew = dictDef.getStringArray("Chews");
			
			// explosion definitions
			m_nExplodeChance = dictDef.getInt("explode chance", 0);
			
			// touch area definitions
			float flSquishMult = dictDef.getFloat("overtouch scale", 1);
			// The touch rectangle is scaled about the sprite's centre. Example: content 40x60 with
			// "overtouch scale" 1.5 gives 60x90 with origin (-10,-15), so 10 and 15 points of
			// extra reach on each side.
			CGSize sizePerson = getContentSize();
			m_rectSquish.size = CGSize.make(sizePerson.width * flSquishMult, sizePerson.height * flSquishMult);
			
			float flAdjustX = (m_rectSquish.size.width - sizePerson.width) / 2f;
			float flAdjustY = (m_rectSquish.size.height - sizePerson.height) / 2f;
			m_rectSquish.origin = CGPoint.make(-flAdjustX, -flAdjustY);
			
			// advanced definitions
			String strClassForExtras = dictDef.getString("class for extras", null);
			if (strClassForExtras != null) m_classForExtras = DefsManager.getClassByName(strClassForExtras);
			
			// ambient sound
			m_flSoundAmbientChance = dictDef.getFloat("sound ambient chance", 0);
			m_strSoundAmbient = dictDef.getString("sound ambient", null);

			// Starts fully transparent and fades in over 0.25 s. suicide uses the same duration
			// for its fade-out.
			setOpacity(0);
			float flDuration = 0.25f;
			CCFiniteTimeAction firstAction = CCFadeIn.action(flDuration);
			runAction(firstAction);

			// Only the exact Person class is counted and registered as a spawned victim.
			// Subclasses skip this step.
			if (getClass() == Person.class) {
				adjustActivePeople(+1);
				GameLogic.addSpawnForVictim(this);
			}
			
			// The update tick runs about 15 times per second. update also ignores ticks with dt
			// over 5 s.
			schedule("update", 0.06666667f);
		}
	}
	
	void addSpecialNameWithSubType(final String strSubType) {
		addSpecialNameWithSubTypeAndBoosted(strSubType, null);
	}
	
	void addSpecialNameWithSubTypeAndBoosted(final String strSubType, final ArrayList<String> aBoostedNames) {
		// Reduces the class name to its lowercased simple name, e.g.
		// "com.bellelix.fingerzilla.Person" becomes "person", and uses it as the type key for the
		// name list lookup.
		String strType = m_classForExtras.getName();
		String[] strDotted = strType.split("\\.");
		if (strDotted.length > 0) strType = strDotted[strDotted.length - 1];
		strType = strType.toLowerCase();
		
		ArrayList<String> aNames = GameLogic.getNameArrayForType(strType, strSubType);
		if (aNames != null) {
			if (aBoostedNames != null) {
				// Boosted names are appended to the list GameLogic returned, so they join the base
				// names in the uniform random draw below.
				aNames.addAll(aBoostedNames);
			}
			
			int nIndex = (int)(Math.random() * aNames.size());
			
			String strChosen = aNames.get(nIndex);
			// The chosen name's count is decremented in GameLogic as soon as it is picked, before
			// any prefix or suffix is added.
			GameLogic.decrementCountForName(strChosen);
			boolean fUsePrefix = false;
			boolean fUseSuffix = false;
			
			ArrayList<String> arrPrefixes = m_dictDef.getStringArray("Name Prefixes");
			if (arrPrefixes != null && arrPrefixes.size() > 0) {
				fUsePrefix = true;
			}
			ArrayList<String> arrSuffix = m_dictDef.getStringArray("Name Suffixes");
			if (arrSuffix != null && arrSuffix.size() > 0) {
				fUseSuffix = true;
			}
			
			// When both prefixes and suffixes are defined, a coin flip keeps exactly one of them,
			// so a name never gets both.
			if (fUsePrefix && fUseSuffix) {
				if (Math.random() > 0.5) { // flip a coin for which one to choose
					fUsePrefix = false;
				}
				else fUseSuffix = false;
			}
			
			if (fUsePrefix) {
				int nChoice = (int)(Math.random() * arrPrefixes.size());
				strChosen = arrPrefixes.get(nChoice) + " " + strChosen;
			}
			else if (fUseSuffix) {
				int nChoice = (int)(Math.random() * arrSuffix.size());
				strChosen += " " + arrSuffix.get(nChoice);
			}
			
			strChosen = strChosen.toUpperCase();
			
			// Keeps the label a constant size on screen. Example: SCREEN_MINOR 640 and sprite
			// scale 2 give 2*640/640/2 = 1, so each line is 10 points tall in local space and 20
			// on screen.
			float flScaleAdjust = 2.0f * MainActivity.SCREEN_MINOR / 640f;
			flScaleAdjust /= this.getScale();
			String[] aText = strChosen.split(" ");
			int nCount = aText.length;
			if (nCount > 0) {
				float flTextHeight = 10f * flScaleAdjust;
				float flSpacing = 1;
				// Words are stacked downward from the top, each on its own line. Example: 3 words
				// with 10-point text put the first word at height+22, the second at height+11 and
				// the last at height, just above the sprite.
				float flY = getContentSize().height + (nCount - 1) * (flTextHeight + flSpacing);
				float flCenterX = getContentSize().width * getAnchorPoint().x;
				for (String strLine : aText) {
					C2DText textLine = new C2DText(strLine, "cooper", flTextHeight);
					textLine.setPosition(flCenterX, flY);
					textLine.setAnchorPoint(0.5f, 0);
					
					addChild(textLine);
					flY -= flTextHeight + flSpacing;
				}
				
				m_fIsNamed = true;
				
				int nValueMult = GameLogic.getValueForName(strChosen);
				// The person's value is multiplied by the factor GameLogic returns for the final
				// uppercase name, including any prefix or suffix.
				m_nValue *= nValueMult;
			}
		}
	}
	
	/**
	 * Attaches the sprite created from the named definition above the head, looping its animation.
	 * Nothing happens if no definition with that name exists.
	 */
	void localAddVisualFloater(final String strVisual) {
		final Dictionary defItem = DefsManager.getDefByName(strVisual);
		if (defItem != null) {
			Log.d("FZ", "Person -- trying to add visual of " + strVisual);
			C2DSprite sprToken = (C2DSprite)DefsManager.createFromDefinition(defItem);
			sprToken.playAnimationForever();
			sprToken.setAnchorPoint(0.5f, 0f);
			
			float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
			float flAddUp = 10f;
			// Named people carry a label above the head, so the floater is raised 10 more points
			// to sit above it.
			if (m_fIsNamed) flAddUp += 10f;
			
			CGPoint position = CGPoint.make(
					getContentSize().width * getAnchorPoint().x,
					getContentSize().height + (flAddUp * flScaleAdjust));
			sprToken.setPosition(position);
			this.addChild(sprToken);
		}
	}
	
	void addEnhancement(eEnhancementType eType) {
		// Applies only when no enhancement is set yet and eType is a real type. The first
		// enhancement wins and later calls are ignored.
		if (m_eEnhancement == eEnhancementType.EHT_NONE && eType.ordinal() > eEnhancementType.EHT_NONE.ordinal() && eType.ordinal() < eEnhancementType.EHT_NUM_TYPES.ordinal()) {			
			// A coin needs at least one token left in the shared pool. The pool is debited below
			// only once the enhancement is actually applied.
			if (eType != eEnhancementType.EHT_COIN || UtilityManager.getContentIntForKey("FingerzillaTokensPool") >= 1) {
				int nFinal = m_nValue;
				
				Dictionary dictLevel = DefsManager.getStartupContainerForCurrentLevel();
				if (dictLevel != null) {
					boolean fScoreReversed = dictLevel.getBoolean("reverse victim scores", false);
					// Mirrors the reversal in crush. Example: value 100 on a reversed level gives
					// -300, which fails the next check, so reversed victims get no enhancement.
					if (fScoreReversed) { nFinal *= (-3); }
					
					if (nFinal >= 0) {
						String strVisual = null;
						String strUnlock = null;
						
						switch (eType) {
						case EHT_COIN:
							UtilityManager.adjustContentFloatForKey("FingerzillaTokensPool", -1);
							strVisual = "spinning coin";
							break;
							
						case EHT_TIME:
							strVisual = "clock";
							strUnlock = "time_bonus";
							break;
							
						case EHT_BOMB:
							strVisual = "bomb";
							strUnlock = "bomb_bonus";
							break;
							
						default:
							break;
						}
						
						// Time and bomb enhancements need a positive count for their limited key.
						// Coins have no unlock key, so they skip this check.
						if (strUnlock != null && UtilityManager.getLimitedKeyCount(strUnlock) <= 0) {
							Log.d("FZ", "Enhancement [" + strUnlock + "] not unlocked, so skipping.");
						}
						else {
							if (strVisual != null) localAddVisualFloater(strVisual);
							m_eEnhancement = eType;
						}
					}
				}
			}
		}
	}
	
	//
	// Current state
	//
	
	float getAge() {
		return m_timeAge;
	}
	
	/**
	 * Returns a point in Y-up coordinates, jittered inside the tile when asked. Example: a jitter
	 * width of 30 and height of 15 with a random X of 15 give 1-15/30 = 0.5, so Y may reach
	 * (int)(1+7.5) = 8, which keeps points in a diamond around the centre.
	 */
	CGPoint getLocationInTile(MapCoord coord, boolean fAddNoise) {
		// system coordinates are Y-up
		CGPoint pointLoc = Tile.getTileCenterByCoord(coord);
		
		float flRandomX = 0;
		float flRandomY = 0;
		
		if (fAddNoise) {
			int nMaxWidthUse = (int)(Tile.getBaseWidth() / 3.0f); // todo -- get this from running body mass of characters
			int nMaxHeightUse = (int)(Tile.getBaseHeight() / 3.0f); // todo -- get this from running body mass of characters
			
			flRandomX = (float)(Math.random() * nMaxWidthUse);

			float flPercent = (1f - flRandomX / nMaxWidthUse);
			// The extra 1 keeps the Y range above zero even at the widest X offset.
			int nMaxRandomY = (int)(1 + nMaxHeightUse * flPercent);
			
			flRandomY = (float)(Math.random() * nMaxRandomY);

			// Independent sign flips spread the jitter over all four quadrants of the tile.
			if (Math.random() > 0.5) flRandomX = -flRandomX;
			if (Math.random() > 0.5) flRandomY = -flRandomY;
		}
		
		pointLoc.x += flRandomX;
		pointLoc.y += flRandomY;
		
		return pointLoc;
	}
	
	//
	// Commands
	//
	
	public void idle() {
		// Dying people keep their current frame, so the fade-out is not replaced by an idle pose.
		if (m_fIsDying) { }
		else {
			CCSpriteFrame frame = (CCSpriteFrame)m_dictFramesIdle.getObject(m_strCurrentFacing);
			if (frame != null) this.setDisplayFrame(frame);
		}		
	}
	
	/**
	 * Plays the walk animation for the facing toward the target while moving there in a straight
	 * line. It then calls idle, or moveToNextLocation for a Vehicle, so vehicles chain their walks
	 * directly.
	 */
	void walkTo(CGPoint pointLoc) {
		if (m_fIsDying) { }
		else {
			CGPoint vDelta = CGPoint.ccpSub(pointLoc, this.getPosition());
			String strFacing = getFacingFromVector(vDelta);
			
			ArrayList<CCSpriteFrame> aAnimation = (ArrayList<CCSpriteFrame>)m_dictAnimationsWalk.getObject(strFacing);
			if (aAnimation == null) Log.e("FZ", "Person -- no animation frames for " + strFacing);
			else {
				float flDistance = CGPoint.ccpLength(vDelta);
				float flTime = flDistance / m_flSpeed;
				float flFrameRate = m_flFrameRate;
				
				// Panic, capped at 1, speeds up only exact Person instances, so both move time and
				// frame time shrink by up to half.
				if (getClass() == Person.class) {
					float flPanic = Math.min(1, GameLogic.m_flPanic);
					flPanic = 1 + flPanic;
					flTime /= flPanic;
					flFrameRate /= flPanic;
				}
				
				// The number of animation cycles is matched to the move time. Example: distance
				// 160 at speed 66 with no panic gives about 2.42 s, and 4 frames at 0.0667 s make
				// one 0.267 s cycle, so round(9.09) = 9 loops.
				int nLoopCount = Math.round(flTime / (aAnimation.size() * flFrameRate));
				
				CCAnimation animWalk = CCAnimation.animation("person", flFrameRate, aAnimation);
				CCAnimate actionAnimate = CCAnimate.action(animWalk, false);
				CCRepeat actionLoop = CCRepeat.action(actionAnimate, nLoopCount);
	
				CCMoveBy actionMove = CCMoveBy.action(flTime, vDelta);
	
				CCFiniteTimeAction actionBoth = CCSpawn.actions(actionLoop, actionMove);
				
				CCFiniteTimeAction actionNext;
				if (this instanceof Vehicle) actionNext = CCCallFunc.action(this, "moveToNextLocation");
				else actionNext = CCCallFunc.action(this, "idle");
				
				runAction(CCSequence.actions(actionBoth, actionNext));
				
				// Recorded only after the walk action starts, so a facing with no frames leaves
				// the previous facing in place.
				m_strCurrentFacing = strFacing;
			}
		}
	}
	
	/**
	 * Returns false while dying, for negative coordinates, or when the target point lands exactly
	 * at the origin, which is treated as no valid tile.
	 */
	boolean walkToMapCoord(MapCoord coord) {
		boolean fResult = false;

		if (m_fIsDying) { fResult = false; }
		else if (coord.column >= 0 && coord.row >= 0) {
			CGPoint pointLoc = getLocationInTile(coord, true);
			if (pointLoc.x == 0 && pointLoc.y == 0) fResult = false;
			else {
				walkTo(pointLoc);
				// m_coordLast records the destination tile, not the current one, so later
				// neighbour searches start from where the walk ends.
				m_coordLast = coord;
				fResult = true;
			}
		}
		
		return fResult;
	}
	
	MapCoord getLastMapCoord() {
		return m_coordLast;
	}
	
	/**
	 * Places the person at the exact tile centre, with no jitter, and records that tile as the
	 * last coordinate.
	 */
	void setMapCoord(MapCoord coord) {
		m_coordLast = coord;
		CGPoint ptCenter = Tile.getTileCenterByCoord(coord);
		setPosition(ptCenter);
	}

	/**
	 * Picks a uniformly random adjacent empty ground tile that is not water. Returns an undefined
	 * coordinate when the person has no parent layer or no tile qualifies.
	 */
	MapCoord getRandomAdjacentEmptyGroundTile(MapCoord coordCenter, boolean fAllowSelf) {
		MapCoord coordFound;
		
		MapLayer layBuildings = (MapLayer)getParent();
		if (layBuildings == null) coordFound = MapCoord.makeUndefined();
		else {
			ArrayList<MapCoord> aEmptyTiles = layBuildings.getAdjacentEmptyGroundTiles(coordCenter, fAllowSelf, true, Tile.TILE_FLAGS.TF_NONE); // we can walk on someone else's land (except for the water)
			ArrayList<MapCoord> aValidTiles = new ArrayList<MapCoord>(aEmptyTiles.size());
			
			for (MapCoord coordTest : aEmptyTiles) {
				Tile tileTest = layBuildings.getGroundByCoord(coordTest);
				if (tileTest != null && !tileTest.testFlag(Tile.TILE_FLAGS.TF_WATER)) {
					aValidTiles.add(coordTest);
				}
			}
			
			if (aValidTiles.size() == 0) coordFound = MapCoord.makeUndefined();
			else {
				int nIndex = (int)(Math.random() * aValidTiles.size());
				coordFound = aValidTiles.get(nIndex);
			}
		}
		
		return coordFound;
	}
	
	/**
	 * Wanders from the last recorded tile. fAllowSelf lets it pick its own tile, and it stays put
	 * when no tile is found.
	 */
	public void moveToNextLocation() {
		MapCoord coordEmpty = getRandomAdjacentEmptyGroundTile(getLastMapCoord(), true);
		if (!coordEmpty.isUndefined()) {
			walkToMapCoord(coordEmpty);
		}
	}
	
	public void update(float dt) {
		boolean fSkipFrame = false;
		// A gap over 5 s is skipped whole, so a long stall adds no age and cannot end the person's
		// life at once.
		if (dt > 5.0f) { fSkipFrame = true; }
		
		if (fSkipFrame || m_fIsDying) {
		}
		else {
			// Rolled once per tick, so a chance of 0.01 at about 15 ticks per second plays the
			// ambient sound roughly once every 7 s.
			if (Math.random() < m_flSoundAmbientChance) {
				SoundManager.playSound(m_strSoundAmbient);
			}
			
			m_timeAge += dt;

			MapLayer layMap = (MapLayer)getParent();
			if (layMap == null || !(layMap instanceof MapLayer)) {
				;
			}
			else {
				MapCoord coordNow = layMap.getMapTileColumnAndRow(this.getPosition());
				int nZOrderPerson = getZOrder();				
				
				int nZOrderDesired = getZOrderForCoord(coordNow);
	
				if (nZOrderPerson != nZOrderDesired) {
					// Reorders within the parent only when the desired z differs, so draw order
					// follows the tile and building as the person moves.
					getParent().reorderChild(this, nZOrderDesired);
				}
				
				int nRunningActionCount = numberOfRunningActions();
				// Once walkTo's sequence ends with idle, no actions remain, so the next tick
				// starts a new walk. This keeps the person wandering.
				if (nRunningActionCount == 0) {
					this.moveToNextLocation();
				}
				else if (this instanceof Vehicle) {
					// check if the action is almost up, and if so, cue up the next action
					// todo this
				}
			}
			
			// Runs after movement, so the tick that crosses the lifetime still moves the person
			// before it starts fading out.
			if (getAge() > m_flLifetime) suicide();
		}
	}
	
	void displayChomp() {
		String strChompBubble = "chomp.png";
		ArrayList<String> arrChomp = m_arrChomp;
		String strChomp;
		
		// crush decrements hits first, so a positive count here means the person survived this hit
		// and gets the "pow" bubble and a chew word. The killing hit gets "chomp".
		if (m_nHitsToKill > 0) {
			strChompBubble = "pow.png";
			arrChomp = m_arrChew;
		}
		
		// chomp bubble
		CGPoint posCenter = getPosition();
		
		final C2DSprite sprChomp = new C2DSprite(strChompBubble, true);
		sprChomp.updateWorldPositionCache();

		if (arrChomp == null) {
			Log.e("FZ", "Person -- can't get valid chomp list!");
			strChomp = "SQUISH";
		}
		else {
			int nIndex = (int)(Math.random() * arrChomp.size());
			strChomp = arrChomp.get(nIndex);
		}
		
		float flFontSize = 16;
		final C2DText textChomp = new C2DText(strChomp, "cooper", flFontSize);
		CGSize sizeChomp = sprChomp.getContentSize();
		textChomp.setPosition(sizeChomp.width / 2f, sizeChomp.height / 2f);
		sprChomp.addChild(textChomp);
		sprChomp.setColorChildren(true);
		
		// rotate it randomly
		float flAngle = (float)(Math.random() * 45 - 22.5f);
		sprChomp.setRotation(flAngle);
		
		GameScene sceneGame = MainActivity.getGameScene();
		// The bubble is added to the scene's main layer, not to this sprite, so it outlives the
		// person's own removal.
		sceneGame.layMain.addChild(sprChomp);

		sprChomp.setPosition(posCenter);
		sprChomp.setScale(0.1f);
		
		float flTime = 0.2f;
		CCFiniteTimeAction actionGrow = CCScaleTo.action(flTime, 1.2f);
		CCFiniteTimeAction actionShrink = CCScaleTo.action(flTime * 2, 1.0f);
		
		CCFiniteTimeAction actionGrowShrink = CCSequence.actions(actionGrow, actionShrink);
		
		CCFiniteTimeAction actionFadeIn = CCFadeIn.action(flTime);
		CCFiniteTimeAction actionFadeOut = CCFadeOut.action(flTime * 2);
		CCFiniteTimeAction actionDie = CCCallFunc.action(sprChomp, "suicideC2DSprite");
		CCFiniteTimeAction actionFade = CCSequence.actions(actionFadeIn, actionFadeOut, actionDie);
		
		// Scale and fade run together. The scale takes 0.2 s to 1.2 and 0.4 s back to 1.0, while
		// the fade takes 0.2 s in and 0.4 s out, and then the bubble removes itself.
		CCFiniteTimeAction actionAll = CCSpawn.actions(actionGrowShrink, actionFade);
		sprChomp.runAction(actionAll);
	}
	
	@Override
	public void cleanup() {
		// Returns an unclaimed coin to the token pool. suicide and crush reset the enhancement to
		// none first, so a coin is never returned twice.
		if (m_eEnhancement == eEnhancementType.EHT_COIN) {
			UtilityManager.adjustContentFloatForKey("FingerzillaTokensPool", +1);
		}
		m_eEnhancement = eEnhancementType.EHT_NONE;
		if (getClass() == Person.class) adjustActivePeople(-1);
		
		if (m_dictFramesIdle != null) {
			// Clears the cached frame maps, and cleanup sets the fields to null afterwards. idle
			// and walkTo read these maps, so they expect a person that has not been cleaned up.
			m_dictFramesIdle.map.clear();
			m_dictFramesIdle = null;
		}
		if (m_dictAnimationsWalk != null) {
			m_dictAnimationsWalk.map.clear();
			m_dictAnimationsWalk = null;
		}
		
		super.cleanup();
	}
	
	/**
	 * Called by suicide after the fade. It takes the person out of the layer's people and flying
	 * lists and then removes it as a child.
	 */
	public void noSeriouslySuicideNow(Object obIgnore) {
		MapLayer layOwner = (MapLayer)getParent();
		if (layOwner instanceof MapLayer) {
			layOwner.m_aPeople.remove(this);
			layOwner.m_aFlying.remove(this);
		}
		if (layOwner != null) layOwner.removeChild(this, true);
	}
	
	void suicide() {
		// Guarded by m_fIsDying so repeated calls do nothing. The flag also stops update, idle and
		// walks from running during the fade.
		if (!m_fIsDying) {
			m_fIsDying = true;
			
			// return the coin to the token pool
			if (m_eEnhancement == eEnhancementType.EHT_COIN) {
				UtilityManager.adjustContentFloatForKey("FingerzillaTokensPool", +1);
			}
			m_eEnhancement = eEnhancementType.EHT_NONE;
			
			// The lived penalty applies only when hits remain. A person eaten by crush reaches 0
			// hits first, so it never pays this penalty.
			if (m_nHitsToKill > 0 && m_nLivedPenalty > 0) {
				GameLogic.addScore(-m_nLivedPenalty);
				m_nLivedPenalty = 0;
			}
			
			float flDuration = 0.25f;
			CCFiniteTimeAction lastAction = CCFadeOut.action(flDuration);
			runAction(lastAction);
	
			// Removal waits 0.01 s longer than the 0.25 s fade so the fade-out finishes first.
			performSelector("noSeriouslySuicideNow", null, flDuration + 0.01f);
		}
	}
	
	void explode() {
		// Gobbles everything within three quarters of a tile height of the person's position. The
		// particle effect is drawn behind the sprite at z -1 and removes itself when finished.
		float flRange = 0.75f * Tile.getBaseHeight();
		GameScene sceneGame = MainActivity.getGameScene();
		
		if (sceneGame != null) {
			CGPoint posExplode = getPosition();
			sceneGame.gobbleAtPosition(posExplode, flRange);
		}
		
		m_particleSystem = CCParticleSystem.particleWithFile("particle_explosion_1.plist");
		if (m_particleSystem != null) {
			m_particleSystem.setScale(MainActivity.getDeviceScaleAdjustment());
			addChild(m_particleSystem, -1);
			CGSize size = getContentSize();
			m_particleSystem.setPosition(size.width / 2f, size.height / 2f);
			m_particleSystem.autoRemoveOnFinish_ = true;
		}
	}
	
	/**
	 * Touches one random building among the ground tiles next to the last recorded tile, without
	 * awarding score. It does nothing once the game is over or when the person has no parent
	 * layer.
	 */
	void spreadFire() {
		if (GameLogic.isGameOver()) { }
		else {
			MapLayer layBuildings = (MapLayer)getParent();
			if (layBuildings == null) { }
			else {
				MapCoord coordLast = getLastMapCoord();
				ArrayList<MapCoord> aCoords = layBuildings.getAdjacentGroundTiles(coordLast, false, true);
				
				ArrayList<Building> aBuildings = new ArrayList<Building>(aCoords.size());
				
				for (MapCoord coordTest : aCoords) {
					Building buildFound = layBuildings.getBuildingByCoord(coordTest);
					if (buildFound != null) aBuildings.add(buildFound);
				}
				
				if (aBuildings.size() >= 1) {	
					int nIndex = (int)(Math.random() * aBuildings.size());
					Building buildChosen = aBuildings.get(nIndex);
					buildChosen.touchWithScore(false);
				}
			}
		}
	}
	
	void crush() {
		m_nHitsToKill--;
		Log.e("Person", "Person being crushed with " + m_nHitsToKill + " hitpoints.");

		// A negative count means the person was already killed. Only an error is logged, so a dead
		// person is never scored twice.
		if (m_nHitsToKill < 0) Log.e("FZ", "Person being crushed has " + m_nHitsToKill + " hitpoints.");
		else {
			GameScene sceneGame = MainActivity.getGameScene();
			
			MapLayer layBuilding = (MapLayer)getParent();
			if (layBuilding == null) Log.e("Person", "Person has no layer.");
			else {
				// bubble up the chomp... it's grisly
				displayChomp();
				
				if (m_nHitsToKill == 0) {
					// if you want extra fries with your crush
					if (m_strSoundDeath != null) { SoundManager.playSound(m_strSoundDeath); }
					// The chance is a percentage, e.g. 25 triggers when the random value times 100
					// is under 25. An explosion also calls spreadFire twice, so one building may
					// be touched twice.
					if (Math.random() * 100 < m_nExplodeChance) {
						explode();
						spreadFire();
						spreadFire();
					}
					
					int nTokens;
					if (m_eEnhancement == eEnhancementType.EHT_COIN) {
						nTokens = MainActivity.adjustCurrency("tokens", +1);
						m_eEnhancement = eEnhancementType.EHT_NONE;
						
						// The coin is placed in layText coordinates: 10 scaled points above the
						// head, offset by the person's position and the map layer's position.
						float flScaleX = MainActivity.SCREEN_MINOR / 640f;
						CGPoint position = CGPoint.make(0, getContentSize().height + (10 * flScaleX));
						position = CGPoint.ccpAdd(position, getPosition());
						position = CGPoint.ccpAdd(position, layBuilding.getPosition());
						
						C2DSprite sprShout = new C2DSprite("coin.png", true);
						sprShout.setPosition(position);
						sprShout.setScale(flScaleX);
						
						float flFadeOutTime = 0.8f;
						float flDelay = 0.75f;

						sprShout.scream(MainActivity.SCREEN_MAJOR / 2f, flDelay, flFadeOutTime, 1f);
						
						sceneGame.layText.addChild(sprShout);
						
						TimedEventManager.addBubbleMessage(String.format("You gained a shiny token!  Now you have %,d!", nTokens), "bubbleTokens", true);
					}
					
					if (m_eEnhancement == eEnhancementType.EHT_TIME) {
						float flTimeBonus = 2.0f;
						// Takes 2 s off the elapsed mission time, which gives the player more
						// time.
						GameLogic.m_flElapsedMissionTime -= flTimeBonus;
						sceneGame.shout("shout_time_bonus.png");
						m_eEnhancement = eEnhancementType.EHT_NONE;
					}
					
					if (m_eEnhancement == eEnhancementType.EHT_BOMB) {
						explode();
						m_eEnhancement = eEnhancementType.EHT_NONE;
					}
					
					GameLogic.eatPerson(this);
					
					// The score falls as the person ages. Example: age 5 of lifetime 20 gives
					// 0.75, and with panic 0.5 and value 100 the score is (int)(1.5*0.75*100) =
					// 112. A name doubles it to 224, and a reversed level turns that into -672.
					float flPercentLived = 1f - m_timeAge / m_flLifetime;
					int nFinal = (int)((1 + GameLogic.m_flPanic) * flPercentLived * m_nValue);
					Log.d("Score", "Person score starting at " + nFinal);
					
					if (m_fIsNamed) {
						nFinal *= 2;
						Log.d("Score", "  Person was named! New final is " + nFinal);
					}
					
					if (GameLogic.getSetupForCurrentLevel().getBoolean("reverse victim scores", false)) {
						nFinal *= (-3);
						Log.d("Score", "  Score is reversed! New final is " + nFinal);
					}
					
					GameLogic.addScore(nFinal);
					CGPoint posCash = getPosition();
					if (sceneGame != null) sceneGame.displayFloatingScore(nFinal, posCash);
					
					// suicide runs after the score is added. m_nHitsToKill is now 0, so the lived
					// penalty is skipped.
					suicide();
				}
				else if (m_strSoundDamage != null) { SoundManager.playSound(m_strSoundDamage); }
			}
		}
	}
	
	/**
	 * Uses the scene's movable map layer to look up the building. The person's own z is kept when
	 * there is no scene or the coordinate is undefined.
	 */
	public int getZOrderForCoord(MapCoord coordNow) {
		int nZOrderPerson = getZOrder();
		int nZOrderDesired = nZOrderPerson;
		
		GameScene sceneGame = MainActivity.getGameScene();
		if (sceneGame != null) {
			MapLayer layMap = sceneGame.mMovableLayer;
			if (!coordNow.isUndefined()) {
				nZOrderDesired = Building.getZForCoord(coordNow);
				
				Building buildingNow = layMap.getBuildingByCoord(coordNow);
				
				// In Y-up coordinates, being above the tile centre means standing behind it. So
				// once a building has started a stage, the person is drawn one z below that
				// building.
				if (buildingNow != null && buildingNow.getStage() > 0) {
					CGPoint ptBuilding = Tile.getTileCenterByCoord(coordNow);
					
					if (this.getPosition().y > ptBuilding.y) {
						// if already building a stage and above the middle of the current tile,
						// place the monster behind the currently building stage
						nZOrderDesired = buildingNow.getZOrder() - 1;
					}
				}
			}
		}
		
		return nZOrderDesired;
	}
	
	//
	// Queries
	//

	// get a string representing the so-called direction this object is "facing" as we'd expect
	// to see it from the camera
	static String getFacingFromVector(CGPoint vDirection) {
		// The vector is in Y-up coordinates, and 45-degree sectors centred on each direction map
		// it to one of eight facings. Example: (1,-3) has a slope of -3, which is about -71.6
		// degrees, so it faces down. (-1,-1) has a slope of 1, which is 45 degrees with negative
		// X, so it faces down left.
		String strFacing;
		
		final float flEpsilon = 0.000001f; 
		
		// Near-vertical vectors are handled separately so the slope below never divides by an X
		// close to zero.
		if (Math.abs(vDirection.x) < flEpsilon) {
			// effectively straight up or straight down
			if (vDirection.y < 0) strFacing = FACE_DOWN;
			else strFacing = FACE_UP;
		}
		else {
			float flSlope = vDirection.y / vDirection.x;
			float flRads = (float)Math.atan(flSlope);
			float flDegrees = (float)(180 * flRads / Math.PI);
			
			if (vDirection.x > 0) {
				// first and fourth quadrants
				if (flDegrees <= -67.5f) strFacing = FACE_DOWN;
				else if (flDegrees <= -22.5f) strFacing = FACE_DOWN_RIGHT;
				else if (flDegrees <= 22.5f) strFacing = FACE_RIGHT;
				else if (flDegrees < 67.5f) strFacing = FACE_UP_RIGHT;
				else strFacing = FACE_UP;
			}
			else {
				// second and third quadrants
				if (flDegrees <= -67.5f) strFacing = FACE_UP;
				else if (flDegrees <= -22.5f) strFacing = FACE_UP_LEFT;
				else if (flDegrees <= 22.5f) strFacing = FACE_LEFT;
				else if (flDegrees <= 67.5f) strFacing = FACE_DOWN_LEFT;
				else strFacing = FACE_DOWN;
			}
		}
		
		return strFacing;
	}
	
	/**
	 * Converts both tiles to their centres and returns the facing of the vector from A to B.
	 */
	static String getHeadingFromCoordAToCoordB(MapCoord coordA, MapCoord coordB) {
		CGPoint ptA = Tile.getTileCenterByCoord(coordA);
		CGPoint ptB = Tile.getTileCenterByCoord(coordB);
		CGPoint vHeading = CGPoint.ccpSub(ptB, ptA);
		return getFacingFromVector(vHeading);
	}
}
