// Stand-in for the 2D engine's CCColorLayer: a full-screen layer with a colour and an opacity.
package org.cocos2d.layers;

import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class CCColorLayer extends CCLayer {
	protected ccColor3B color_;
	protected int opacity_;

	public static CCColorLayer node(ccColor4B color) {
		return new CCColorLayer(color);
	}

	protected CCColorLayer(ccColor4B color) {
		color_ = new ccColor3B(color.r, color.g, color.b);
		opacity_ = color.a;
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setOpacity(int o) {
		opacity_ = o;
	}

	public ccColor3B getColor() {
		return new ccColor3B(color_.r, color_.g, color_.b);
	}

	public void setColor(ccColor3B c) {
		color_ = new ccColor3B(c.r, c.g, c.b);
	}
}
