// Stand-in for the 2D engine's CGPoint: a mutable 2D point with the vector helpers the game calls.
package org.cocos2d.types;

public class CGPoint {
	public float x, y;

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static CGPoint make(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint ccp(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint zero() {
		return new CGPoint();
	}

	public static CGPoint ccpAdd(CGPoint a, CGPoint b) {
		return new CGPoint(a.x + b.x, a.y + b.y);
	}

	public static CGPoint ccpSub(CGPoint a, CGPoint b) {
		return new CGPoint(a.x - b.x, a.y - b.y);
	}

	public static CGPoint ccpMult(CGPoint a, float s) {
		return new CGPoint(a.x * s, a.y * s);
	}

	public static float ccpLength(CGPoint a) {
		return (float)Math.sqrt(a.x * a.x + a.y * a.y);
	}

	public static CGPoint ccpNormalize(CGPoint a) {
		float l = ccpLength(a);
		if (l == 0)
			return new CGPoint();
		return new CGPoint(a.x / l, a.y / l);
	}

	// Angle between two vectors, in radians.
	public static float ccpAngle(CGPoint a, CGPoint b) {
		CGPoint na = ccpNormalize(a), nb = ccpNormalize(b);
		float dot = na.x * nb.x + na.y * nb.y;
		if (dot > 1) dot = 1;
		if (dot < -1) dot = -1;
		return (float)Math.acos(dot);
	}

	public static boolean ccpFuzzyEqual(CGPoint a, CGPoint b, float var) {
		return a.x - var <= b.x && b.x <= a.x + var && a.y - var <= b.y && b.y <= a.y + var;
	}

	// Rotates about the origin by an angle in radians.
	public static CGPoint ccpRotateByAngle(CGPoint v, float angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		return new CGPoint((float)(v.x * c - v.y * s), (float)(v.x * s + v.y * c));
	}

	// Parses "{x,y}" (also "1.0f" suffixes and comma-decimal output of String.format).
	public static CGPoint fromString(String s) {
		float[] v = CGRect.numbers(s, 2);
		return new CGPoint(v[0], v[1]);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
