// Stand-in for the 2D engine's affine transform: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
package org.cocos2d.types;

public class CGAffineTransform {
	public double a, b, c, d, tx, ty;

	public CGAffineTransform(double a, double b, double c, double d, double tx, double ty) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.tx = tx;
		this.ty = ty;
	}

	public static CGAffineTransform identity() {
		return new CGAffineTransform(1, 0, 0, 1, 0, 0);
	}

	public CGPoint apply(float x, float y) {
		return new CGPoint((float)(a * x + c * y + tx), (float)(b * x + d * y + ty));
	}

	// Returns this transform followed by t (first this, then t).
	public CGAffineTransform concat(CGAffineTransform t) {
		return new CGAffineTransform(
			a * t.a + b * t.c, a * t.b + b * t.d,
			c * t.a + d * t.c, c * t.b + d * t.d,
			tx * t.a + ty * t.c + t.tx, tx * t.b + ty * t.d + t.ty);
	}

	public CGAffineTransform invert() {
		double det = a * d - b * c;
		if (det == 0)
			return identity();
		return new CGAffineTransform(d / det, -b / det, -c / det, a / det,
			(c * ty - d * tx) / det, (b * tx - a * ty) / det);
	}
}
