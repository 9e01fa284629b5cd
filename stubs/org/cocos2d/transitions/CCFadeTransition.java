// Stand-in for the 2D engine's CCFadeTransition: fades out to a colour, swaps scenes, fades back in.
package org.cocos2d.transitions;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

/**
 * The colour layer starts transparent, fades in over half the duration, swaps which scene shows,
 * fades out, then calls finish by name.
 */
public class CCFadeTransition extends CCTransitionScene {
	private static final int kFadeTag = 0x0FADE;
	protected ccColor3B color;

	public static CCFadeTransition transition(float t, CCScene s, ccColor3B color) {
		return new CCFadeTransition(t, s, color);
	}

	public static CCFadeTransition transition(float t, CCScene s) {
		return new CCFadeTransition(t, s, ccColor3B.ccc3(0, 0, 0));
	}

	protected CCFadeTransition(float t, CCScene s, ccColor3B color) {
		super(t, s);
		this.color = color;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		CCColorLayer l = CCColorLayer.node(ccColor4B.ccc4(color.r, color.g, color.b, 0));
		if (inScene != null)
			inScene.setVisible(false);
		addChild(l, 2, kFadeTag);
		l.runAction(CCSequence.actions(CCFadeIn.action(duration / 2), CCCallFunc.action(this, "hideOutShowIn"),
			CCFadeOut.action(duration / 2), CCCallFunc.action(this, "finish")));
	}

	public void hideOutShowIn() {
		if (inScene != null)
			inScene.setVisible(true);
		if (outScene != null)
			outScene.setVisible(false);
	}

	@Override
	public void onExit() {
		super.onExit();
		removeChildByTag(kFadeTag, false);
	}
}
