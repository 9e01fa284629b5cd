// Stand-in for the 2D engine's CCRepeat: runs its inner action n times (n may be 0).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeat extends CCIntervalAction {
	protected CCFiniteTimeAction other;
	protected int times, done;

	public static CCRepeat action(CCFiniteTimeAction a, int times) {
		return new CCRepeat(a, times);
	}

	protected CCRepeat(CCFiniteTimeAction a, int times) {
		super(a.getDuration() * Math.max(0, times));
		other = a;
		this.times = Math.max(0, times);
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		done = 0;
		if (times > 0)
			other.start(node);
	}

	@Override
	public void update(float t) {
		if (done >= times)
			return;
		float cycles = other.getDuration() > 0 ? t * times : (t >= 1 ? times : 0);
		// The engine completes at most one repetition per update; this loop completes every
		// repetition the frame has passed.
		while (done < times && (t >= 1 || cycles >= done + 1)) {
			other.update(1);
			if (cancelled)
				return;
			other.stop();
			done++;
			if (done < times)
				other.start(target);
		}
		if (done < times)
			other.update(cycles - done);
	}

	@Override
	public void cancel() {
		super.cancel();
		other.cancel();
	}
}
