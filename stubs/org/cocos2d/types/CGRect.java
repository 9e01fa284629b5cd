// Stand-in for the 2D engine's CGRect: origin plus size, with the helpers the game calls.
package org.cocos2d.types;

import java.util.ArrayList;

/**
 * A rectangle whose string parsing goes through numbers, where missing or unparsable values come
 * out as 0.
 */
public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect() {
		origin = new CGPoint();
		size = new CGSize();
	}

	public CGRect(float x, float y, float w, float h) {
		origin = new CGPoint(x, y);
		size = new CGSize(w, h);
	}

	public static CGRect make(float x, float y, float w, float h) {
		return new CGRect(x, y, w, h);
	}

	public static CGRect make(CGRect r) {
		return new CGRect(r.origin.x, r.origin.y, r.size.width, r.size.height);
	}

	public static CGRect zero() {
		return new CGRect();
	}

	public static boolean containsPoint(CGRect r, CGPoint p) {
		return p.x >= r.origin.x && p.x <= r.origin.x + r.size.width
			&& p.y >= r.origin.y && p.y <= r.origin.y + r.size.height;
	}

	// Parses "{{x,y},{w,h}}".
	public static CGRect fromString(String s) {
		float[] v = numbers(s, 4);
		return new CGRect(v[0], v[1], v[2], v[3]);
	}

	// Bounding box of the rect after the transform.
	public static CGRect applyAffineTransform(CGRect r, CGAffineTransform t) {
		float x0 = r.origin.x, y0 = r.origin.y, x1 = x0 + r.size.width, y1 = y0 + r.size.height;
		CGPoint[] ps = { t.apply(x0, y0), t.apply(x1, y0), t.apply(x0, y1), t.apply(x1, y1) };
		float minX = ps[0].x, maxX = ps[0].x, minY = ps[0].y, maxY = ps[0].y;
		for (CGPoint p : ps) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		return new CGRect(minX, minY, maxX - minX, maxY - minY);
	}

	// Reads n numbers from a "{..}" string; when a comma-decimal locale doubled the parts, pairs are joined.
	static float[] numbers(String s, int n) {
		float[] out = new float[n];
		if (s == null)
			return out;
		String body = s.replace("{", " ").replace("}", " ");
		ArrayList<String> parts = new ArrayList<String>();
		for (String p : body.split(",")) {
			p = p.trim();
			if (p.length() > 0)
				parts.add(p);
		}
		// When there are twice the expected parts, each pair is joined as whole and fraction, e.g.
		// n=2 and "{1,5},{2,0}" give 1.5 and 2.0.
		if (parts.size() == 2 * n) {
			ArrayList<String> joined = new ArrayList<String>();
			for (int i = 0; i < parts.size(); i += 2)
				joined.add(parts.get(i) + "." + parts.get(i + 1));
			parts = joined;
		}
		for (int i = 0; i < n && i < parts.size(); i++) {
			String p = parts.get(i);
			if (p.endsWith("f") || p.endsWith("F"))
				p = p.substring(0, p.length() - 1);
			try {
				out[i] = Float.parseFloat(p);
			} catch (NumberFormatException e) {
				out[i] = 0;
			}
		}
		return out;
	}

	@Override
	public String toString() {
		return "{" + origin + "," + size + "}";
	}
}
