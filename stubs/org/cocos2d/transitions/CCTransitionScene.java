// Stand-in for the 2D engine's CCTransitionScene: a scene that runs while inScene replaces outScene.
// finish() (reached by name) hands over to inScene; the outgoing scene gets onExit and cleanup once.
package org.cocos2d.transitions;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;

public class CCTransitionScene extends CCScene {
	protected CCScene inScene;
	protected CCScene outScene;
	protected float duration;
	private boolean finished;

	public CCTransitionScene(float t, CCScene s) {
		duration = t;
		inScene = s;
		outScene = CCDirector.sharedDirector().getRunningScene();
		if (outScene == null)
			outScene = new CCScene();
	}

	@Override
	public void onEnter() {
		super.onEnter();
		if (inScene != null)
			inScene.onEnter();
	}

	@Override
	public void onExit() {
		super.onExit();
		if (outScene != null && outScene.isRunning())
			outScene.onExit();
		if (inScene == null)
			return;
		if (finished)
			inScene.onEnterTransitionDidFinish();
		else if (inScene.isRunning())
			inScene.onExit(); // replaced by another scene before it finished
	}

	@Override
	public void cleanup() {
		super.cleanup();
		if (outScene != null)
			outScene.cleanup();
		if (!finished && inScene != null)
			inScene.cleanup();
	}

	// The scene this transition hands over to when it finishes.
	public CCScene getInScene() {
		return inScene;
	}

	// Ends the transition: inScene becomes the running scene at the next frame (no second onEnter).
	public void finish() {
		if (finished)
			return;
		finished = true;
		if (inScene != null) {
			inScene.setVisible(true);
			inScene.setPosition(0, 0);
			inScene.setScale(1);
			inScene.setRotation(0);
		}
		if (outScene != null) {
			outScene.setVisible(true);
			outScene.setPosition(0, 0);
			outScene.setScale(1);
			outScene.setRotation(0);
		}
		CCDirector.sharedDirector().replaceScene(inScene);
	}

	// Both scenes are visited under the transition's own children.
	@Override
	public void draw(GL10 gl) {
		if (outScene != null)
			outScene.visit(gl);
		if (inScene != null)
			inScene.visit(gl);
	}
}
