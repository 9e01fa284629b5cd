// Stand-in for the 2D engine's CCSpawn: runs its actions in parallel; lasts as long as the longest.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

/**
 * Finished actions get no later updates until the next start, whereas the engine's CCSpawn hands
 * every t, smaller ones too, to its actions.
 */
public class CCSpawn extends CCIntervalAction {
	protected CCFiniteTimeAction[] actions;
	protected boolean[] finished;

	public static CCSpawn actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return new CCSpawn(all);
	}

	protected CCSpawn(CCFiniteTimeAction[] all) {
		super(0);
		actions = all;
		finished = new boolean[all.length];
		for (CCFiniteTimeAction a : all)
			duration = Math.max(duration, a.getDuration());
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		for (int i = 0; i < actions.length; i++) {
			finished[i] = false;
			actions[i].start(node);
		}
	}

	@Override
	public void update(float t) {
		float time = t * duration;
		for (int i = 0; i < actions.length && !cancelled; i++) {
			if (finished[i])
				continue;
			CCFiniteTimeAction a = actions[i];
			if (t >= 1 || time >= a.getDuration()) {
				a.update(1);
				if (cancelled)
					return;
				a.stop();
				finished[i] = true;
			} else
				a.update(time / a.getDuration());
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		for (CCFiniteTimeAction a : actions)
			a.cancel();
	}
}
