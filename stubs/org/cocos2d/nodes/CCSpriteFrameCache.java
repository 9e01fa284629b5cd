// Stand-in for the 2D engine's CCSpriteFrameCache: frames read from sheet plists
// ("textures/X.plist" with its "textures/X.png"), one global name space; unknown names give null.
package org.cocos2d.nodes;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.PlistParser;

public class CCSpriteFrameCache {
	static CCSpriteFrameCache sShared = new CCSpriteFrameCache();

	HashMap<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();
	HashSet<String> loaded = new HashSet<String>();

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		return sShared;
	}

	// Reads the sheet plist and adds its frames; a sheet already read is skipped.
	@SuppressWarnings("unchecked")
	public synchronized void addSpriteFrames(String plistPath) {
		if (loaded.contains(plistPath))
			return;
		HashMap<String, Object> root = PlistParser.parse(plistPath);
		if (root == null || !(root.get("frames") instanceof HashMap)) {
			Log.d("FZ", "CCSpriteFrameCache: no frames in " + plistPath);
			return;
		}
		loaded.add(plistPath);
		// The texture path always comes from the plist path with its extension swapped for ".png",
		// whereas the engine first uses the textureFileName in the plist metadata when there is
		// one.
		String pngPath = plistPath.substring(0, plistPath.lastIndexOf('.')) + ".png";
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(pngPath);
		HashMap<String, Object> dictFrames = (HashMap<String, Object>) root.get("frames");
		for (String name : dictFrames.keySet()) {
			Object o = dictFrames.get(name);
			if (o instanceof HashMap)
				frames.put(name, makeFrame(name, (HashMap<String, Object>) o, texture));
		}
	}

	// Accepts the "frame"/"offset"/"rotated"/"sourceSize" form (formats 1 and 2), the
	// "textureRect"/"spriteOffset"/"textureRotated"/"spriteSourceSize" form (format 3) and the
	// numeric x/y/width/height/offsetX/offsetY/originalWidth/originalHeight form (format 0).
	static CCSpriteFrame makeFrame(String name, HashMap<String, Object> d, CCTexture2D texture) {
		CGRect rect;
		CGPoint offset;
		boolean rotated;
		CGSize size = null;
		if (d.containsKey("frame") || d.containsKey("textureRect")) {
			boolean f3 = d.containsKey("textureRect");
			rect = CGRect.fromString((String) d.get(f3 ? "textureRect" : "frame"));
			offset = CGPoint.fromString(str(d.get(f3 ? "spriteOffset" : "offset"), "{0,0}"));
			rotated = Boolean.TRUE.equals(d.get(f3 ? "textureRotated" : "rotated"));
			String src = str(d.get(f3 ? "spriteSourceSize" : "sourceSize"), null);
			if (src != null) {
				CGPoint p = CGPoint.fromString(src);
				size = CGSize.make(p.x, p.y);
			}
		} else {
			rect = CGRect.make(num(d.get("x")), num(d.get("y")), num(d.get("width")), num(d.get("height")));
			offset = CGPoint.make(num(d.get("offsetX")), num(d.get("offsetY")));
			rotated = false;
			if (d.containsKey("originalWidth"))
				size = CGSize.make(Math.abs(num(d.get("originalWidth"))), Math.abs(num(d.get("originalHeight"))));
		}
		if (size == null || size.width <= 0 || size.height <= 0)
			size = CGSize.make(rect.size.width, rect.size.height);
		return new CCSpriteFrame(name, texture, rect, offset, rotated, size);
	}

	static String str(Object o, String def) {
		return o instanceof String ? (String) o : def;
	}

	static float num(Object o) {
		if (o instanceof Number)
			return ((Number) o).floatValue();
		if (o instanceof String) {
			try {
				return Float.parseFloat((String) o);
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public synchronized CCSpriteFrame getSpriteFrame(String name) {
		return name == null ? null : frames.get(name);
	}

	public CCSpriteFrame spriteFrameByName(String name) {
		return getSpriteFrame(name);
	}
}
