/*
 * Loads a font's letter images from its atlas into the shared sprite frame cache, maps each
 * supported character to its frame, and reads the font's kerning table. Each new font registers
 * itself by name in a static table. getFontByName therefore returns the already loaded font on
 * later calls and builds it only the first time. setDefaultAlphaPixelFormat chooses the pixel
 * format for atlases loaded after it is called.
 */
package com.bellelix.fingerzilla;

import android.graphics.Bitmap;

import java.util.HashMap;

import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.utils.PlistParser;

public class C2DFont {
	/*
	 * C2DFont loads a font's letter frames into CCSpriteFrameCache and maps each letter to its CCSpriteFrame, along with the font's kerning data.
	 */

	static HashMap<String, Object> s_dictFonts = null;

	static String sstrCharacterSet = "01234567890/$.,'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:()+!?-";

	String m_strFontName;

	HashMap<String, Object> m_dictFrames;

	HashMap<String, Object> m_dictKernData;

	public HashMap<String, Object> getFrames() {
		return m_dictFrames;
	}

	public HashMap<String, Object> getKernData() {
		return m_dictKernData;
	}

	static void setDefaultAlphaPixelFormat(Bitmap.Config format) {
		sgDefaultPixelFormat = format;
	}

	static Bitmap.Config sgDefaultPixelFormat = Bitmap.Config.ARGB_8888;

	static C2DFont getFontByName(String strFontName) {
		if (s_dictFonts == null)
			s_dictFonts = new HashMap<String, Object>();
		C2DFont font = (C2DFont) s_dictFonts.get(strFontName);
		if (font == null) {
			font = new C2DFont(strFontName);
		}

		return font;
	}

	static void addFont(C2DFont font) {
		if (s_dictFonts == null)
			s_dictFonts = new HashMap<String, Object>();
		s_dictFonts.put(font.m_strFontName, font);
	}

	public C2DFont(String strFontName) {
		/*
		 * load .png and .plist frames...
		 */
		Bitmap.Config oldFormat;
		String strFontFile = "textures/fonts/" + strFontName + ".plist";

		oldFormat = CCTexture2D.defaultAlphaPixelFormat();

		// The pixel format is swapped only while this atlas loads and is restored afterwards, so
		// other textures keep the previous format.
		CCTexture2D.setDefaultAlphaPixelFormat(sgDefaultPixelFormat);

		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(strFontFile);

		CCTexture2D.setDefaultAlphaPixelFormat(oldFormat);

		m_strFontName = strFontName;

		/*
		 * add all frames to the dictionary
		 */
		m_dictFrames = new HashMap<String, Object>();
		m_dictKernData = new HashMap<String, Object>();
		// 1. loop through each letter

		int nCount = sstrCharacterSet.length();
		for (int i = 0; i < nCount; i++) {
			char letter;
			letter = sstrCharacterSet.charAt(i);

			// Frame names use a word for punctuation, a case prefix for letters and the character
			// itself for digits. For font "cooper", 'a' looks up "cooper_lower_a.png", 'A' looks
			// up "cooper_upper_A.png", '$' looks up "cooper_dollar.png", '7' looks up
			// "cooper_7.png", and the apostrophe shares "comma".
			String strLetter = String.format("%c", letter);
			if (letter == '/')
				strLetter = "slash";
			else if (letter == '$')
				strLetter = "dollar";
			else if (letter == '.')
				strLetter = "period";
			else if (letter == ',' || letter == '\'')
				strLetter = "comma";
			else if (letter == '\'')
				strLetter = "comma";
			else if (letter == ':')
				strLetter = "colon";
			else if (letter == '(')
				strLetter = "lparen";
			else if (letter == ')')
				strLetter = "rparen";
			else if (letter == '+')
				strLetter = "plus";
			else if (letter == '!')
				strLetter = "exclamation";
			else if (letter == '?')
				strLetter = "question";
			else if (letter == '-')
				strLetter = "hyphen";

			else if (letter >= 'a' && letter <= 'z')
				strLetter = String.format("lower_%c", letter);
			else if (letter >= 'A' && letter <= 'Z')
				strLetter = String.format("upper_%c", letter);
			// construct the name
			String imageName = strFontName + "_" + strLetter + ".png";
			// look for this in the frame list from the PLIST
			CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(imageName);
			// make the letter the key.
			String strKey = String.format("%c", letter);
			// Characters with no matching frame are left out, so looking them up in the frame map
			// returns null.
			if (frame != null)
				m_dictFrames.put(strKey, frame);
		}

		/*
		 * load the kern values
		 */
		String strKernData = "kern_" + m_strFontName + ".plist";
		String path = "textures/fonts/" + strKernData;
		// Replaces the empty kern map with the table parsed from textures/fonts/kern_<name>.plist.
		m_dictKernData = PlistParser.parse(path);

		C2DFont.addFont(this);
	}

	public float getMaxHeight() {
		// Uses the height of the 'B' frame as the font height, so the font must have a 'B' frame.
		CCSpriteFrame sprframe = (CCSpriteFrame) m_dictFrames.get("B");
		return sprframe.getRect().size.height;
	}
}
