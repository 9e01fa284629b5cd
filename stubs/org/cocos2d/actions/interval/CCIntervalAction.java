// Stand-in for the 2D engine's CCIntervalAction: an action spread over its duration with real timing.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public abstract class CCIntervalAction extends CCFiniteTimeAction {
	protected float elapsed;
	protected boolean firstTick = true;

	protected CCIntervalAction(float d) {
		duration = d;
	}

	public float getElapsed() {
		return elapsed;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		elapsed = 0;
		firstTick = true;
	}

	@Override
	public void step(float dt) {
		if (firstTick) {
			firstTick = false;
			elapsed = 0;
		} else
			elapsed += dt;
		update(duration > 0 ? Math.min(1f, elapsed / duration) : 1f);
	}

	@Override
	public boolean isDone() {
		// In the engine a zero-length action reports done before its first step; this stub waits
		// for that step.
		return !firstTick && elapsed >= duration;
	}

	@Override
	public CCIntervalAction reverse() {
		throw new UnsupportedOperationException("reverse not supported by " + getClass().getSimpleName());
	}
}
