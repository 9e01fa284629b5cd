// Stand-in for the 2D engine's GLResourceHelper: holds the callbacks run around a texture reload. Textures hold
// only bitmaps here and no GL context is ever lost, so no reload happens and the callbacks are only kept.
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
}
