// Stand-in for the 2D engine's CCAction: the root of all actions (target, tag, step).
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction {
	protected CCNode target;
	protected CCNode originalTarget;
	protected int tag = -1;
	// set when the action manager drops the action (stopAction, cleanup), so compound actions stop mid-step
	protected boolean cancelled;

	public void setTag(int t) {
		tag = t;
	}

	public int getTag() {
		return tag;
	}

	public CCNode getTarget() {
		return target;
	}

	public void start(CCNode node) {
		target = node;
		originalTarget = node;
		cancelled = false;
	}

	public void stop() {
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public abstract void step(float dt);

	public abstract boolean isDone();
}
