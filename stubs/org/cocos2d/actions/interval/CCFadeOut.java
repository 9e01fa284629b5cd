// Stand-in for the 2D engine's CCFadeOut: opacity 255 to 0 through the target's setOpacity(int).
package org.cocos2d.actions.interval;

public class CCFadeOut extends CCFadeIn {
	public static CCFadeOut action(float d) {
		return new CCFadeOut(d);
	}

	protected CCFadeOut(float d) {
		super(d);
	}

	@Override
	public void update(float t) {
		opacity(1 - t);
	}
}
