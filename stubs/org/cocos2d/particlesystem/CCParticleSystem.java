// Stand-in for the 2D engine's CCParticleSystem: a node read from a particle plist that shows
// nothing; it runs for the plist's "duration" (-1 = forever) and, when auto-remove is set,
// leaves its parent once the last particle would have died.
package org.cocos2d.particlesystem;

import android.util.Log;

import java.util.HashMap;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.utils.PlistParser;

public class CCParticleSystem extends CCNode {
	static HashMap<String, HashMap<String, Object>> sCache = new HashMap<String, HashMap<String, Object>>();

	public boolean autoRemoveOnFinish_;
	float duration;
	float lifespan;
	float elapsed;
	boolean dying;

	protected CCParticleSystem(String plist, HashMap<String, Object> dict) {
		duration = num(dict.get("duration"), -1);
		lifespan = num(dict.get("particleLifespan"), 0) + num(dict.get("particleLifespanVariance"), 0);
		setAnchorPoint(0.5f, 0.5f);
		schedule("particleStep");
	}

	// The system described by the plist, or null (logged) when it cannot be read.
	public static CCParticleSystem particleWithFile(String plist) {
		HashMap<String, Object> dict = load(plist);
		return dict == null ? null : new CCParticleSystem(plist, dict);
	}

	static synchronized HashMap<String, Object> load(String plist) {
		HashMap<String, Object> dict = sCache.get(plist);
		if (dict == null) {
			dict = PlistParser.parse(plist);
			if (dict == null) {
				Log.d("FZ", "CCParticleSystem: cannot read " + plist);
				return null;
			}
			sCache.put(plist, dict);
		}
		return dict;
	}

	public static synchronized void clearCache() {
		sCache.clear();
	}

	static float num(Object o, float def) {
		return o instanceof Number ? ((Number) o).floatValue() : def;
	}

	public void setAutoRemoveOnFinish(boolean flag) {
		autoRemoveOnFinish_ = flag;
	}

	// Per frame: removes the system when it was told to die, or when auto-remove is on and the
	// emission and the last particle's life are over.
	public void particleStep(float dt) {
		elapsed += dt;
		boolean over = duration >= 0 && elapsed >= duration + lifespan;
		if (dying || (over && autoRemoveOnFinish_)) {
			unschedule("particleStep");
			removeFromParentAndCleanup(true);
		}
	}

	// Stops the system; it leaves its parent on the next frame, never during this call.
	public void die() {
		dying = true;
	}
}
