/*
 * Loads defs.plist into three static indexes and answers lookups by class name, definition name or
 * string hash; loadDefinitions must run before any getter, since the maps start null. Keys that
 * begin with an uppercase letter are classes and are walked recursively. Other keys are
 * definitions, tagged with their enclosing class and their own name, so getClassByDef can resolve
 * a Java class and createFromDefinition can build and initialise an object. The rest reads mission
 * files: set N is "missions/setN.plist" and its missions are "setN_missionM.plist", numbered from
 * 1 on disk but from 0 in calls.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.cocos2d.utils.PlistParser;

class DefsManager
{
	//	called to get a reference to the top-level dictionary (key=name, value=contents of that object.)
	private static HashMap<String, Dictionary> sDictLookup;
	/**
	 * Maps the NSStringHash of each definition name to its dictionary; a hash of zero is never
	 * stored.
	 */
	private static HashMap<Integer, Dictionary> sDictHashLookup;
	/**
	 * Holds definitions from all classes in one flat dictionary; a name used in two classes keeps
	 * whichever was parsed last.
	 */
	private static Dictionary sDictFlatLookup;
	
	static Dictionary getDefByHash (int hashCode)
	{
		return sDictHashLookup.get(hashCode);
	}

	static Dictionary getDefByName (String name)
	{
		return sDictFlatLookup.getDictionary(name);
	}

	static void loadDefinitions()
	{
    	// A parse failure throws from the Dictionary constructor. The maps are recreated, so a
    	// second load replaces rather than merges.
    	Dictionary dict = new Dictionary(PlistParser.parse("defs.plist"));
    	sDictHashLookup = new HashMap<Integer, Dictionary> ();
    	sDictLookup = new HashMap<String, Dictionary> ();
    	sDictFlatLookup = new Dictionary();
		recursiveParse(dict, "Root");
	}
	
	static void recursiveParse (Dictionary dict, String strClassName)
	{
		if (dict == null)
			return;
		
		for (String strEntry : dict)
		{
			// Null when the value is not a map, so leaf values are skipped by the instanceof
			// checks below.
			Dictionary valueDict = dict.getDictionary(strEntry);
			int hashValue;
			
			// Check, is this a top-level entry?
			if (Character.isUpperCase(strEntry.charAt(0)))
			{
				sDictLookup.put(strEntry, valueDict);
				
				if (valueDict instanceof Dictionary)
					recursiveParse (valueDict, strEntry);
			}
			else
			{
				if (valueDict instanceof Dictionary)
				{
					// These writes go into the HashMap shared with the parsed tree, so the tags
					// are visible wherever that map is reached.
					valueDict.put("className", strClassName);
					valueDict.put("typeName", strEntry);
				}
				
				// A non-map entry is stored here as null.
				sDictFlatLookup.put(strEntry, valueDict);
				hashValue = NSStringHash.getStringHash(strEntry);
				if (hashValue != 0)
					sDictHashLookup.put(hashValue, valueDict);
			}			
		}		
	}
	
	static Class getClassByDef (Dictionary dict)
	{
		if (dict == null)
		{
			Log.e("FZ", "DefsManager -- (A) looking for null definition.");
			return null;
		}
		
		String strClass = dict.getString("className", null);
		
		if (strClass == null)
		{
			Log.e("FZ", "DefsManager -- (B) looking for null definition.");
			return null;
		}				
				
		return getClassByName(strClass);
	}

	static Class getClassByName(String strClass)
	{
		Class c = null;
		
		try
		{
			// Class names are resolved only inside this package.
			c = Class.forName("com.bellelix.fingerzilla." + strClass);
		}
		catch (ClassNotFoundException e) 
		{
			Log.e("FZ", "DefsManager -- Can't find class: " + strClass + " : " + e.getMessage());
			return null;
		}
		
		return c;
	}

	
	static String getNameByDef (Dictionary dict)
	{
		if (dict == null)
		{
			Log.e("FZ", "DefsManager -- (D) looking for null definition.");
			return null;
		}

		return dict.getString("typeName", null); 	
	}
	
	static Dictionary getDefByClass (String strClass, String strType)
	{
		Dictionary dictClass = sDictLookup.get(strClass);
		// A null or empty type returns the class dictionary itself.
		if (strType == null || strType.length() == 0)
			return dictClass;
		
		return dictClass.getDictionary(strType);
	}
	
	/**
	 * Collects every non-uppercase key as a definition name, descending into each uppercase
	 * subclass and registering it in sDictLookup on the way.
	 */
	static void recursiveAddDefs (Dictionary dictDef, Vector<String> arrDefs)
	{
		if (dictDef == null)
			return;

		for (String strEntry : dictDef)
		{
			// if it's an uppercase value, it's a class.
			if (Character.isUpperCase(strEntry.charAt(0)))
			{
				Dictionary dictEntry = dictDef.getDictionary(strEntry);
				sDictLookup.put(strEntry, dictEntry);
				
				recursiveAddDefs(dictEntry, arrDefs);
			}
			else	// not a class, but a subtype.
			{
				arrDefs.add(strEntry);
			}			
		}
	}
	
	static Vector<String> getDefsOfClass (String strClass, boolean fAddSubclasses)
	{
		Dictionary dictDef = sDictLookup.get(strClass);	
		if (dictDef == null)
			return null;

		Vector<String> arrDefs = new Vector<String>();
		if (fAddSubclasses)
			recursiveAddDefs(dictDef, arrDefs);
		else
		{
			for (String strEntry : dictDef)
			{
				// Keeps only keys that start with a lowercase letter; keys starting with digits or
				// symbols are dropped here but kept by recursiveAddDefs.
				if (!Character.isLowerCase(strEntry.charAt(0)))
					continue;

				arrDefs.add(strEntry);
			}
		}
		return arrDefs;
	}

	interface CreateableFromDefinition
	{
		public void initFromDefinition (Dictionary def);
	}

	/**
	 * Needs a no-argument constructor and the interface. A null class, a failed cast,
	 * instantiation or initFromDefinition is caught, logged with its stack, and gives null.
	 */
	@SuppressWarnings("unchecked")
	static CreateableFromDefinition createFromDefinition(Dictionary dict)
	{
		CreateableFromDefinition newObject;
		Class classObject = getClassByDef(dict);
		
		try
		{
			newObject = (CreateableFromDefinition) classObject.newInstance();
			newObject.initFromDefinition(dict);
		} 
		catch (Exception e)
		{
			Log.e("FZ", Log.getStackTraceString(e));
			return null;
		}
		return newObject;
	}
	
	
	static String getNameForSet (int nSet, int nMission)
	{
		// For example, nSet 0 and nMission 2 give "set1_mission3.plist".
		return String.format("set%d_mission%d.plist", nSet+1, nMission+1);
	}
	
	static String getMissionTitle (String plistMission)
	{	    
	    String path = "missions/" + plistMission;
	    HashMap <String, Object> map = PlistParser.parse(path);
		// Expects the mission file to have a "startup" dictionary.
		String strTitle = new Dictionary(map).getDictionary("startup").getString("title", "UNKNOWN MISSION");
	    	    
	    return strTitle;
	}
	
	static Dictionary getDefinitionForSet (int nSet, int nMission)
	{
		String strMission = getNameForSet(nSet, nMission);

	    String path = "missions/" + strMission;
	    HashMap <String, Object> map = PlistParser.parse(path);
	    Dictionary dict = null;

	    if (map != null)
	    	dict = new Dictionary(map);
	    
	    return dict;
	}

	static Dictionary getDictionaryForSet (int nSet)
	{
		// nSet 0 reads "missions/set1.plist"; the result is null when the file does not parse.
		String strSet = String.format("set%d.plist", nSet+1);

	    String path = "missions/" + strSet;
	    HashMap <String, Object> parseOb = PlistParser.parse(path);
	    Dictionary dictChapter = null;
	    if (parseOb != null)
	    {
	      dictChapter = new Dictionary(parseOb);
	    }
	    
	    return dictChapter;	
	}

	
	static Dictionary getStartupContainerForSet (int nSet, int nMission)
	{
		Dictionary dictMission = getDefinitionForSet (nSet, nMission);
		Dictionary dictStartup = dictMission.getDictionary("startup");
		return dictStartup;
	}
	
	static Dictionary getStartupContainerForCurrentLevel()
	{
		int nSet = MainActivity.s_nSet;
		int nMission = MainActivity.s_nMission;
		
		return getStartupContainerForSet(nSet, nMission);
	}
	
	static Object getStartupEntryForSet (int nSet, int nMission, String strEntry)
	{
		Dictionary dictStartup = getStartupContainerForSet(nSet, nMission);
		return dictStartup.getObject(strEntry);
	}

	public static Dictionary getRandomAltDef (Dictionary dictOriginal)
	{
		ArrayList<String> aAlts = dictOriginal.getStringArray("alts");
		if (aAlts == null)
			return dictOriginal;
		
		// each alt is an option, plus the original; index 0 means "do not change defs"
		int nCount = aAlts.size() + 1;
		int nIndex = (int) (Math.random() * nCount);
		
		if (nIndex == 0)
			return dictOriginal;
		
		String strAlt = aAlts.get(nIndex - 1);
		// Null if the alt name is not in the flat lookup.
		return getDefByName(strAlt);
	}
	
	public static Dictionary getFallbackDef(Dictionary dictOriginal)
	{
		String strFallback = dictOriginal.getString("fallback", null);
		if (strFallback == null)
			return dictOriginal;

		return DefsManager.getDefByName(strFallback);
	}
	
	public static ArrayList<Dictionary> getArrayOfAllSets()
	{
	    ArrayList<Dictionary> aAllSets = new ArrayList<Dictionary>();
	    int i = 0;
		// Reads sets from index 0 until one fails to parse, so sets must be numbered without gaps
		// from set1; a gap ends the list.
		while (true)
		{
			Dictionary dictSet = getDictionaryForSet(i);
			
			if (dictSet == null)
				break;
			
			i++;
			aAllSets.add(dictSet);
		}

		return aAllSets;
	}
}
