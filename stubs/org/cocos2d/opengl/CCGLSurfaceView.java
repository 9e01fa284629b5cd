// Stand-in for the 2D engine's CCGLSurfaceView: a GLSurfaceView with no GL thread. queueEvent and touches
// run on the main looper, where the director's frame loop runs.
package org.cocos2d.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.cocos2d.events.CCTouchDispatcher;

/**
 * A GLSurfaceView that runs queued events and touch dispatch on the main looper rather than on a
 * rendering thread.
 */
public class CCGLSurfaceView extends GLSurfaceView {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CCGLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void queueEvent(Runnable r) {
		// Posts to the main looper, unlike GLSurfaceView, which runs the runnable on its rendering
		// thread.
		handler.post(r);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int type;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			type = CCTouchDispatcher.ccTouchBegan;
			break;
		case MotionEvent.ACTION_MOVE:
			type = CCTouchDispatcher.ccTouchMoved;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			type = CCTouchDispatcher.ccTouchEnded;
			break;
		case MotionEvent.ACTION_CANCEL:
			type = CCTouchDispatcher.ccTouchCancelled;
			break;
		default:
			return true;
		}
		final MotionEvent copy = MotionEvent.obtain(event);
		handler.post(new Runnable() {
			public void run() {
				try {
					CCTouchDispatcher.sharedDispatcher().dispatch(type, copy);
				} finally {
					copy.recycle();
				}
			}
		});
		return true;
	}

	// No GL thread exists: pause/resume and the surface callbacks have nothing to do.
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
