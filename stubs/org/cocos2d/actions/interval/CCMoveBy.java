// Stand-in for the 2D engine's CCMoveBy: moves the node by a delta through setPosition.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCIntervalAction {
	protected CGPoint delta;
	protected CGPoint startPosition;

	public static CCMoveBy action(float d, CGPoint delta) {
		return new CCMoveBy(d, delta);
	}

	protected CCMoveBy(float d, CGPoint delta) {
		super(d);
		this.delta = CGPoint.make(delta.x, delta.y);
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		startPosition = node.getPosition();
	}

	@Override
	public void update(float t) {
		if (target != null)
			target.setPosition(startPosition.x + delta.x * t, startPosition.y + delta.y * t);
	}

	@Override
	public CCMoveBy reverse() {
		return new CCMoveBy(duration, CGPoint.make(-delta.x, -delta.y));
	}
}
