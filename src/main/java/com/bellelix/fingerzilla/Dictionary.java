/*
 * Wraps a HashMap from parsed plists with typed getters. Public getters return the default only
 * when the key is absent; a present key of the wrong type may log and give zero, give null, or
 * throw, depending on the getter. Nested HashMaps are wrapped on read by getDictionary and on
 * write by put, and the wrapper shares the map instead of copying it, so changes through a nested
 * wrapper appear in the parent.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.nodes.CCSpriteFrame;

public class Dictionary implements Iterable<String>
{
	/**
	 * The HashMap passed to the constructor is used directly, not copied.
	 */
	HashMap<String, Object> map;
	
	Dictionary ()
	{
		map = new HashMap<> ();
	}
	
	public Dictionary (HashMap<String, Object> dict)
	{
		if (dict == null)
			throw new RuntimeException("Dictionary being created from null hashmap");
		
		map = dict;		
	}

	@SuppressWarnings("unchecked")
	public Dictionary (Dictionary dict)
	{
		// Shallow clone: top-level keys become independent, but nested maps and lists are still
		// shared.
		map = (HashMap<String, Object>) dict.map.clone();
	}

	private String getString (String key)
	{
		Object strNew = map.get(key);
		// A present non-string value gives null, not the caller's default.
		strNew = strNew instanceof String ? (String)strNew: null;
		return (String) strNew;
	}
	
	private double getDouble (String key)
	{
		Object value = map.get(key);
		double doubleValue;
		
		// Accepts Double, Integer or a numeric string: "2.5" gives 2.5, while "abc" logs and gives
		// 0.0.
		if (value instanceof Double)
			doubleValue = ((Double)value).doubleValue();
		else if (value instanceof Integer)
			doubleValue = ((Integer)value).doubleValue();
		else if (value instanceof String)
		{
			try
			{
				 doubleValue = Double.parseDouble((String) value);
			}
			catch (NumberFormatException e)
			{
				Log.e("FZ", "Bad value " + value + " for key " + key, e);
				return 0.0d;
			}
		}
		else
		{
			Log.e("FZ", "Error: getDouble for key " + key + " found class " + value.getClass());
			return 0.0d;
		}
		
		return doubleValue;
	}

	private float getFloat (String key)
	{
		return (float) getDouble(key);
	}
	
	private int getInt (String key)
	{
		Object value = map.get(key);
		// Doubles truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return value instanceof Double ? ((Double)value).intValue() : value instanceof Integer ? ((Integer)value).intValue() : ((Integer) map.get(key)).intValue();
	}
	
	private boolean getBoolean (String key)
	{
		return ((Boolean) map.get(key)).booleanValue();
	}
	
	@SuppressWarnings("unchecked")
	ArrayList<String> getStringArray (String key)
	{
		// The cast does not check element types.
		return (ArrayList<String>) map.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Dictionary> getDictionaryArray (String key)
	{
		// Each element map is wrapped in a Dictionary that shares it; a missing key gives null.
		ArrayList<HashMap<String,Object>> value = (ArrayList<HashMap<String,Object>>) map.get(key);
		
		if (value != null)
		{
			ArrayList<Dictionary> dictList = new ArrayList<Dictionary>(value.size());
			for(HashMap<String,Object> d : value)
				dictList.add(new Dictionary(d));
				
			return dictList;
		}
		
		return null;
	}
	
	public int getInt (String key, int defaultValue)
	{
		// has checks key presence only, so a key mapped to null still reaches the private reader.
		return has(key) ? getInt(key) : defaultValue;
	}
	
	public String getString (String key, String defaultValue)
	{
		return has(key) ? getString(key) : defaultValue;
	}
	
	public double getDouble (String key, double defaultValue)
	{
		return has(key) ? getDouble(key) : defaultValue;
	}
	
	public float getFloat (String key, float defaultValue)
	{
		return has(key) ? getFloat(key) : defaultValue;
	}
	
	public boolean getBoolean (String key, boolean defaultValue)
	{
		return has(key) ? getBoolean(key) : defaultValue;
	}
	
	CCSpriteFrame getSpriteFrame (String key, CCSpriteFrame defaultValue)
	{
		Object value = map.get(key);
		// A missing key or a non-frame value gives the default.
		value = value instanceof CCSpriteFrame ? (CCSpriteFrame)value: defaultValue;
		return (CCSpriteFrame) value;
	}
	
	@SuppressWarnings("unchecked")
	ArrayList<CCSpriteFrame> getSpriteFrameArray (String key)
	{
		Object value = map.get(key);
		
		if (value == null)
			return null;
		
		// Any ArrayList passes; its element types are not checked.
		value = value instanceof ArrayList ? (ArrayList<CCSpriteFrame>)value : null;
		return (ArrayList<CCSpriteFrame>) value;
	}
	
	@SuppressWarnings("unchecked")
	ArrayList<Building> getBuildingArray (String key)
	{
		return (ArrayList<Building>) map.get(key);
	}
	
	@SuppressWarnings("unchecked")
	ArrayList<Integer> getIntegerArray (String key)
	{
		return (ArrayList<Integer>) map.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public Dictionary getDictionary (String key)
	{
		Object value = map.get(key);
		// A HashMap is wrapped with its map shared, an existing Dictionary is returned as is, and
		// anything else gives null.
		value = value instanceof HashMap ? new Dictionary ((HashMap<String,Object>)value) : value instanceof Dictionary ? (Dictionary)value : null;
		return (Dictionary) value;
	}
	
	public boolean has(String key)
	{
		return map.containsKey(key);
	}
	
	public Object getObject (String key)
	{
		return map.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public void put (String key, Object value)
	{
		// HashMap values are stored wrapped, so getDictionary later returns the same wrapper
		// instead of a new one.
		if (value instanceof HashMap)
		{
			Dictionary dictValue = new Dictionary((HashMap<String,Object>)value);
			map.put(key, dictValue);			
		}
		else
			map.put(key, value);
	}

	@Override
	public Iterator<String> iterator()
	{
		// Keys come in HashMap order, not plist order.
		return map.keySet().iterator();
	}
	
	public void addEntries(Dictionary dictAdd)
	{
		// A shallow merge in which entries from dictAdd overwrite equal keys.
		map.putAll(dictAdd.map);
	}
	
	public int size()
	{
		return map.size();
	}

	public void remove(String strChosen)
	{
		map.remove(strChosen);
	}
}
