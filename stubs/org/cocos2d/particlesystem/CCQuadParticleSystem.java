// Stand-in for the 2D engine's CCQuadParticleSystem: the same invisible particle node as
// CCParticleSystem, made through particleWithFile, with plist pre-caching.
package org.cocos2d.particlesystem;

import java.util.HashMap;

public class CCQuadParticleSystem extends CCParticleSystem {

	protected CCQuadParticleSystem(String plist, HashMap<String, Object> dict) {
		super(plist, dict);
	}

	// The system described by the plist, or null (logged) when it cannot be read.
	public static CCQuadParticleSystem particleWithFile(String plist) {
		HashMap<String, Object> dict = load(plist);
		return dict == null ? null : new CCQuadParticleSystem(plist, dict);
	}

	// Reads the plist into the cache ahead of use.
	public static void preCacheParticles(String plist) {
		load(plist);
	}
}
