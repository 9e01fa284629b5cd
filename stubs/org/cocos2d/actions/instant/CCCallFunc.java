// Stand-in for the 2D engine's CCCallFunc: an instant action calling target.selector() by name.
package org.cocos2d.actions.instant;

import java.lang.reflect.Method;

import org.cocos2d.actions.CCSelector;
import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCCallFunc extends CCFiniteTimeAction {
	protected Object callTarget;
	protected String selector;
	protected boolean done;

	public static CCCallFunc action(Object target, String selector) {
		return new CCCallFunc(target, selector);
	}

	protected CCCallFunc(Object target, String selector) {
		callTarget = target;
		this.selector = selector;
		duration = 0;
	}

	@Override
	public void start(org.cocos2d.nodes.CCNode node) {
		super.start(node);
		done = false;
	}

	@Override
	public void step(float dt) {
		update(1);
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public void update(float t) {
		if (done)
			return;
		done = true;
		execute();
	}

	/**
	 * The engine resolves a public method with getMethod when the action is built; this stub
	 * searches declared methods, non-public ones too, at each call.
	 */
	protected void execute() {
		Method m = CCSelector.find(callTarget, selector, null);
		if (m == null)
			throw new RuntimeException("No method " + selector + "() on " + callTarget.getClass().getName());
		CCSelector.invoke(m, callTarget);
	}
}
