// Stand-in for the 2D engine's CCEaseOut: t^(1/rate) (rate 2 when none is given).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseOut extends CCEaseAction {
	protected float rate;

	public static CCEaseOut action(CCFiniteTimeAction a) {
		return new CCEaseOut(a, 2);
	}

	public static CCEaseOut action(CCIntervalAction a, float rate) {
		return new CCEaseOut(a, rate);
	}

	protected CCEaseOut(CCFiniteTimeAction a, float rate) {
		super(a);
		this.rate = rate;
	}

	@Override
	protected float ease(float t) {
		return (float)Math.pow(t, 1 / rate);
	}

	@Override
	public CCEaseOut reverse() {
		return new CCEaseOut(other.reverse(), 1 / rate);
	}
}
