// Stand-in for the 2D engine's CCEaseInOut: accelerates to the middle, then decelerates.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseInOut extends CCEaseAction {
	protected float rate;

	public static CCEaseInOut action(CCIntervalAction a, float rate) {
		return new CCEaseInOut(a, rate);
	}

	protected CCEaseInOut(CCFiniteTimeAction a, float rate) {
		super(a);
		this.rate = rate;
	}

	@Override
	protected float ease(float t) {
		t *= 2;
		if (t < 1)
			return 0.5f * (float)Math.pow(t, rate);
		return 1 - 0.5f * (float)Math.pow(2 - t, rate);
	}

	@Override
	public CCEaseInOut reverse() {
		return new CCEaseInOut(other.reverse(), rate);
	}
}
