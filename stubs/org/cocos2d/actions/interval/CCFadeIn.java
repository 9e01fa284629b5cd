// Stand-in for the 2D engine's CCFadeIn: opacity 0 to 255 through the target's setOpacity(int).
package org.cocos2d.actions.interval;

import java.lang.reflect.Method;

import org.cocos2d.actions.CCSelector;
import org.cocos2d.nodes.CCNode;

public class CCFadeIn extends CCIntervalAction {
	protected Method setOpacity;

	public static CCFadeIn action(float d) {
		return new CCFadeIn(d);
	}

	protected CCFadeIn(float d) {
		super(d);
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		// Where the engine casts the target to CCRGBAProtocol, this stub calls any setOpacity(int)
		// it finds and skips nodes without one.
		setOpacity = CCSelector.find(node, "setOpacity", int.class);
	}

	protected void opacity(float t) {
		if (target != null && setOpacity != null)
			CCSelector.invoke(setOpacity, target, (int)(255 * t));
	}

	@Override
	public void update(float t) {
		opacity(t);
	}
}
