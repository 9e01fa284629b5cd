/*
 * Loads name-to-number pairs from the hash.txt asset into two static tables, so a name can be
 * turned into its integer and back. loadHashValues must run before lookups return anything.
 */
package com.bellelix.fingerzilla;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.cocos2d.utils.Assets;

class NSStringHash
{
	private static Hashtable<String, Integer> stringHashes = new Hashtable<String, Integer>();
	private static Hashtable<Integer, String> hashStrings = new Hashtable<Integer, String>();

	static void loadHashValues(Context c)
	{
		try
		{
			InputStream is = Assets.getAsset("hash.txt");
			
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String curLine = "";
			while((curLine = br.readLine()) != null)
			{
				String[] parts = curLine.split(",");
				// Each line is name,number. The number is parsed as a long and cast, so only its
				// low 32 bits are kept, e.g. 4294967295 becomes -1. A repeated name or value
				// overwrites the earlier entry.
				int value = (int)Long.parseLong(parts[1]);
				stringHashes.put(parts[0], value);
				hashStrings.put(value, parts[0]);
			}
			is.close();
		}
		catch(IOException ioe)
		{
			Log.e("FZ", Log.getStackTraceString(ioe));
		}
	}
	static String getHashString(int tileHash)
	{
		return hashStrings.get(tileHash);
	}
	static int getStringHash(String name)
	{
		Integer iRet = stringHashes.get(name);
		if(iRet == null)
			return 0;
		return iRet.intValue();
	}
	
}
