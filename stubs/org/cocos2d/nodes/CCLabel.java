// Stand-in for the 2D engine's CCLabel: a text sprite (nothing is drawn) sized with android Paint,
// single-line to fit its text or boxed to the given dimensions.
package org.cocos2d.nodes;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.cocos2d.types.CGSize;
import org.cocos2d.utils.Assets;

public class CCLabel extends CCSprite {
	public enum TextAlignment {
		LEFT, CENTER, RIGHT
	}

	String string_;
	String fontName_;
	float fontSize_;
	CGSize dimensions_;

	protected CCLabel(String text, CGSize dimensions, TextAlignment alignment, String font, float size) {
		fontName_ = font;
		fontSize_ = size;
		dimensions_ = dimensions == null ? null : CGSize.make(dimensions.width, dimensions.height);
		setString(text);
	}

	// One line, sized to the text.
	public static CCLabel makeLabel(String text, String font, float size) {
		return new CCLabel(text, null, TextAlignment.CENTER, font, size);
	}

	// Text wrapped inside a box of the given dimensions, which is the label's size.
	public static CCLabel makeLabel(String text, CGSize dimensions, TextAlignment alignment, String font, float size) {
		return new CCLabel(text, dimensions, alignment, font, size);
	}

	public String getString() {
		return string_;
	}

	public void setString(String text) {
		string_ = text == null ? "" : text;
		imageName_ = null;
		if (dimensions_ != null) {
			setContentSize(dimensions_);
			return;
		}
		Paint paint = new Paint();
		paint.setTypeface(typeface(fontName_));
		paint.setTextSize(fontSize_);
		paint.setAntiAlias(true);
		float w = paint.measureText(string_);
		float h = -paint.ascent() + paint.descent();
		setContentSize((float) Math.ceil(w), (float) Math.ceil(h));
	}

	// A font file in the assets when one is named (".ttf"/".otf"), else the bold system family.
	static Typeface typeface(String font) {
		if (font != null && (font.endsWith(".ttf") || font.endsWith(".otf"))) {
			try {
				return Assets.getTypeface(font);
			} catch (Exception e) {
			}
		}
		return Typeface.create(font, Typeface.BOLD);
	}
}
