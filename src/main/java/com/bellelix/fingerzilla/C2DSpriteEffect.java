/*
 * Keeps a pool of preloaded animated sprite effects for each effect type, built from the
 * definitions of class "C2DSpriteEffect" and held in a static map that all instances share.
 * initEffects loads each type's sprite-frame plist and creates "cache size" instances (default
 * 10), each doubled in scale. getFreeEffect takes one instance out of its pool, starts its
 * randomized animation through prepareEffect and positions it. The animation ends by calling
 * killMe, which detaches the sprite and puts it back in its pool. cleanup also returns the sprite
 * to the pool.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.HashMap;
import java.util.Vector;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;

/*
All the C2DSpriteEffect defs are preloaded into caches of unique sprites which
can be set up as needed.  All cached effects are initially free.

Any effect can be "killed" by sending it the killMe message, which returns it to the cache.

To use an effect, call C2DSpriteEffect.getFreeEffect (type name -- ie "spark").
This grabs one from the cache, or returns null if none is free.

*/


public class C2DSpriteEffect extends C2DSprite implements DefsManager.CreateableFromDefinition {
    /**
     * Maps each effect type name to the instances of that type that are not playing; an instance
     * is absent from its list while it plays.
     */
    static HashMap<String, Vector<C2DSpriteEffect> > sgdictFreeEffects;
    static boolean sgfIsInitialized = false;
    
	/**
	 * Base duration and random extra; prepareEffect adds up to the delta to the base on each play.
	 */
	float m_flDuration, m_flDurationDelta;
	/**
	 * Extra plays beyond the first, and a random spread added on top.
	 */
	int m_nRepeatCount, m_nRepeatCountDelta;
	boolean m_fRandomAngle;


//==================================================================================
static void initEffects (){
    // The map is created only here, so callers must go through this method or a method that calls
    // it before reading sgdictFreeEffects.
    if (!sgfIsInitialized) {
	    Vector<String> aEffectDefs = DefsManager.getDefsOfClass("C2DSpriteEffect", true);
	    sgdictFreeEffects = new  HashMap <String, Vector<C2DSpriteEffect> >();
	    if (aEffectDefs != null) {
            float flScaleAdjust = 2.0f;
	        for (String strEffect : aEffectDefs) {
	            Dictionary dictEffect = DefsManager.getDefByClass("C2DSpriteEffect", strEffect);
	            String strTextureFile = dictEffect.getString("texture plist", null);
	            if (strTextureFile != null) {
	            	// The frames must be in the shared cache before createFromDefinition builds
	            	// sprites that use them.
	            	CCSpriteFrameCache.sharedSpriteFrameCache ().addSpriteFrames("textures/" + strTextureFile);
	            	
	                int nCacheSize = dictEffect.getInt("cache size", 10);
	                Vector<C2DSpriteEffect> aEffectsOfThisType = new Vector <C2DSpriteEffect>();
                    for (int i = 0; i < nCacheSize; i++) {
                        C2DSpriteEffect pEffect = (C2DSpriteEffect) DefsManager.createFromDefinition(dictEffect);
                        pEffect.setScale(flScaleAdjust);
                        aEffectsOfThisType.add(pEffect);
                    }
                    // A type whose definition lacks "texture plist" gets no map entry, so
                    // getFreeEffect returns null for it.
                    sgdictFreeEffects.put(strEffect, aEffectsOfThisType);
	            } else {
	                Log.e("FZ", "SpriteEffect -- got null texture file  name.");
	            }
	        }
	        // The flag stays false when the list of definitions is null, so the next lookup
	        // retries the whole load.
	        sgfIsInitialized = true;
	    } else {
	        Log.e("FZ","Can't find list of effects@");
	    }
	}
}

//==================================================================================
// Fetch a free effect of the desired type, or null if none is free
static C2DSpriteEffect getFreeEffect(String strEffect, CGPoint posNew) {
    if (!sgfIsInitialized) {
        initEffects();
    }

    C2DSpriteEffect pEffect;

    Vector<C2DSpriteEffect> aFreeEffects = sgdictFreeEffects.get(strEffect);
    if (aFreeEffects != null && aFreeEffects.size() > 0) {
        pEffect = aFreeEffects.firstElement();
        // Removing the instance keeps it from being handed out again until killMe or cleanup adds
        // it back.
        aFreeEffects.remove(0);
        pEffect.prepareEffect();
        pEffect.setPosition(posNew);
    } else {
        pEffect = null;
    }
    return (pEffect);
}


//==================================================================================
// Return the number of effects of the given type currently playing
static int getActiveEffectCountOfType(String strEffect) {
    int nActiveEffectsOfType;
    if (!sgfIsInitialized) {
        initEffects();
    }

    Vector<C2DSpriteEffect> aFreeEffects = sgdictFreeEffects.get(strEffect);
    if (aFreeEffects == null) {
        Log.e("FZ", "SpriteEffect -- cannot find any effects of type " + strEffect);
        nActiveEffectsOfType = 0;
    } else {
        Dictionary dictEffect = DefsManager.getDefByClass("C2DSpriteEffect", strEffect);
        if (dictEffect == null) {
            Log.e("FZ", "SpriteEffect -- no definition for effect type " + strEffect);
        }
        int nFree = aFreeEffects.size();
        // This default must match the one in initEffects, or the count is off. For example, cache
        // size 10 with 3 free gives 7 active.
        int nCacheSize = dictEffect.getInt("cache size", 10);
        nActiveEffectsOfType = nCacheSize - nFree;
    }

    return (nActiveEffectsOfType);
}


//==================================================================================
public void initFromDefinition(Dictionary dictDef) {
	super.initFromDefinition(dictDef);
	m_flDuration = dictDef.getFloat("duration", 1.0f);
	m_flDurationDelta = dictDef.getFloat("duration delta", 0.0f);
    m_nRepeatCount = dictDef.getInt("repeat count", 0);
    m_nRepeatCountDelta = dictDef.getInt("repeat count delta", 0);
    m_fRandomAngle = dictDef.getBoolean("random angle", false);
}


//---------------------------------------------------------------
// Set up the animation, ending with a call to killMe
void prepareEffect () {
	// For example, a duration of 1.0 with a delta of 0.5 gives 1.0 to 1.5 seconds; with 8 frames,
	// each frame shows for a duration/8 share.
	float flDuration = m_flDuration + ccMacros.CCRANDOM_0_1()* m_flDurationDelta;
    // The cast truncates, so a delta of 1 adds 0 or 1. A count of 2 then gives 2 or 3.
    int nRepeatCount = m_nRepeatCount + (int) (Math.random() * (m_nRepeatCountDelta+1));

	if (m_fRandomAngle) {
		float flAngle = ccMacros.CCRANDOM_0_1() * 360f;
		setRotation(flAngle);
	}

	float flFrameRate = flDuration / m_aAnimationFrames.size();
	CCAnimation animMixed = CCAnimation.animation ("effect", flFrameRate, m_aAnimationFrames);
	// Clears any actions left from an earlier use before the new sequence starts.
	stopAllActions();
	CCCallFuncN funcKillMe = CCCallFuncN.action(this, "killMe");
	if (nRepeatCount > 0) {
		// Plays the animation nRepeatCount + 1 times, so a count of 2 means three plays in all
		// before killMe.
		CCRepeat repeatMain = CCRepeat.action(CCAnimate.action (animMixed, false), nRepeatCount + 1);
		CCSequence seqActions = CCSequence.actions (repeatMain, funcKillMe);
		runAction (seqActions);
	} else {
		CCAnimate aniMain = CCAnimate.action(animMixed, false);
		CCSequence seqActions = CCSequence.actions (aniMain, funcKillMe);
		runAction (seqActions);
	}
    if (getParent() != null) {
        Log.e("FZ", "Free C2DSpriteEffect has parent: " + getParent());
    }
}

public void killMe (Object obIgnore) {
    // Gets the name back from the stored definition, which must be the same key that initEffects
    // used.
    unschedule("killMe");
    String strEffect = DefsManager.getNameByDef(m_dictDef);

    Vector<C2DSpriteEffect> aFreeEffects = sgdictFreeEffects.get(strEffect);
    if (aFreeEffects == null) {
        Log.e("FZ", "Illegal effect attempted to return to the cache!");
    } else if (aFreeEffects.contains(this)) {
        Log.e("FZ", "killMe: Can't return a C2DSpriteEffect to the cache twice.");
    } else {
        stopAllActions();
        if (getParent () != null) {
            // In cocos2d, passing true would call cleanup, which this class overrides to add
            // itself to the pool; false keeps that from running before the add below.
            removeFromParentAndCleanup(false);
        }
        setParent(null);
        aFreeEffects.add(this);
    }
}

public void cleanup(){
    String strEffect = DefsManager.getNameByDef(m_dictDef);
    Vector <C2DSpriteEffect> aFreeEffects = sgdictFreeEffects.get(strEffect);
    if (aFreeEffects == null) {
        Log.e("FZ","Illegal effect attempted to return to the cache!");
    } else if (aFreeEffects.contains(this)) {
        Log.e("FZ","cleanup: Can't return a C2DSpriteEffect to the cache twice.");
    } else {
        // Unlike killMe, this neither stops actions nor removes the node from its parent; it only
        // clears the parent link and returns the sprite to the pool.
        setParent(null);
        aFreeEffects.add(this);
    }
}
}
