// Stand-in for the 2D engine's ccMacros: static helpers.
package org.cocos2d.config;

import java.util.Random;

public class ccMacros {
	private static final Random random = new Random();

	public static float CCRANDOM_0_1() {
		return random.nextFloat();
	}
}
