// Stand-in for the 2D engine's CCTextureCache: textures loaded from asset paths, keyed by the path.
package org.cocos2d.nodes;

import android.util.Log;

import java.util.HashMap;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
	static CCTextureCache sShared = new CCTextureCache();

	HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

	public static CCTextureCache sharedTextureCache() {
		return sShared;
	}

	// The texture for the asset path, loaded on first use; null (logged) when it cannot be read.
	public synchronized CCTexture2D addImage(String path) {
		if (path == null)
			return null;
		CCTexture2D tex = textures.get(path);
		if (tex == null) {
			try {
				tex = new CCTexture2D(path);
				textures.put(path, tex);
			} catch (Exception e) {
				Log.d("FZ", "CCTextureCache: cannot load " + path + ": " + e);
			}
		}
		return tex;
	}

	public synchronized void removeTexture(String path) {
		if (path != null)
			textures.remove(path);
	}
}
