package com.bellelix.fingerzilla;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCNode;

/**
 * Layer that turns on culling for C2DSprite children while they are attached, and turns it off
 * again when they are removed.
 */
public class C2DLayerCull extends CCLayer {
	@Override
	public CCNode addChild(CCNode node, int z, int tag) {
		if (node instanceof C2DSprite) {
			C2DSprite sprNode = (C2DSprite) node;
			sprNode.useCulling(true);
		}
		return super.addChild(node, z, tag);
	}

	@Override
	public void removeChild(CCNode node, boolean cleanup) {
		if (node instanceof C2DSprite) {
			C2DSprite sprNode = (C2DSprite) node;
			sprNode.useCulling(false);
		}
		super.removeChild(node, cleanup);
	}

	@Override
	public void transform(GL10 gl) {
		// When this layer's transform changes, sprite world-position caches are refreshed. Nested
		// cull layers are marked dirty, because their world position depends on this one; they
		// recompute in their own visit, after this layer's transform is applied.
		if (isTransformGLDirty_ || isTransformDirty_) {
			List<CCNode> children = getChildren();

			if (children != null) {
				for (CCNode nodeChild : getChildren()) {
					if (nodeChild instanceof C2DSprite) {
						C2DSprite sprChild = (C2DSprite) nodeChild;
						sprChild.updateWorldPositionCache();
					} else if (nodeChild instanceof C2DLayerCull) {
						C2DLayerCull layerChild = (C2DLayerCull) nodeChild;
						layerChild.isTransformGLDirty_ = true;
						layerChild.isTransformDirty_ = true;
					}
				}
			}
		}

		super.transform(gl);
	}

}
