/*
 * Scene transition that fades a black layer in over half the duration, swaps scenes at the
 * midpoint and fades back out. The incoming scene is built only at that midpoint, through a
 * createScene callback.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.ccColor4B;

public class C2DFadeOutFadeIn extends CCTransitionScene {
	public interface createScene {
		CCScene getScene();
	};

	public static C2DFadeOutFadeIn transition(float t, createScene sceneFunc) {
		return new C2DFadeOutFadeIn(t, sceneFunc);
	}

	protected C2DFadeOutFadeIn(float t, createScene sceneFunc) {
		super(t, null);
		// An empty placeholder scene stands in until killOut asks the callback for the real scene.
		inScene = CCScene.node();
		m_sceneFunc = sceneFunc;
	}
	
	createScene m_sceneFunc;

	@Override
	public void onEnter() {
		super.onEnter();

		CCColorLayer layerFade = CCColorLayer.node(ccColor4B.ccc4(0, 0, 0, 0));
		inScene.setVisible(false);
		addChild(layerFade, 2, -86050082);

		CCNode nodeFade = getChildByTag(-86050082);

		// Example: a duration of 1.0 gives 0.5 s to black, then the swap, then 0.5 s back to the
		// new scene before finish.
		CCIntervalAction actionFade = CCSequence.actions(CCFadeIn.action(duration / 2), CCCallFunc.action(this, "killOut"),
				CCFadeOut.action(duration / 2), CCCallFunc.action(this, "finish"));

		nodeFade.runAction(actionFade);
	}

	public void killOut() {
		outScene.setVisible(false);
		outScene.onExit();
		outScene.cleanup();
		// The placeholder takes the outgoing slot, and the scene from the callback becomes the
		// incoming one.
		outScene = inScene;
		inScene = m_sceneFunc.getScene();
		inScene.onEnter();
		inScene.setVisible(true);
	}

	public void onExit() {
		super.onExit();
		removeChildByTag(-86050082, false);
	}

}
