// Stand-in for the 2D engine's CGSize: a mutable width/height pair.
package org.cocos2d.types;

public class CGSize {
	public float width, height;

	public CGSize() {
	}

	public CGSize(float w, float h) {
		width = w;
		height = h;
	}

	public static CGSize make(float w, float h) {
		return new CGSize(w, h);
	}

	@Override
	public String toString() {
		return "(" + width + "x" + height + ")";
	}
}
