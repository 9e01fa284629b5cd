/*
 * Reads assets packaged in the APK through the asset manager of the director's activity. Assets
 * uses it as its default implementation. Only getAsset and getFileSize reject a null name with an
 * IOException.
 */
package org.cocos2d.utils;

import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2d.nodes.CCDirector;

class ApkAssets implements AssetImpl {
	
	/**
	 * @param strFileName
	 *            The name of the asset to open. This name can be hierarchical.
	 * @return an InputStream
	 * @throws IOException
	 */
	public InputStream getAsset(String strFileName) throws IOException {
		if (strFileName == null)
			throw new IOException();
		return CCDirector.sharedDirector().getActivity().getAssets().open(
				strFileName);
	}

	public long getFileSize(String strFileName) throws IOException {
	    if (strFileName == null)
	        throw new IOException();
	    AssetFileDescriptor afd = CCDirector.sharedDirector().getActivity().getAssets().openFd(strFileName);
	    // The length is copied out before the descriptor is closed, because only that value is
	    // returned.
	    long nLength = afd.getLength();
	    afd.close();
	    return nLength;
	}
	public String[] list(String strFileName) throws IOException {
		return CCDirector.sharedDirector().getActivity().getAssets().list(
				strFileName);
	}

	public Typeface getTypeface(String fontname) throws IOException {
		// Opening and closing the asset first makes a missing font raise an IOException before any
		// Typeface is built.
		getAsset(fontname).close();
		return Typeface.createFromAsset(CCDirector.theApp.getAssets(),
				fontname);
	}

	public FileDescriptor getFileDescriptor(String strFileName)
			throws IOException {
		return CCDirector.sharedDirector().getActivity().getAssets()
				.openFd(strFileName).getFileDescriptor();
	}

}
