// Stand-in for the 2D engine's CCCallFuncN: an instant action calling target.selector(node running it).
package org.cocos2d.actions.instant;

import java.lang.reflect.Method;

import org.cocos2d.actions.CCSelector;

public class CCCallFuncN extends CCCallFunc {
	public static CCCallFuncN action(Object target, String selector) {
		return new CCCallFuncN(target, selector);
	}

	protected CCCallFuncN(Object target, String selector) {
		super(target, selector);
	}

	@Override
	protected void execute() {
		// The engine looks up selector(CCNode) by that exact type; here any parameter type that
		// accepts the node matches.
		Method m = CCSelector.findForArg(callTarget, selector, target);
		if (m == null)
			throw new RuntimeException("No method " + selector + "(node) on " + callTarget.getClass().getName());
		CCSelector.invoke(m, callTarget, target);
	}
}
