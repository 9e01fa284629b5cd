// Stand-in for the 2D engine's CCSpriteFrame: a named rectangle of a texture (sheet), with the
// trimmed offset, the rotation flag and the untrimmed original size.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCSpriteFrame {
	String name;
	CCTexture2D texture;
	CGRect rect;
	CGPoint offset;
	boolean rotated;
	CGSize originalSize;

	public CCSpriteFrame(String name, CCTexture2D texture, CGRect rect, CGPoint offset, boolean rotated, CGSize originalSize) {
		this.name = name;
		this.texture = texture;
		this.rect = CGRect.make(rect);
		this.offset = CGPoint.make(offset.x, offset.y);
		this.rotated = rotated;
		this.originalSize = CGSize.make(originalSize.width, originalSize.height);
	}

	public String getName() {
		return name;
	}

	public CCTexture2D getTexture() {
		return texture;
	}

	public CGRect getRect() {
		return CGRect.make(rect);
	}

	public CGSize getOriginalSize() {
		return CGSize.make(originalSize.width, originalSize.height);
	}

	@Override
	public String toString() {
		return name;
	}
}
