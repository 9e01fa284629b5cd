// Stand-in for the 2D engine's CCAnimate: shows an animation's frames through setDisplayFrame.
package org.cocos2d.actions.interval;

import java.util.ArrayList;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;

public class CCAnimate extends CCIntervalAction {
	protected CCAnimation animation;
	protected boolean restoreOriginalFrame;
	protected CCSpriteFrame originalFrame;
	protected int lastIndex;

	public static CCAnimate action(CCAnimation anim, boolean restore) {
		return new CCAnimate(anim, restore);
	}

	protected CCAnimate(CCAnimation anim, boolean restore) {
		super(anim.frames().size() * anim.delay());
		animation = anim;
		restoreOriginalFrame = restore;
	}

	@Override
	public void start(CCNode node) {
		super.start(node);
		lastIndex = -1;
		if (node instanceof CCSprite)
			originalFrame = ((CCSprite)node).displayedFrame();
	}

	@Override
	public void update(float t) {
		ArrayList<CCSpriteFrame> frames = animation.frames();
		// Where the engine casts the target to CCSprite, this stub quietly skips other nodes and
		// empty frame lists.
		if (!(target instanceof CCSprite) || frames.isEmpty())
			return;
		int i = Math.min(frames.size() - 1, (int)(t * frames.size()));
		if (i != lastIndex) {
			lastIndex = i;
			((CCSprite)target).setDisplayFrame(frames.get(i));
		}
	}

	@Override
	public void stop() {
		if (restoreOriginalFrame && target instanceof CCSprite && !cancelled)
			((CCSprite)target).setDisplayFrame(originalFrame);
		super.stop();
	}
}
