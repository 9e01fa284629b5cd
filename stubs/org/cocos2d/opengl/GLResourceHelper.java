// Stand-in for the 2D engine's GLResourceHelper: holds the callbacks run around a texture reload.
package org.cocos2d.opengl;

public class GLResourceHelper {
	private static final GLResourceHelper shared = new GLResourceHelper();
	private Runnable preReload, postReload;

	public static GLResourceHelper sharedHelper() {
		return shared;
	}

	public synchronized void setPreReloadCallback(Runnable r) {
		preReload = r;
	}

	public synchronized void setPostReloadCallback(Runnable r) {
		postReload = r;
	}

	// Textures hold only bitmaps here, so a reload is just the two callbacks.
	public void reloadResources() {
		Runnable pre, post;
		synchronized (this) {
			pre = preReload;
			post = postReload;
		}
		if (pre != null)
			pre.run();
		if (post != null)
			post.run();
	}
}
