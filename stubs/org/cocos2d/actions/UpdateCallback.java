// Stand-in for the 2D engine's UpdateCallback: a per-frame callback for CCScheduler.scheduleUpdate.
package org.cocos2d.actions;

public interface UpdateCallback {
	void update(float dt);
}
