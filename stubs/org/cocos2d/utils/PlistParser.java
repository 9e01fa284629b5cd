// Stand-in for the 2D engine's PlistParser: reads an Apple XML plist from the assets into
// HashMap / ArrayList / String / Integer / Double / Boolean; null when the file is missing or bad.
package org.cocos2d.utils;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PlistParser {

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> parse(String path) {
		Object root = parseRoot(path);
		if (root instanceof HashMap)
			return (HashMap<String, Object>) root;
		if (root != null)
			Log.d("FZ", "PlistParser: root of " + path + " is not a dict");
		return null;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Object> parseArray(String path) {
		Object root = parseRoot(path);
		if (root instanceof ArrayList)
			return (ArrayList<Object>) root;
		if (root != null)
			Log.d("FZ", "PlistParser: root of " + path + " is not an array");
		return null;
	}

	static Object parseRoot(String path) {
		InputStream in = null;
		try {
			in = Assets.getAsset(path);
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			// skip to the first value element inside <plist>
			while (p.next() != XmlPullParser.END_DOCUMENT) {
				if (p.getEventType() == XmlPullParser.START_TAG && !p.getName().equals("plist"))
					return readValue(p);
			}
			return null;
		} catch (java.io.FileNotFoundException e) {
			return null;	// callers probe for optional files
		} catch (Exception e) {
			Log.d("FZ", "PlistParser: cannot read " + path + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// The parser stands on a start tag; reads the whole element and returns its value.
	static Object readValue(XmlPullParser p) throws Exception {
		String tag = p.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String key = null;
			while (nextTag(p) == XmlPullParser.START_TAG) {
				if (p.getName().equals("key")) {
					key = p.nextText();
				} else {
					map.put(key, readValue(p));
					key = null;
				}
			}
			return map;
		}
		if (tag.equals("array")) {
			ArrayList<Object> list = new ArrayList<Object>();
			while (nextTag(p) == XmlPullParser.START_TAG)
				list.add(readValue(p));
			return list;
		}
		if (tag.equals("true") || tag.equals("false")) {
			nextTag(p);
			return Boolean.valueOf(tag.equals("true"));
		}
		String text = p.nextText();
		if (tag.equals("string"))
			return text.trim();
		if (tag.equals("integer"))
			return Integer.valueOf(text.trim());
		if (tag.equals("real"))
			return Double.valueOf(text.trim());
		return text;
	}

	// Moves to the next start or end tag, skipping text and comments.
	static int nextTag(XmlPullParser p) throws Exception {
		int ev;
		do {
			ev = p.next();
		} while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_TAG && ev != XmlPullParser.END_DOCUMENT);
		if (ev == XmlPullParser.END_DOCUMENT)
			throw new RuntimeException("unexpected end of plist");
		return ev;
	}
}
