/*
 * Declares the asset operations that Assets forwards to. This lets reads come either from the APK
 * or from a storage folder behind the same calls.
 */
package org.cocos2d.utils;

import android.graphics.Typeface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

interface AssetImpl {
	public InputStream getAsset(String strFileName) throws IOException;
	public String[] list(String strFileName) throws IOException;
	public long getFileSize(String strFileName) throws IOException;
	public Typeface getTypeface(String fontname) throws IOException;
	public FileDescriptor getFileDescriptor(String strFileName)
			throws IOException;
}
