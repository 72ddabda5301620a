/*
 * Defines the CAR node's defaults, including a second position pair X1/Y1 for canvas 1, and its
 * display names; it has no unit properties. propertyList and displayNameList are index-aligned.
 */
package selravio.editors;

import java.util.HashMap;
import java.util.Vector;

public class Node_CAR {
	private static String[] propertyList = {"X_position","Y_position","X1_position","Y1_position","Send_to"};
	private static String[] displayNameList = {"X position","Y position","X1 position","Y1 position","Send to"};	
	private static String[] unitNameList = {};
	private static String[] unitList = {};
	
	
	public static void init(HashMap<String, Object> properties, int x, int y) {
		properties.put("X_position",Integer.toString(x));
		properties.put("Y_position",Integer.toString(y));
		// The second position pair starts at the same coordinates as the first.
		properties.put("X1_position",Integer.toString(x));
		properties.put("Y1_position",Integer.toString(y));
		properties.put("Send_to","module name");
	}
	
	public static void unitProperties(Vector<String> list) {
		for (int i=0; i<unitNameList.length; i++)
			list.add(unitNameList[i]);
	}
	
	/**
	 * With empty unit arrays this always returns false, and getUnit always returns an empty
	 * string.
	 */
	public static boolean hasUnit(String property) {
		for (int i=0; i<unitNameList.length; i++)
			if (unitNameList[i].equals(property)) return true;
		return false;
	}

	public static String getUnit(String property) {
		for (int i=0; i< unitNameList.length; i++) {
			if (unitNameList[i].equals(property)) 		
				return  unitList[i];
		}
		return "";
	}
	
	public static void getDisplayName(HashMap<String, Object> hash) {
		// Adds only missing keys, keeping names already placed.
		for (int i=0; i<propertyList.length; i++) 
			if (!hash.containsKey(propertyList[i])) 
				hash.put(propertyList[i], displayNameList[i]);		
	}	
}
