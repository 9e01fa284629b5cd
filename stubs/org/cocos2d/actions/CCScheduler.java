// Stand-in for the 2D engine's CCScheduler: timers calling name(float dt) by method name, per-selector
// intervals with the real elapsed time, pausing per target, and one-shot delayed calls (performSelector).
package org.cocos2d.actions;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CCScheduler {
	private static final CCScheduler shared = new CCScheduler();

	private static class Timer {
		Object target;
		String selector;
		Method method;
		UpdateCallback callback;
		float interval, elapsed;
		boolean paused, oneShot, valid = true;
		Object arg;
	}

	private final ArrayList<Timer> timers = new ArrayList<Timer>();

	public static CCScheduler sharedScheduler() {
		return shared;
	}

	private Timer findTimer(String selector, Object target) {
		for (Timer t : timers)
			if (!t.oneShot && t.target == target && selector.equals(t.selector))
				return t;
		return null;
	}

	// Calls target.selector(float dt) every interval seconds (0 = every frame).
	public void schedule(String selector, Object target, float interval, boolean paused) {
		synchronized (this) {
			Timer t = findTimer(selector, target);
			if (t != null) {
				t.interval = interval;
				return;
			}
			Method m = CCSelector.find(target, selector, float.class);
			if (m == null)
				throw new RuntimeException("No method " + selector + "(float) on " + target.getClass().getName());
			t = new Timer();
			t.target = target;
			t.selector = selector;
			t.method = m;
			t.interval = interval;
			t.paused = paused;
			timers.add(t);
		}
	}

	public synchronized void unschedule(String selector, Object target) {
		Timer t = findTimer(selector, target);
		if (t != null) {
			t.valid = false;
			timers.remove(t);
		}
	}

	/**
	 * The engine runs update callbacks in priority order, ahead of other selectors; this stub
	 * ignores priority and fires timers in the order they were added.
	 */
	public synchronized void scheduleUpdate(UpdateCallback target, int priority, boolean paused) {
		if (findTimer("update", target) != null)
			return;
		Timer t = new Timer();
		t.target = target;
		t.selector = "update";
		t.callback = target;
		t.paused = paused;
		timers.add(t);
	}

	// Removes every repeating timer of the target.
	public synchronized void unscheduleUpdate(Object target) {
		// In the engine this removes only the update callback; here the target's scheduled
		// selectors are dropped as well.
		unscheduleAllSelectors(target);
	}

	public synchronized void unscheduleAllSelectors(Object target) {
		for (int i = timers.size() - 1; i >= 0; i--) {
			Timer t = timers.get(i);
			if (!t.oneShot && t.target == target) {
				t.valid = false;
				timers.remove(i);
			}
		}
	}

	public synchronized void pauseTarget(Object target) {
		for (Timer t : timers)
			if (!t.oneShot && t.target == target)
				t.paused = true;
	}

	public synchronized void resumeTarget(Object target) {
		for (Timer t : timers)
			if (!t.oneShot && t.target == target)
				t.paused = false;
	}

	// One call of target.selector(arg) (or selector()) after delay seconds; 0 = the next frame.
	public synchronized void performLater(Object target, String selector, Object arg, float delay) {
		Timer t = new Timer();
		t.target = target;
		t.selector = selector;
		t.arg = arg;
		t.interval = delay;
		t.oneShot = true;
		timers.add(t);
	}

	// One frame of dt seconds.
	public void tick(float dt) {
		ArrayList<Timer> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<Timer>(timers);
		}
		for (Timer t : snapshot) {
			float fired;
			synchronized (this) {
				if (!t.valid || t.paused)
					continue;
				t.elapsed += dt;
				if (t.elapsed < t.interval)
					continue;
				fired = t.elapsed;
				t.elapsed = 0;
				if (t.oneShot) {
					t.valid = false;
					timers.remove(t);
				}
			}
			if (t.oneShot)
				CCSelector.perform(t.target, t.selector, t.arg);
			else if (t.callback != null)
				t.callback.update(fired);
			else
				CCSelector.invoke(t.method, t.target, fired);
		}
	}
}
