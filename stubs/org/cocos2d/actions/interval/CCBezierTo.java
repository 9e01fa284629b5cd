// Stand-in for the 2D engine's CCBezierTo: cubic path from the start position through absolute control points.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CCBezierConfig;
import org.cocos2d.types.CGPoint;

public class CCBezierTo extends CCIntervalAction {
	protected CCBezierConfig config;
	protected CGPoint startPosition;

	public static CCBezierTo action(float d, CCBezierConfig c) {
		return new CCBezierTo(d, c);
	}

	protected CCBezierTo(float d, CCBezierConfig c) {
		super(d);
		config = c;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		startPosition = node.getPosition();
	}

	private static float bez(float a, float b, float c, float d, float t) {
		float u = 1 - t;
		return u * u * u * a + 3 * t * u * u * b + 3 * t * t * u * c + t * t * t * d;
	}

	@Override
	public void update(float t) {
		if (target == null)
			return;
		CGPoint p1 = config.controlPoint_1, p2 = config.controlPoint_2, p3 = config.endPosition;
		target.setPosition(bez(startPosition.x, p1.x, p2.x, p3.x, t), bez(startPosition.y, p1.y, p2.y, p3.y, t));
	}
}
