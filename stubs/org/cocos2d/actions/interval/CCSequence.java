// Stand-in for the 2D engine's CCSequence: runs its actions one after another.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

/**
 * Moves forward only: a finished action reruns only after a new start, whereas the engine's
 * CCSequence rewinds to an earlier action when update gets a smaller t.
 */
public class CCSequence extends CCIntervalAction {
	protected CCFiniteTimeAction[] actions;
	protected float[] offsets;
	protected int current;
	protected boolean currentStarted;

	public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return new CCSequence(all);
	}

	protected CCSequence(CCFiniteTimeAction[] all) {
		super(0);
		actions = all;
		offsets = new float[all.length];
		float sum = 0;
		for (int i = 0; i < all.length; i++) {
			offsets[i] = sum;
			sum += all[i].getDuration();
		}
		duration = sum;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		current = 0;
		currentStarted = false;
	}

	@Override
	public void update(float t) {
		float time = t * duration;
		while (current < actions.length && !cancelled) {
			CCFiniteTimeAction a = actions[current];
			if (!currentStarted) {
				a.start(target);
				currentStarted = true;
			}
			float end = offsets[current] + a.getDuration();
			if (t >= 1 || time >= end) {
				a.update(1);
				if (cancelled)
					return;
				a.stop();
				current++;
				currentStarted = false;
			} else {
				a.update(a.getDuration() > 0 ? (time - offsets[current]) / a.getDuration() : 1);
				return;
			}
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		for (CCFiniteTimeAction a : actions)
			a.cancel();
	}
}
