// Stand-in for the 2D engine's CCAnimation: a named list of sprite frames with a delay per frame.
package org.cocos2d.nodes;

import java.util.ArrayList;

public class CCAnimation {
	String name;
	float delay;
	ArrayList<CCSpriteFrame> frames;

	protected CCAnimation(String name, float delay, ArrayList<CCSpriteFrame> frames) {
		this.name = name;
		this.delay = delay;
		this.frames = new ArrayList<CCSpriteFrame>(frames);
	}

	public static CCAnimation animation(String name, float delay, ArrayList<CCSpriteFrame> frames) {
		return new CCAnimation(name, delay, frames);
	}

	public String name() {
		return name;
	}

	// Seconds each frame is shown.
	public float delay() {
		return delay;
	}

	public ArrayList<CCSpriteFrame> frames() {
		return frames;
	}
}
