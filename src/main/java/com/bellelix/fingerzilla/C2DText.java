package com.bellelix.fingerzilla;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class C2DText extends C2DSprite {

	/**
	 * Each letter starts one unit left of the previous advance.
	 */
	static final int FONT_SPACING  = -1;
	boolean m_fKill;

	C2DSprite getLetter (char bLetter, C2DFont font){
		C2DSprite sprLetter;
		// Spaces and characters missing from the font give null; the caller advances by a space
		// width instead.
		if (bLetter == ' ') {
			sprLetter = null;
		} else {
			String strKey = String.format("%c", bLetter);
			CCSpriteFrame frame = (CCSpriteFrame) font.getFrames().get(strKey);
			if (frame == null)
				sprLetter = null;
			else
				sprLetter = new C2DSprite(frame);

		}
		return sprLetter;
	}

	float getKernYData (char bLetter, C2DFont font) {
		String strKey = String.format ("%c", bLetter);
		// Kern data is keyed by the one-character string, the same key as the frames. The value
		// lowers the letter from the top line.
		float flKern = (float) ((Integer) font.m_dictKernData.get(strKey)).intValue();
		return flKern;
	}

	public C2DText (String strWord, String strFontName, CGRect frame) {
		this(strWord, strFontName, frame.size.height);
		setPosition(frame.origin);
	}


	public C2DText (String strWord, String strFontName, float flFontHeight) {
		int i, nWidth;
		float flXPos = 0;

		C2DFont font = C2DFont.getFontByName (strFontName);

		// Get the total width of the resulting sprite by measuring the letters as
		// we add them.
		int nCount = strWord.length();
		// A space advances half the previous advance width, so this seeds a leading space. For
		// example, after a 20-wide letter, a space moves 10 - 1 = 9, and a second space moves 5 -
		// 1 = 4.
		nWidth = 12;
		int nHeight = (int)(font.getMaxHeight());
		float flFontSpacing = FONT_SPACING;
		float flKernY;

		for (i = 0; i < nCount; i++) {
			char uLetter = strWord.charAt (i);
			C2DSprite sprLetter = getLetter (uLetter, font);
			if (sprLetter != null && uLetter != ' ') {
				sprLetter.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
				flKernY = getKernYData(uLetter, font);
				addChild(sprLetter);
				nWidth = (int)sprLetter.getContentSize ().width;
				// With a top-left anchor, y = height - kern + 1 hangs the letter down from the top
				// edge.
				sprLetter.setPosition(CGPoint.make(flXPos, nHeight - flKernY + 1));
			} else {
				nWidth = nWidth / 2;   // space
			}
			flXPos += nWidth + flFontSpacing;
		}
		setContentSize (CGSize.make (flXPos, nHeight));
		// Scale to the requested font height
		float flPercent = flFontHeight / nHeight;
		setScale (flPercent);
        setColorChildren(true);

		m_fKill = false;
	}

	void suicide () {
		m_fKill = true;
		getParent().removeChild(this, true);

	}

	/**
	 * Only the letter children render.
	 */
	@Override public void draw(GL10 gl){  // override to do nothing
	}

	// make a paragraph of text out of words (done word by word)
	public C2DText (String strParagraph, String strFontName, float flFontHeight, float flTextWidth) {
	   super.init();
	   float flXPos = 0;
       float flYPos = 0;
       float flMaxWidth = flTextWidth;
       float flHeight = flFontHeight;
       float flLineSpacing = flHeight * 1.2f;
       float flQuarterHeight = flHeight / 4;
       setColorChildren(true);

       String [] aWords = strParagraph.split(" ");
       for (String strWord: aWords) {
           if (strWord.length() > 0) {
               // Strings for each word;
               C2DText textWord = new C2DText(strWord, strFontName, flFontHeight);
               float flWordWidth = textWord.getContentSize ().width * textWord.getScaleX ();
               // The gap is half the word's average letter width.
               float flBlankSpace = flWordWidth/strWord.length()/2;

               // A word at the start of a line stays there, however wide it is.
               if (flXPos > 0 && flXPos+flWordWidth > flMaxWidth) {
                   flXPos = 0;
                   flYPos -= flLineSpacing;
               }

               textWord.setAnchorPoint (CGPoint.ccp (0,0));
               textWord.setPosition (CGPoint.ccp (flXPos, flYPos));
               addChild(textWord);
               flXPos += flWordWidth + flBlankSpace;
           }
       }

       // All items are now added, so set the bounding boxes and re-center things.
       // Remember, flYPos is negative to go DOWN the screen so...
       float flNewHeight = flHeight - flYPos;
       setContentSize (CGSize.make(flMaxWidth, flNewHeight));

       for (CCNode nodeChild: getChildren()) {
           // The cast holds because only C2DText words are added as children above.
           C2DText textChild = (C2DText) nodeChild;
           CGPoint pos = textChild.getPosition ();
           // Shifts every line up by -flYPos so the last line sits at y = 0. For example, three
           // lines at height 20 and spacing 24 give flYPos = -48, a height of 68, and lines at 48,
           // 24 and 0.
           textChild.setPosition (CGPoint.ccp (pos.x, pos.y - flYPos));
       }
       setColorChildren(true);
	}
}
