// Stand-in for the 2D engine's CCMoveTo: moves the node to an absolute position through setPosition.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCIntervalAction {
	protected CGPoint endPosition;
	protected CGPoint startPosition;

	public static CCMoveTo action(float d, CGPoint pos) {
		return new CCMoveTo(d, pos);
	}

	protected CCMoveTo(float d, CGPoint pos) {
		super(d);
		endPosition = CGPoint.make(pos.x, pos.y);
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		startPosition = node.getPosition();
	}

	@Override
	public void update(float t) {
		if (target != null)
			target.setPosition(startPosition.x + (endPosition.x - startPosition.x) * t,
				startPosition.y + (endPosition.y - startPosition.y) * t);
	}
}
