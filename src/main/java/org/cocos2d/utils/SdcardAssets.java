/*
 * Reads assets as plain files by prefixing every name with ROOT. It is an alternative to the
 * APK-backed implementation.
 */
package org.cocos2d.utils;

import android.graphics.Typeface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SdcardAssets implements AssetImpl {
	private static final String ROOT = "/sdcard/com.bellelix.fingerzilla/assets/";

	public InputStream getAsset(String strFileName) throws IOException {
		return new FileInputStream(ROOT + strFileName);
	}

	public String[] list(String strFileName) throws IOException {
		// File.list returns null, not an empty array, when the path isn't a readable directory.
		return new File(ROOT + strFileName).list();
	}

	public long getFileSize(String strFileName) throws IOException {
	    File fileUs = new File(ROOT + strFileName);
	    // File.length returns 0 for a missing file instead of throwing.
	    return fileUs.length();
	}

	public Typeface getTypeface(String fontname) throws IOException {
		// Opening the file first turns a missing font into an IOException.
		getAsset(fontname).close();
		return Typeface.createFromFile(ROOT + fontname);
	}

	public FileDescriptor getFileDescriptor(String strFileName)
			throws IOException {
		return new FileInputStream(ROOT + strFileName).getFD();
	}

}
