package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class Building extends Tile implements DefsManager.CreateableFromDefinition {

	static final int BUILDING_MAX_VALUE = 40;

	static final int MAX_STAGES = 10;
	static final int TAG_TITLE = 100; 
	// privates
	// used for destructible blocks
	private Vector<CCSpriteFrame> m_aFramesForStages;
	private int m_nStage;
	String m_strSubTag; // optional subtag
	// publics
	boolean m_fRequired = false; // is this building a required one for level completion?
	int m_nExplodeChance = 0;    // chance this building will explode when touched
	int m_nFireChance = 33;      // chance of spreading fire to a random adjacent building
	int m_nVictimSpawnCount = 1; // when touched, try to spawn this many victims
	float m_flVictimSpawnChanceMultiplier = 1.0f; // base chance of spawning a victim is 1/(7 - stage). This multiplies the odds.
	boolean m_fDamaged = false; // this building has taken a hit
	
	// brief amount of cash awarded for the total health of the structure
	int m_nCashValue = (int)(Math.random()*30) + 10; // 10-39
	int m_nQueuedAward = 0;
	int m_nQueuedPanicAward = 0;  // for storing the bonus coins
	int m_nDestructionBonus = 0; // award for total destruction
	int[] m_nHits = new int[MAX_STAGES];
	
	ArrayList<String> m_aBoostedNames=new ArrayList<String>();
	
	int m_nHealth = 1;
	
	public void initFromDefinition(Dictionary dictDef) {
		super.initFromDefinition(dictDef);
		// support for destructible buildings
		// we create an arraylist of stages and switch these frames as they get
		// knocked down
		m_aFramesForStages = new Vector<CCSpriteFrame>();
		// look for the stages
		ArrayList<Dictionary> aStages = dictDef.getDictionaryArray("stages");
		if (aStages != null) {
			// build spriteframes here
			for (Dictionary dictStage : aStages) {
				CCSpriteFrame frame = C2DSprite.getSpriteFrameFromDefinition(dictStage);
				m_aFramesForStages.add(frame);
			}
			// set to final, undamaged stage
			m_nStage = aStages.size() - 1;
		}
		else {
			// only one stage for this obj
			m_nStage = 0;
		}
		m_strSubTag = dictDef.getString("subtag", null);
		// Missing keys keep the field's current value.
		m_fRequired = dictDef.getBoolean("required", m_fRequired);
		m_nExplodeChance = dictDef.getInt("explode chance", m_nExplodeChance);
		m_nFireChance = dictDef.getInt("fire spread chance", m_nFireChance);
		m_nVictimSpawnCount = dictDef.getInt("victim spawn count", m_nVictimSpawnCount);
		m_flVictimSpawnChanceMultiplier = dictDef.getFloat("victim spawn chance multiplier", m_flVictimSpawnChanceMultiplier);
		// this is a helper function that lets us use flipped buildings (for better screen variance)
		boolean fCanFlipSprite = dictDef.getBoolean("can flip X", false);
		if (fCanFlipSprite) {
			// well do it randomly
			if (Math.random() * 2 >= 1.0) {
				this.setFlipX(true);
			}
		}
		boolean fMustFlipX = dictDef.getBoolean("must flip X", false);
		if (fMustFlipX) {
			this.setFlipX(true);
		}
		// brief amount of cash awarded for the total health of the structure
		int nValue = dictDef.getInt("value",BUILDING_MAX_VALUE);
		// Example: value 40 gives 20 plus up to 30, so 20 to 49. This replaces the field's initial
		// value.
		m_nCashValue = (nValue / 2) + (int)(Math.random()*(nValue * 0.75f));
		m_nDestructionBonus = dictDef.getInt("destruction bonus", m_nDestructionBonus);
		
		String strTitle = dictDef.getString("title", null);
		if (strTitle != null) {
			setTitle(strTitle);
		}
		float flInterval = (float) (0.2f + Math.random() * 0.1f);
		// update runs every 0.4 to 0.6 seconds, so hits in between are summed into one floating
		// score.
		schedule("update",flInterval*2);
		int nNumStages = getStageCount() - 1;
		// hitpoints, where each stage is very slightly harder to kill up to a point
		// in, let's say roughly linear fashion, 
		int nNumHits = dictDef.getInt("hitpoints", 10);
		float flHitsAssigned = 1;
		int nTotalHits = 0;
		// Hits are spread as an arithmetic series over stages nNumStages..1. The series starts at
		// 1 and grows by flDeltaPerHit, and n*(n-1)/2 counts the summed deltas, so the series
		// totals nNumHits. Example: 4 frames and 10 hitpoints give 3 stages, delta (10-3)/3 =
		// 2.33, and hits 1, 3, 6 from the undamaged stage down. The product here is integer
		// arithmetic.
		float flDeltaPerHit = (((nNumStages - 1) * nNumStages) / 2);
		flDeltaPerHit = (nNumHits - nNumStages)/flDeltaPerHit;
		// Index 0 is never filled, so the destroyed stage has 0 health. More than MAX_STAGES
		// frames would index past m_nHits. With one standing stage the delta divides by zero, but
		// only the first value of 1 is used and the remainder below fills the rest.
		for (int i = nNumStages;i>0;i--) {
			m_nHits[i]=Math.round(flHitsAssigned);
			nTotalHits += m_nHits[i];
			flHitsAssigned += flDeltaPerHit;
		}
		// get rid of rounding errors by putting the remaining difference in the last value
		m_nHits[1] += nNumHits - nTotalHits;
		setStage(m_nStage);
	}

	void setTitle(String strChosen) {
		// one word per line
		float flScale = (MainActivity.SCREEN_MINOR * 2.0f) / 640.0f;
		// Scale is 1 when SCREEN_MINOR is 320. Dividing out this building's scale keeps text the
		// same screen size on any building.
		flScale /= getScale();
		String[] aText = strChosen.split(" ");
		int nCount = aText.length;
		if (nCount > 0) {
			float flTextSize = 12 * flScale;
			float flSpacing = 1.0f;
			
			// position high!
			float flY = (getContentSize().height) + ((nCount-1)*(flTextSize-0.5f+flSpacing));
			float flX = getContentSize().width * getAnchorPoint().x;
			ccColor3B colorText = UtilityManager.getColor("gold");
			// let's create some labels here
			for (String strLine : aText) {
				C2DText label = new C2DText(strLine, "cooper", flTextSize);
				label.setPosition(flX, flY);
				label.setAnchorPoint(0.5f, 0);
				label.setColor(colorText);
				// The tag lets setStage find and shift these labels.
				label.setTag(TAG_TITLE);
				addChild(label);
				flY -= flTextSize + flSpacing;
			}
		}
	}

	int getStageCount () {
		return m_aFramesForStages.size();
	}
	int getStage() {
		return m_nStage;
	}
	void setStage(int stage) {
		int nStages = getStageCount();
		if (nStages < 1) {
			// no stage frames to switch to
			return;
		}
		// The building leaves collision before its frame changes and returns only while it still
		// stands.
		CCLayer layMap = (CCLayer)getParent();
		if (layMap != null && layMap instanceof MapLayer) {
			((MapLayer)layMap).removeBuildingFromCollision(this);
		}
		// bounds check...
		stage = Math.min(stage, nStages-1);
		stage = stage < 0 ? 0 : stage;
		// Read before m_nStage changes so the title labels can be shifted by the difference in
		// fire height.
		float flFireHeightOld = getFireHeightCurrent();
		// set new stage
		m_nStage = stage;
		CCSpriteFrame frame = m_aFramesForStages.get(stage);
		setDisplayFrame(frame);
		m_nHealth = m_nHits[stage];
		// re-add to collision if we're not gone yet
		if (stage > 0) {
			if (layMap != null && layMap instanceof MapLayer) {
				((MapLayer)layMap).addBuildingToCollision(this);
			}
			float flFireHeightNew = getFireHeightCurrent();
			float flDeltaHeight = flFireHeightOld - flFireHeightNew;
			// move title labels down by the change in fire height
			List <CCNode> aNodes = getChildren();
			if(aNodes != null ){
				for (CCNode child : aNodes ) {
					if(child.getTag()==TAG_TITLE) {
						CGPoint ptChild = child.getPosition();
						ptChild.y -= flDeltaHeight;
						child.setPosition(ptChild);
					}
				}
			}
		}
		else {
			// Stage 0 drops every child, including title labels and fire.
			removeAllChildren(true);
		}
		// set new stage
		m_nStage = stage;
	}

	static int getZForCoord(MapCoord coordBuilding) {
		// Rows further down get higher Z and draw in front. Row 0 gives 10, and row 3 gives 40.
		return (coordBuilding.row*10) + 10;
	}
	void touch() {
		touchWithScore(true);
		return;
	}
	void touchWithScore(boolean fScore) {
		// Sound follows the caller's request even when the global flag below turns scoring off.
		boolean fPlaySound = fScore;

		// score buildings or not?
		if (!GameLogic.m_fDoScoreBuildings) {
			fScore = false;
		}
		
		// A destroyed building ignores further touches.
		if (m_nStage>0) {
			// When health runs out, setStage drops a stage and reloads m_nHealth from m_nHits, so
			// surplus hits never carry over.
			m_nHealth--;
			// if we're out of hitpoints, advance to next stage and reset
			if (m_nHealth<1) {
				setStage(m_nStage - 1);
			}
			addFire();
			if (fPlaySound) {
				SoundManager.playSound("explosion");
			}
			// test if a new victim has presented themselves for this structure
			int nPeople = Person.getActivePeople();
			if (nPeople < GameLogic.m_nVictimsMax) {
				GameScene gameScene = MainActivity.getGameScene();
				if (gameScene != null) {
					Tile tileHere = gameScene.mMovableLayer.getGroundByCoord(m_coord);
					if (tileHere != null && !tileHere.testFlag(Tile.TILE_FLAGS.TF_WATER)) {
						// base chance of spawning is 1/(7 - stage)
						int nChance = 7 - m_nStage;
						float flMult = m_flVictimSpawnChanceMultiplier;
						int nCount = m_nVictimSpawnCount;
						// Example: stage 3 with multiplier 1 gives a 1 in 4 chance, so the fail
						// chance is 0.75, or 0.375 with the person boost.
						float flFailChance = 1.0f - (flMult / nChance);
						// person count boost halves the fail chance
						if (UtilityManager.getLimitedKeyCount("Fingerzilla_Boost_Person_Count")>0) {
							flFailChance /= 2.0f;
						}
						float flRoll = (float)Math.random();
						// objects that are less damaged or have a larger victim spawn multiplier will reduce the number of fails
						if (flRoll > flFailChance) {
							// Spawns up to m_nVictimSpawnCount people and stops once the global
							// victim cap is reached.
							while(--nCount >= 0)
							{
								spawnVictim();
								nPeople++;
								if (nPeople >= GameLogic.m_nVictimsMax) {
									break;
								}
							}
						}
					}
				}
			}
			if (fScore) {
				// Uses the stage after this hit's drop, so the destroying blow earns only the
				// destruction bonus.
				int nCashReward = m_nStage * m_nCashValue;
				if (m_nStage == 0) {
					// destruction bonus
					nCashReward += m_nDestructionBonus;
				}
				// if the world is on fire, give us bonus tokens for touching stuff.
				// but first, queue it up so the floating text looks right
				int nTotalCashReward = GameLogic.getCashForCurrentPanic(nCashReward);
				// Score is added at once, while the floating numbers are batched in the queues and
				// shown by update.
				GameLogic.addScore(nTotalCashReward);
				// add to queue award, and update the floaty numbers
				m_nQueuedAward += nCashReward;
				m_nQueuedPanicAward += nTotalCashReward - nCashReward;
			}
			
			// fire has a chance to spread to buildings
			if( (float)(Math.random()*100) < m_nFireChance ) {
				// spread to random adjacent structure delayed...
				performSelector("spreadFire",this, 3.0f);
			}
			int nExplodeBonus = 1;
			// if using boost, increase explosion chance
			if (UtilityManager.getLimitedKeyCount("Fingerzilla_Boost_Explosions")>0) {
				nExplodeBonus *= 2;
			}
			// %chance that this building will explode when touched
			if (((float)Math.random()*100)< (m_nExplodeChance * nExplodeBonus) ) {
				// explosion
				explode();
				// Instant fire bonus, just to make it dicey!
				spreadFire(null);	
				spreadFire(null);	
			}
			// not destroyed?
			if (m_nStage>0) {
				GameLogic.m_flPanic = GameLogic.m_flPanic + MainActivity.PANIC_DAMAGE;
				// count the first hit as damage (stage 0 means destruction)
				if (!m_fDamaged) {
					m_fDamaged = true;
					if (m_fRequired ) {
						GameLogic.m_nDamagedCount ++;
					}
				}
			}
			else {
				// tell world this building is gone...
				GameLogic.destroyBuilding(this, fScore);
				// count towards the power smash button
				MainActivity.getGameScene().addTabbarCount(1,GameScene.TABBAR_BUTTON.TABBAR_POWER_SMASH.ordinal());
				// lower Z order so the remains draw below the indicators
				int nNewZ = getZOrder() - 10;
				getParent().reorderChild(this, nNewZ);
			}
		}
	}
	
	float getFireHeightForStage(int nStage) {
		if (nStage < 1) return 0;
		// get fire location
		// does this stage exist?
		int nStages = getStageCount();
		if (nStages <= nStage) return 0;
		// get it!
		ArrayList<Dictionary> aStages = m_dictDef.getDictionaryArray("stages");
		if (aStages != null && aStages.size() > nStage) {
			Dictionary dict = aStages.get(nStage);
			// The defined height is doubled on return.
			float flFireHeight = dict.getFloat("fire height",0);
			// defined height is scaled by two
			return flFireHeight*2;
		}
		return 0;
	}
	float getFireHeightCurrent() {
		return getFireHeightForStage(m_nStage);
	}
	/**
	 * Invoked by name three seconds after a touch, and directly with null after an explosion.
	 */
	public void spreadFire( Object id) {
		if (GameLogic.isGameOver()) {
			// don't bother animating this stuff at gameover
			return;
		}
		// collect buildings on adjacent ground tiles
		MapLayer layBuildings = (MapLayer)getParent();
		if (layBuildings instanceof MapLayer) {
			// get all adjacent ground tiles
			ArrayList<MapCoord> aCoords = layBuildings.getAdjacentGroundTiles(getMapCoord(), false, true);
			ArrayList<Building> aBuildings = new ArrayList<Building>(aCoords.size());
			for (MapCoord coordTest : aCoords) {
				Building buildFound = layBuildings.getBuildingByCoord(coordTest);
				if (buildFound != null) {
					// adjacent building
					aBuildings.add(buildFound);
				}
			}
			if (aBuildings.size() >= 1) {
				int nIndex = (int) ((Math.random() * aBuildings.size()));
				Building buildChosen = aBuildings.get(nIndex);
				buildChosen.touchWithScore(false);
			}
		}
	}

	void addFire() {
		int nStages = getStageCount();
		// Fire uses the height of the stage above the current one, capped at the top stage.
		int nStageFire = Math.min(nStages - 1, m_nStage + 1);
		float flFireHeight = getFireHeightForStage(nStageFire);
		// this is the fiery steaming pile
		CGPoint posFire = CGPoint.make(
				getContentSize().width/2.0f, 
				flFireHeight);
		// replace the fire sprite every damage stage
		C2DSpriteEffect fxOldFire = null;
		// Only the last C2DSpriteEffect child found is removed before the new fire is added.
		if(getChildren()!=null){
			for(  CCNode sprChild : getChildren()) {
				if(sprChild instanceof C2DSpriteEffect ) {
					fxOldFire = (C2DSpriteEffect)sprChild;
				}
			}
		}
		if (fxOldFire != null) {
			removeChild(fxOldFire,true);
		}
		
		C2DSpriteEffect fxFire = C2DSpriteEffect.getFreeEffect("fire", posFire);
		if(fxFire!=null){
			addChild(fxFire);
		}
	}

	void explode() {
		float flRange = Tile.getBaseWidth() * 0.75f;
		GameScene sceneGame = MainActivity.getGameScene();
		if (sceneGame != null && sceneGame.mMovableLayer != null) {
			CGPoint posExplode = CGPoint.ccpAdd(this.getPosition(), sceneGame.mMovableLayer.getPosition());
			sceneGame.gobbleAtPosition(posExplode, flRange);

			CCQuadParticleSystem particleSystem = CCQuadParticleSystem.particleWithFile("particle_explosion_1.plist");
			
			if(particleSystem!=null){
				this.addChild(particleSystem,-1);
				CGSize size = this.getContentSize();
				particleSystem.setPosition(CGPoint.make(size.width/2.0f, size.height/2.0f));
				particleSystem.setAutoRemoveOnFinish(true);
			}

		}
	}

	// spawns a random person beside this building, with a chance of a special name and a bonus drop.
	public void spawnVictim() {
		MapLayer layBuildings = (MapLayer)getParent();
		if (layBuildings == null || !(layBuildings instanceof MapLayer)) {
			return;
		}
		Vector<String> aPeople = DefsManager.getDefsOfClass(
				"Person", false
				);
		int nCountPeople = aPeople.size();
		if (nCountPeople < 1) {
			Log.d("FZ", "No valid person units to spawn!");
			return;
		}
		// yay chooser!
		int nChoice = (int)(Math.random() * nCountPeople);
		String strPerson = aPeople.get(nChoice);
		Dictionary dictPerson = Person.getUnlockedDefinition(strPerson);
		Person person = (Person) DefsManager.createFromDefinition( dictPerson);
		if (person != null) {
			// 10% chance they achieve hero status
			if ((Math.random()*MainActivity.PERSON_NAMED_MOD) < 1 ) {
				person.addSpecialNameWithSubTypeAndBoosted(null,m_aBoostedNames);
			}
			// coin/time/bomb drops from failed person
			int nPoolSize = UtilityManager.getContentIntForKey("FingerzillaTokensPool");
			// nPoolSize is a percent chance of a coin. Otherwise there is a 1 in 25 chance of
			// time, then 1 in 40 of a bomb.
			if ((Math.random() * 100) < nPoolSize ) {
				person.addEnhancement(Person.eEnhancementType.EHT_COIN);
			}
			else if ((Math.random() * Person.PERSON_CLOCK_MOD) < 1 ) {
				person.addEnhancement(Person.eEnhancementType.EHT_TIME);
			}
			else if ((Math.random() * Person.PERSON_BOMB_MOD) < 1 ) {
				person.addEnhancement(Person.eEnhancementType.EHT_BOMB);
			}
			// purchased powerup doubles person kill score
			if (UtilityManager.getLimitedKeyCount("Fingerzilla_Boost_Person_Score")>0) {
				person.m_nValue *= 2;
			}
			MapCoord coordBuilding = getMapCoord();
			// Added on the building's tile, then placed midway between it and a free neighbouring
			// tile.
			layBuildings.addPerson(person, coordBuilding);
			// pick a new adjacent space (or same space if none found)
			MapCoord coordEmpty = person.getRandomAdjacentEmptyGroundTile(coordBuilding, true);
			if (coordEmpty.isUndefined()) {
				coordEmpty = coordBuilding;
			}
			// calc the midpoint between these two spaces
			CGPoint posEmpty = Tile.getTileCenterByCoord(coordEmpty);
			CGPoint posBuilding = Tile.getTileCenterByCoord(coordBuilding);
			CGPoint posIntersect = CGPoint.ccpMult(CGPoint.ccpAdd(posEmpty, posBuilding), 0.5f);
			person.setMapCoord(coordEmpty);
			person.setPosition(posIntersect);
		}
	}
	ccColor3B getColorByPercent(int nPercent) {
		ccColor3B colorBuilding = ccColor3B.ccc3(100,100,100);
		if (nPercent > 80) {
			// cherry
			colorBuilding = ccColor3B.ccc3(244, 84, 82);
		}
		else 
		if (nPercent > 55) {
			// texas rose
			colorBuilding = ccColor3B.ccc3(255, 175, 53);
		}
		else 
		if (nPercent > 30) {
			// mustard
			colorBuilding = ccColor3B.ccc3(255, 235, 0);
		}
		else 
		if (nPercent > 5) {
			// russian green
			colorBuilding = ccColor3B.ccc3(0, 174, 126);
		}
		else {
			// no panic
		}
		return colorBuilding;
	}
	public void displayPanicBonus(int nPanicBonus, int nPanicPercent) {
		GameScene sceneGame = MainActivity.getGameScene();
		// move cash amount up a little by fire height
		CGPoint posCash = getPosition();
		float flFireHeight = getFireHeightCurrent();
		// Drawn 40 units below the base award floaty, which sits at the fire height.
		posCash.y += (flFireHeight - 40);
		// bonus amount appears below the build floaty
		ccColor3B color = getColorByPercent(nPanicPercent);
		sceneGame.displayFloatingScore(
				nPanicBonus,
				posCash,
				color
				);
	}
	
	public void update(float flDelta) {
		if (m_nQueuedAward > 0) {
			GameScene sceneGame = MainActivity.getGameScene();
			if (sceneGame != null) {
				// move cash amount up a little by fire height
				CGPoint posCash = getPosition();
				float flFireHeight = getFireHeightCurrent();
				posCash.y += flFireHeight;
				sceneGame.displayFloatingScore(m_nQueuedAward, posCash);
				int nPanicBonus = m_nQueuedPanicAward;
				// Panic bonus as a share of the base award. For example, 15 on 30 gives 50, which
				// shows in the "mustard" colour. The check above keeps the divisor non-zero.
				int nPanicPercent = (int)((float)m_nQueuedPanicAward * 100.0f / (float)m_nQueuedAward);
				m_nQueuedAward = 0;
				m_nQueuedPanicAward = 0;
				// bonus amount appears below the build floaty
				displayPanicBonus(nPanicBonus, nPanicPercent);
			}
		}
	}

	public boolean isRequired() {
		return m_fRequired;
	}

}
