// Stand-in for the 2D engine's CCRotateTo: rotates the node the short way to an angle in degrees.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateTo extends CCIntervalAction {
	protected float endAngle, startAngle, diff;

	public static CCRotateTo action(float d, float angle) {
		return new CCRotateTo(d, angle);
	}

	protected CCRotateTo(float d, float angle) {
		super(d);
		endAngle = angle;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		startAngle = node.getRotation() % 360;
		diff = (endAngle - startAngle) % 360;
		if (diff > 180)
			diff -= 360;
		if (diff < -180)
			diff += 360;
	}

	@Override
	public void update(float t) {
		if (target != null)
			target.setRotation(startAngle + diff * t);
	}
}
