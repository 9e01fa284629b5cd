/*
 * Scene transition that brings in the new scene from almost nothing while it spins. onEnter
 * centers the anchor and starts the scene at scale 0.01. It then runs two things in parallel:
 * repeated 0.3-second full turns, and a grow to 1.4 over 90% of the duration followed by a shrink
 * to 1.0 over the rest. When the scaling ends, finish is called.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCScene;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGPoint;

public class CCTransitionSpin extends CCTransitionScene {

    /** creates the transition
     * The s parameter is the scene to run in the transition.
     */
    public static CCTransitionSpin transition(float t, CCScene s) {
        return new CCTransitionSpin(t, s);
    }

    public CCTransitionSpin(float t, CCScene s)
    {
        super(t,s);
        Log.e("FZ","Creating Transition Spin with duration of " + t);
    }


    public void onEnter()
    {
        super.onEnter();

        Log.e("FZ","Transition Spin with duration of " + duration);

        inScene.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));   // center

        inScene.setScale(0.01f);

        float flTime = duration;
        // spin the scene
        CCFiniteTimeAction actionSpin       = CCRotateBy.action(0.3f, 360.0f);
        // For example, a duration of 1.0 gives 3 turns, which take 0.9 s. A duration of 0.2
        // truncates to 0 and is raised to 1 turn.
        int nTimes = (int) (flTime / 0.3f);
        if (nTimes < 1) nTimes = 1;
        CCFiniteTimeAction actionSpinN		= CCRepeat.action(actionSpin, nTimes);

        CCFiniteTimeAction actionGrowPage   = CCScaleTo.action(flTime * 0.9f, 1.4f);
        CCFiniteTimeAction actionShrinkPage = CCScaleTo.action(flTime * 0.1f, 1.0f);
        CCFiniteTimeAction actionFinish     = CCCallFunc.action(this, "finish");


        // finish sits at the end of the scale sequence, so the transition ends after exactly the
        // full duration.
        CCFiniteTimeAction actionGrowShrinkPage 	= CCSequence.actions (actionGrowPage, actionShrinkPage, actionFinish);

        inScene.runAction(
            CCSpawn.actions(actionSpinN, actionGrowShrinkPage)

        );

    }
}
