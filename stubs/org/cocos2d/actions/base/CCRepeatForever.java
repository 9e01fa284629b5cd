// Stand-in for the 2D engine's CCRepeatForever: restarts its inner action whenever it ends.
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	protected CCIntervalAction other;

	public static CCRepeatForever action(CCIntervalAction a) {
		return new CCRepeatForever(a);
	}

	protected CCRepeatForever(CCIntervalAction a) {
		other = a;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		other.start(node);
	}

	@Override
	public void step(float dt) {
		other.step(dt);
		if (cancelled || !other.isDone())
			return;
		float diff = other.getElapsed() - other.getDuration();
		// The engine restarts the inner action without calling stop(); this stub stops it at the
		// end of every cycle.
		other.stop();
		if (cancelled)
			return;
		other.start(target);
		other.step(0);
		other.step(diff);
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void stop() {
		other.stop();
	}

	@Override
	public void cancel() {
		super.cancel();
		other.cancel();
	}
}
