package org.cocos2d.utils;

import android.graphics.Typeface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * This is used to get the assets from android.
 * 
 * <b>The asset name may contain a hierarchy</b> <code>
 * for instance, you can do something like: 
 * Assets.getAsset("assets/status/custom_ui.cml") 
 * Assets.getAsset("assets/tutorial/custom_ui.png")
 * </code>
 */
public class Assets {
	private static AssetImpl usedImpl = new ApkAssets();
	/**
	 * @param strFileName
	 *            The name of the asset to open. This name can be hierarchical.
	 * @return an InputStream
	 * @throws IOException
	 */
	public static InputStream getAsset(String strFileName) throws IOException {
		return usedImpl.getAsset(strFileName);
	}

	public static String[] list(String strFileName) throws IOException {
		return usedImpl.list(strFileName);
	}

	public static long getFileSize(String strFileName) throws IOException {
	    return usedImpl.getFileSize(strFileName);
	}

	public static Typeface getTypeface(String fontname) throws IOException {
		return usedImpl.getTypeface(fontname);
	}

	public static FileDescriptor getFileDescriptor(String strFileName)
			throws IOException {
		return usedImpl.getFileDescriptor(strFileName);
	}

}
