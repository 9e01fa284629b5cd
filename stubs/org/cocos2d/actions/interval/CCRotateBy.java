// Stand-in for the 2D engine's CCRotateBy: rotates the node by an angle in degrees (clockwise).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCIntervalAction {
	protected float angle, startAngle;

	public static CCRotateBy action(float d, float angle) {
		return new CCRotateBy(d, angle);
	}

	protected CCRotateBy(float d, float angle) {
		super(d);
		this.angle = angle;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		startAngle = node.getRotation();
	}

	@Override
	public void update(float t) {
		if (target != null)
			target.setRotation(startAngle + angle * t);
	}

	@Override
	public CCRotateBy reverse() {
		return new CCRotateBy(duration, -angle);
	}
}
