// Stand-in for the 2D engine's CCBezierConfig: absolute control points and end point of a cubic path.
package org.cocos2d.types;

public class CCBezierConfig {
	public CGPoint endPosition, controlPoint_1, controlPoint_2;
}
