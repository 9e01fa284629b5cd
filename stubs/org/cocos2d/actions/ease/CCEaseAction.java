// Stand-in for the 2D engine's ease wrapper base: drives an inner action with an eased time.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public abstract class CCEaseAction extends CCIntervalAction {
	protected CCFiniteTimeAction other;

	protected CCEaseAction(CCFiniteTimeAction a) {
		super(a.getDuration());
		other = a;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		other.start(node);
	}

	@Override
	public void stop() {
		other.stop();
		super.stop();
	}

	@Override
	public void cancel() {
		super.cancel();
		other.cancel();
	}

	protected abstract float ease(float t);

	@Override
	public void update(float t) {
		other.update(t >= 1 ? 1 : ease(t));
	}
}
