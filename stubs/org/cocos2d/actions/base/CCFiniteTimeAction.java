// Stand-in for the 2D engine's CCFiniteTimeAction: an action with a duration and update(t), t in 0..1.
package org.cocos2d.actions.base;

public abstract class CCFiniteTimeAction extends CCAction {
	protected float duration;

	public float getDuration() {
		return duration;
	}

	public void update(float t) {
	}

	public CCFiniteTimeAction reverse() {
		throw new UnsupportedOperationException("reverse not supported by " + getClass().getSimpleName());
	}
}
