// Stand-in for the 2D engine's CCTexture2D: an image sized from its PNG (bounds only, no GL upload),
// the default pixel format, and the word wrap used to size labels.
package org.cocos2d.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.cocos2d.utils.Assets;

public class CCTexture2D {
	static Bitmap.Config sDefaultFormat = Bitmap.Config.ARGB_8888;

	String path;
	int width, height;
	Bitmap.Config format;
	boolean aliased;

	// Reads the size of the asset PNG; throws IOException when it is missing or not an image.
	public CCTexture2D(String assetPath) throws IOException {
		path = assetPath;
		format = sDefaultFormat;
		InputStream in = Assets.getAsset(assetPath);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				throw new IOException("not an image: " + assetPath);
			width = opts.outWidth;
			height = opts.outHeight;
		} finally {
			in.close();
		}
	}

	public static Bitmap.Config defaultAlphaPixelFormat() {
		return sDefaultFormat;
	}

	public static void setDefaultAlphaPixelFormat(Bitmap.Config config) {
		sDefaultFormat = config;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setAliasTexParameters() {
		aliased = true;
	}

	public void setAntiAliasTexParameters() {
		aliased = false;
	}

	// Word wrap: splits the text into lines no wider than width (explicit newlines kept; a single
	// word wider than the line stands alone on its line).
	public static ArrayList<String> WrapText(Paint paint, String text, float width) {
		ArrayList<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;
		for (String para : text.split("\n", -1)) {
			String line = "";
			for (String word : para.split(" ")) {
				if (word.length() == 0)
					continue;
				String tryLine = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && paint.measureText(tryLine) > width) {
					lines.add(line);
					line = word;
				} else {
					line = tryLine;
				}
			}
			lines.add(line);
		}
		return lines;
	}
}
