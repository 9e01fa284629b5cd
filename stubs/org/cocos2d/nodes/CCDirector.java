// Stand-in for the 2D engine's CCDirector: window size, the running scene and scene replacement, and the
// frame loop (a Handler on the main looper: tick scheduler and actions, then visit the running scene).
package org.cocos2d.nodes;

import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
	public static GL10 gl;
	public static Activity theApp;

	private static final CCDirector shared = new CCDirector();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private CCGLSurfaceView openGLView;
	private Activity activity;
	private CGSize screenSize = new CGSize();
	private boolean landscape;
	private boolean displayFPS;
	private double animationInterval = 1.0 / 60;
	private volatile boolean paused;
	private boolean animating;
	private long lastFrame;
	private volatile CCScene runningScene;
	private volatile CCScene nextScene;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!animating)
				return;
			handler.postDelayed(this, Math.max(1, Math.round(animationInterval * 1000)));
			drawCCScene(gl);
		}
	};

	public static CCDirector sharedDirector() {
		return shared;
	}

	public void attachInView(View view) {
		if (view instanceof CCGLSurfaceView)
			openGLView = (CCGLSurfaceView)view;
		Context c = view.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper)c).getBaseContext();
		if (c instanceof Activity) {
			activity = (Activity)c;
			theApp = activity;
		}
		int w = view.getWidth(), h = view.getHeight();
		if (w <= 0 || h <= 0) {
			DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		}
		screenSize = new CGSize(w, h);
		applyOrientation();
	}

	private void applyOrientation() {
		float small = Math.min(screenSize.width, screenSize.height);
		float big = Math.max(screenSize.width, screenSize.height);
		screenSize = landscape ? new CGSize(big, small) : new CGSize(small, big);
	}

	public void setLandscape(boolean on) {
		landscape = on;
		applyOrientation();
	}

	public void setDisplayFPS(boolean on) {
		// Only stores the flag: no frame counter is drawn here, whereas the engine shows the frame
		// rate on screen while this is on.
		displayFPS = on;
	}

	public void setAnimationInterval(double interval) {
		animationInterval = interval;
	}

	public CGSize winSize() {
		return new CGSize(screenSize.width, screenSize.height);
	}

	public Activity getActivity() {
		return activity;
	}

	public CCGLSurfaceView getOpenGLView() {
		return openGLView;
	}

	public CCScene getRunningScene() {
		return runningScene;
	}

	// ---- scenes

	public void runWithScene(CCScene scene) {
		runningScene = scene;
		scene.onEnter();
		scene.onEnterTransitionDidFinish();
		startAnimation();
	}

	// Takes effect at the start of the next frame.
	public void replaceScene(CCScene scene) {
		if (scene != null)
			nextScene = scene;
	}

	private void setNextScene() {
		CCScene old = runningScene, next = nextScene;
		nextScene = null;
		if (next == null || next == old)
			return;
		// a finishing transition hands over to its inScene, which is already running
		boolean handover = old instanceof CCTransitionScene && ((CCTransitionScene)old).getInScene() == next;
		runningScene = next;
		if (old != null && !(next instanceof CCTransitionScene)) {
			old.onExit();
			old.cleanup();
		}
		// The engine skips onEnter whenever the outgoing scene is a transition; here it is skipped
		// only when the new scene is that transition's inScene, so any other scene replacing a
		// transition gets onEnter.
		if (!handover) {
			next.onEnter();
			next.onEnterTransitionDidFinish();
		}
	}

	// ---- game pause (scheduler and actions stop; frames and touches go on)

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		lastFrame = SystemClock.uptimeMillis();
	}

	public boolean getIsPaused() {
		return paused;
	}

	// ---- activity lifecycle

	public void onPause() {
		stopAnimation();
		if (openGLView != null)
			openGLView.onPause();
	}

	public void onResume() {
		if (openGLView != null)
			openGLView.onResume();
		startAnimation();
	}

	private void startAnimation() {
		lastFrame = SystemClock.uptimeMillis();
		if (animating)
			return;
		animating = true;
		handler.removeCallbacks(frame);
		handler.post(frame);
	}

	private void stopAnimation() {
		animating = false;
		handler.removeCallbacks(frame);
	}

	// One frame: tick (unless paused), switch scene if one is pending, visit the running scene.
	public void drawCCScene(GL10 gl10) {
		// No GL call is made with gl10, whereas the engine clears the colour and depth buffers
		// before it visits the running scene.
		long now = SystemClock.uptimeMillis();
		float dt = lastFrame == 0 ? 0 : Math.max(0, (now - lastFrame) / 1000f);
		lastFrame = now;
		if (!paused) {
			CCScheduler.sharedScheduler().tick(dt);
			CCActionManager.sharedManager().tick(dt);
		}
		if (nextScene != null)
			setNextScene();
		CCScene scene = runningScene;
		if (scene != null)
			scene.visit(gl10);
	}

	// ---- coordinates (view: y down; GL: y up)

	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.make(p.x, screenSize.height - p.y);
	}

	public void convertToGL(float x, float y, CGPoint out) {
		out.x = x;
		out.y = screenSize.height - y;
	}
}
