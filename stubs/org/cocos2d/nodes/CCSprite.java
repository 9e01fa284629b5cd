// Stand-in for the 2D engine's CCSprite: a node showing a texture or a sprite frame (nothing is
// drawn); sized from the PNG or the frame, with opacity, colour and flip kept as state.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.ccColor3B;

public class CCSprite extends CCNode {
	CCTexture2D texture_;
	CCSpriteFrame frame_;
	// what the sprite shows: the frame name or the image path (null for an empty sprite)
	String imageName_;
	int opacity_ = 255;
	ccColor3B color_ = new ccColor3B(255, 255, 255);
	boolean flipX_;

	// An empty sprite (size 0,0) until a frame or texture is given.
	public CCSprite() {
		init();
	}

	// The asset image at path; throws when it cannot be loaded.
	public CCSprite(String path) {
		init();
		CCTexture2D tex = CCTextureCache.sharedTextureCache().addImage(path);
		if (tex == null)
			throw new RuntimeException("CCSprite: cannot load image " + path);
		setTexture(tex);
	}

	// The named frame from the frame cache (isFrame true), else the asset image at that path.
	public CCSprite(String name, boolean isFrame) {
		init();
		if (isFrame) {
			init(CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame(name));
		} else {
			CCTexture2D tex = CCTextureCache.sharedTextureCache().addImage(name);
			if (tex == null)
				throw new RuntimeException("CCSprite: cannot load image " + name);
			setTexture(tex);
		}
	}

	public CCSprite(CCSpriteFrame frame) {
		init();
		init(frame);
	}

	public CCSprite(CCTexture2D texture) {
		init();
		if (texture != null)
			setTexture(texture);
	}

	// Default state: centred anchor, opaque, white, not flipped.
	protected void init() {
		setAnchorPoint(0.5f, 0.5f);
		opacity_ = 255;
		color_ = new ccColor3B(255, 255, 255);
		flipX_ = false;
	}

	// Shows the frame; a null frame leaves an empty sprite of size (0,0).
	protected void init(CCSpriteFrame frame) {
		if (frame == null) {
			texture_ = null;
			frame_ = null;
			imageName_ = null;
			setContentSize(0, 0);
		} else {
			setDisplayFrame(frame);
		}
	}

	void setTexture(CCTexture2D tex) {
		texture_ = tex;
		frame_ = null;
		imageName_ = tex.getPath();
		setContentSize(tex.getWidth(), tex.getHeight());
	}

	// Shows the frame, sized to its untrimmed size; null is ignored.
	public void setDisplayFrame(CCSpriteFrame frame) {
		if (frame == null)
			return;
		frame_ = frame;
		texture_ = frame.texture;
		imageName_ = frame.name;
		setContentSize(frame.originalSize.width, frame.originalSize.height);
	}

	public CCSpriteFrame displayedFrame() {
		return frame_;
	}

	// The frame name or image path shown, or null.
	public String getImageName() {
		return imageName_;
	}

	public CCTexture2D getTexture() {
		return texture_;
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setOpacity(int opacity) {
		opacity_ = opacity;
	}

	public ccColor3B getColor() {
		return new ccColor3B(color_.r, color_.g, color_.b);
	}

	public void setColor(ccColor3B color) {
		color_ = new ccColor3B(color.r, color.g, color.b);
	}

	public void setFlipX(boolean flip) {
		flipX_ = flip;
	}
}
