// Stand-in for the 2D engine's CCNode: the scene-graph node with transforms, children, lifecycle,
// actions, scheduling and calls by method name. Nothing is drawn.
package org.cocos2d.nodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.CCSelector;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGAffineTransform;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCNode {
	public static final int kCCNodeTagInvalid = -1;

	protected CGPoint position_ = new CGPoint();
	protected CGPoint anchorPoint_ = new CGPoint();
	protected CGSize contentSize_ = new CGSize();
	protected float rotation_ = 0;
	protected float scaleX_ = 1, scaleY_ = 1;
	protected boolean visible_ = true;
	protected boolean isRunning_ = false;
	protected boolean isTransformDirty_ = true;
	protected boolean isTransformGLDirty_ = true;
	// false for scenes and layers: placed at position, anchor only used as pivot
	protected boolean isRelativeAnchorPoint_ = true;
	protected CCNode parent_;
	protected int zOrder_ = 0;
	protected int tag_ = kCCNodeTagInvalid;
	private final CopyOnWriteArrayList<CCNode> children_ = new CopyOnWriteArrayList<CCNode>();

	public CCNode() {
	}

	public static CCNode node() {
		return new CCNode();
	}

	// ---- children

	public CCNode addChild(CCNode child) {
		return addChild(child, child.zOrder_, child.tag_);
	}

	public CCNode addChild(CCNode child, int z) {
		return addChild(child, z, child.tag_);
	}

	public CCNode addChild(CCNode child, int z, int tag) {
		if (child == null || child == this)
			return this;
		synchronized (children_) {
			if (children_.contains(child))
				return this;
			child.tag_ = tag;
			child.zOrder_ = z;
			child.parent_ = this;
			insertChild(child, z);
		}
		if (isRunning_) {
			child.onEnter();
			child.onEnterTransitionDidFinish();
		}
		return this;
	}

	private void insertChild(CCNode child, int z) {
		int i = 0;
		while (i < children_.size() && children_.get(i).zOrder_ <= z)
			i++;
		children_.add(i, child);
	}

	public void removeChild(CCNode child, boolean cleanup) {
		if (child == null || !children_.contains(child))
			return;
		detachChild(child, cleanup);
	}

	private void detachChild(CCNode child, boolean cleanup) {
		if (child.isRunning_)
			child.onExit();
		if (cleanup)
			child.cleanup();
		synchronized (children_) {
			if (child.parent_ == this)
				child.parent_ = null;
			children_.remove(child);
		}
	}

	public void removeChildByTag(int tag, boolean cleanup) {
		CCNode c = getChildByTag(tag);
		if (c != null)
			removeChild(c, cleanup);
	}

	public void removeAllChildren(boolean cleanup) {
		for (CCNode c : children_)
			detachChild(c, cleanup);
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent_ != null)
			parent_.removeChild(this, cleanup);
	}

	public void reorderChild(CCNode child, int z) {
		synchronized (children_) {
			if (!children_.remove(child))
				return;
			child.zOrder_ = z;
			insertChild(child, z);
		}
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode c : children_)
			if (c.tag_ == tag)
				return c;
		return null;
	}

	// The live list of children, ordered by z.
	public List<CCNode> getChildren() {
		return children_;
	}

	public CCNode getParent() {
		return parent_;
	}

	public void setParent(CCNode parent) {
		parent_ = parent;
	}

	public int getTag() {
		return tag_;
	}

	public void setTag(int tag) {
		tag_ = tag;
	}

	public int getZOrder() {
		return zOrder_;
	}

	public boolean getVisible() {
		return visible_;
	}

	public void setVisible(boolean v) {
		visible_ = v;
	}

	public boolean isRunning() {
		return isRunning_;
	}

	// ---- geometry

	private void dirty() {
		isTransformDirty_ = true;
		isTransformGLDirty_ = true;
	}

	public CGPoint getPosition() {
		return new CGPoint(position_.x, position_.y);
	}

	public void setPosition(CGPoint p) {
		position_ = new CGPoint(p.x, p.y);
		dirty();
	}

	public void setPosition(float x, float y) {
		position_ = new CGPoint(x, y);
		dirty();
	}

	public CGPoint getAnchorPoint() {
		return new CGPoint(anchorPoint_.x, anchorPoint_.y);
	}

	public void setAnchorPoint(CGPoint p) {
		anchorPoint_ = new CGPoint(p.x, p.y);
		dirty();
	}

	public void setAnchorPoint(float x, float y) {
		anchorPoint_ = new CGPoint(x, y);
		dirty();
	}

	public CGSize getContentSize() {
		return new CGSize(contentSize_.width, contentSize_.height);
	}

	public void setContentSize(CGSize s) {
		contentSize_ = new CGSize(s.width, s.height);
		dirty();
	}

	public void setContentSize(float w, float h) {
		contentSize_ = new CGSize(w, h);
		dirty();
	}

	public float getRotation() {
		return rotation_;
	}

	public void setRotation(float r) {
		rotation_ = r;
		dirty();
	}

	public float getScale() {
		return scaleX_;
	}

	public void setScale(float s) {
		scaleX_ = s;
		scaleY_ = s;
		dirty();
	}

	public float getScaleX() {
		return scaleX_;
	}

	public float getScaleY() {
		return scaleY_;
	}

	public void setScaleX(float s) {
		scaleX_ = s;
		dirty();
	}

	public void setScaleY(float s) {
		scaleY_ = s;
		dirty();
	}

	// Maps node space to parent space: pivot at the anchor, scale, rotate clockwise, then place.
	public CGAffineTransform nodeToParentTransform() {
		// Built afresh on every call, and the dirty flags are never read for it, whereas the
		// engine keeps this transform cached until a setter marks the node dirty.
		double rad = Math.toRadians(rotation_);
		double cos = Math.cos(rad), sin = Math.sin(rad);
		double a = scaleX_ * cos, b = -scaleX_ * sin, c = scaleY_ * sin, d = scaleY_ * cos;
		double ax = anchorPoint_.x * contentSize_.width, ay = anchorPoint_.y * contentSize_.height;
		double px = position_.x, py = position_.y;
		if (!isRelativeAnchorPoint_) {
			px += ax;
			py += ay;
		}
		return new CGAffineTransform(a, b, c, d, px - (a * ax + c * ay), py - (b * ax + d * ay));
	}

	public CGAffineTransform nodeToWorldTransform() {
		CGAffineTransform t = nodeToParentTransform();
		for (CCNode p = parent_; p != null; p = p.parent_)
			t = t.concat(p.nodeToParentTransform());
		return t;
	}

	public CGAffineTransform worldToNodeTransform() {
		return nodeToWorldTransform().invert();
	}

	public CGRect getBoundingBox() {
		return CGRect.applyAffineTransform(CGRect.make(0, 0, contentSize_.width, contentSize_.height), nodeToParentTransform());
	}

	public CGPoint convertToWorldSpace(float x, float y) {
		return nodeToWorldTransform().apply(x, y);
	}

	public CGPoint convertToWorldSpaceAR(float x, float y) {
		return convertToWorldSpace(x + anchorPoint_.x * contentSize_.width, y + anchorPoint_.y * contentSize_.height);
	}

	public CGPoint convertToNodeSpace(CGPoint p) {
		return worldToNodeTransform().apply(p.x, p.y);
	}

	// ---- actions

	public CCAction runAction(CCAction action) {
		CCActionManager.sharedManager().addAction(action, this, !isRunning_);
		return action;
	}

	public void stopAllActions() {
		CCActionManager.sharedManager().removeAllActions(this);
	}

	public void stopAction(int tag) {
		CCActionManager.sharedManager().removeAction(tag, this);
	}

	public CCAction getAction(int tag) {
		return CCActionManager.sharedManager().getAction(tag, this);
	}

	public int numberOfRunningActions() {
		return CCActionManager.sharedManager().numberOfRunningActions(this);
	}

	// ---- scheduling and calls by name

	public void schedule(String selector) {
		schedule(selector, 0);
	}

	public void schedule(String selector, float interval) {
		CCScheduler.sharedScheduler().schedule(selector, this, interval, !isRunning_);
	}

	public void unschedule(String selector) {
		CCScheduler.sharedScheduler().unschedule(selector, this);
	}

	public void scheduleUpdate() {
		CCScheduler.sharedScheduler().schedule("update", this, 0, !isRunning_);
	}

	public void unscheduleUpdate() {
		CCScheduler.sharedScheduler().unschedule("update", this);
	}

	public void performSelector(String selector, Object arg) {
		CCSelector.perform(this, selector, arg);
	}

	// Calls the selector once after the delay (0 = next frame), whether or not the node runs.
	public void performSelector(String selector, Object arg, float delay) {
		CCScheduler.sharedScheduler().performLater(this, selector, arg, delay);
	}

	public void pauseSchedulerAndActions() {
		CCScheduler.sharedScheduler().pauseTarget(this);
		CCActionManager.sharedManager().pauseTarget(this);
	}

	public void resumeSchedulerAndActions() {
		CCScheduler.sharedScheduler().resumeTarget(this);
		CCActionManager.sharedManager().resumeTarget(this);
	}

	// ---- lifecycle

	public void onEnter() {
		for (CCNode c : children_)
			c.onEnter();
		isRunning_ = true;
		resumeSchedulerAndActions();
	}

	public void onEnterTransitionDidFinish() {
		for (CCNode c : children_)
			c.onEnterTransitionDidFinish();
	}

	public void onExit() {
		isRunning_ = false;
		pauseSchedulerAndActions();
		for (CCNode c : children_)
			c.onExit();
	}

	public void cleanup() {
		stopAllActions();
		CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
		for (CCNode c : children_)
			c.cleanup();
	}

	// ---- render hooks (nothing is drawn)

	public void visit(GL10 gl) {
		if (!visible_)
			return;
		transform(gl);
		boolean drawn = false;
		for (CCNode c : children_) {
			if (!drawn && c.zOrder_ >= 0) {
				draw(gl);
				drawn = true;
			}
			c.visit(gl);
		}
		if (!drawn)
			draw(gl);
	}

	public void transform(GL10 gl) {
		// Only clears the dirty flags, whereas the engine's transform also translates, rotates and
		// scales the GL matrix for this node, and its visit pushes and pops that matrix around
		// each node.
		isTransformDirty_ = false;
		isTransformGLDirty_ = false;
	}

	public void draw(GL10 gl) {
	}
}
