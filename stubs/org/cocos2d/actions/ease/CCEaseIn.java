// Stand-in for the 2D engine's CCEaseIn: t^rate (rate 2 when none is given).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCEaseIn extends CCEaseAction {
	protected float rate;

	public static CCEaseIn action(CCFiniteTimeAction a) {
		return new CCEaseIn(a, 2);
	}

	protected CCEaseIn(CCFiniteTimeAction a, float rate) {
		super(a);
		this.rate = rate;
	}

	@Override
	protected float ease(float t) {
		return (float)Math.pow(t, rate);
	}

	@Override
	public CCEaseIn reverse() {
		return new CCEaseIn(other.reverse(), 1 / rate);
	}
}
