package com.bellelix.fingerzilla;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Host set-up: Robolectric's default graphics measure text widths but leave text bounds empty, where a device
 * gives the text's box. This gives the measured width and the text size as the box.
 */
@Implements(Paint.class)
public class TextBoundsShadow extends ShadowPaint {
	@RealObject Paint paint;

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		bounds.set(0, 0, (int) paint.measureText(text, start, end), (int) paint.getTextSize());
	}
}
