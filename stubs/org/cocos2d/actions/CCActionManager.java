// Stand-in for the 2D engine's CCActionManager: runs every node's actions each frame, pausing per node.
package org.cocos2d.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCActionManager {
	private static final CCActionManager shared = new CCActionManager();

	private static class Entry {
		final ArrayList<CCAction> actions = new ArrayList<CCAction>();
		boolean paused;
	}

	private final LinkedHashMap<CCNode, Entry> targets = new LinkedHashMap<CCNode, Entry>();

	public static CCActionManager sharedManager() {
		return shared;
	}

	public void addAction(CCAction action, CCNode target, boolean paused) {
		if (action == null || target == null)
			return;
		synchronized (this) {
			Entry e = targets.get(target);
			if (e == null) {
				e = new Entry();
				targets.put(target, e);
			}
			// The engine sets a target's paused flag only when it first records that target; this
			// stub overwrites the flag on every addAction call.
			e.paused = paused;
			if (e.actions.contains(action))
				return;
			e.actions.add(action);
		}
		action.start(target);
	}

	public void removeAllActions(CCNode target) {
		Entry e;
		synchronized (this) {
			e = targets.remove(target);
		}
		if (e != null)
			for (CCAction a : e.actions)
				a.cancel();
	}

	public void removeAction(int tag, CCNode target) {
		CCAction found = null;
		synchronized (this) {
			Entry e = targets.get(target);
			if (e == null)
				return;
			for (CCAction a : e.actions)
				if (a.getTag() == tag) {
					found = a;
					break;
				}
			if (found != null)
				e.actions.remove(found);
		}
		if (found != null)
			found.cancel();
	}

	public synchronized CCAction getAction(int tag, CCNode target) {
		Entry e = targets.get(target);
		if (e != null)
			for (CCAction a : e.actions)
				if (a.getTag() == tag)
					return a;
		return null;
	}

	public synchronized int numberOfRunningActions(CCNode target) {
		Entry e = targets.get(target);
		return e == null ? 0 : e.actions.size();
	}

	public synchronized void pauseTarget(CCNode target) {
		Entry e = targets.get(target);
		if (e != null)
			e.paused = true;
	}

	public synchronized void resumeTarget(CCNode target) {
		Entry e = targets.get(target);
		if (e != null)
			e.paused = false;
	}

	// One frame of dt seconds.
	public void tick(float dt) {
		ArrayList<Map.Entry<CCNode, Entry>> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<Map.Entry<CCNode, Entry>>(targets.entrySet());
		}
		for (Map.Entry<CCNode, Entry> me : snapshot) {
			Entry e = me.getValue();
			ArrayList<CCAction> actions;
			synchronized (this) {
				if (e.paused || targets.get(me.getKey()) != e)
					continue;
				actions = new ArrayList<CCAction>(e.actions);
			}
			for (CCAction a : actions) {
				synchronized (this) {
					if (e.paused || !e.actions.contains(a))
						continue;
				}
				a.step(dt);
				boolean finish;
				synchronized (this) {
					finish = a.isDone() && e.actions.remove(a);
				}
				if (finish)
					a.stop();
			}
			synchronized (this) {
				if (e.actions.isEmpty() && targets.get(me.getKey()) == e)
					targets.remove(me.getKey());
			}
		}
	}
}
