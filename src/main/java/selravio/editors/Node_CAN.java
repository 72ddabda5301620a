/*
 * Defines the CAN node's default properties, their display names, and the units of properties that
 * have one; Node reads all of these through the static methods. propertyList and displayNameList
 * are index-aligned, as are unitNameList and unitList.
 */
package selravio.editors;

import java.util.HashMap;
import java.util.Vector;

public class Node_CAN {
	private static String[] propertyList = {"X_position","Y_position","Bandwidth","Version"};
	private static String[] displayNameList = {"X position","Y position","Bandwidth","Version"};
	private static String[] unitNameList = {"Bandwidth"};
	private static String unitList[] = {"Kbps"};
	
	public static void init(HashMap<String, Object> properties, int x, int y) {
		properties.put("X_position",Integer.toString(x));
		properties.put("Y_position",Integer.toString(y));
		// Defaults include the unit in the value text, e.g. "500 Kbps".
		properties.put("Bandwidth","500 Kbps");
		properties.put("Version","2.0A");
	}
	
	public static void unitProperties(Vector<String> list) {
		for (int i=0; i<unitNameList.length; i++)
			list.add(unitNameList[i]);
	}
	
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
		// Adds only keys not yet in the map, so a name already put there by an earlier caller is
		// kept.
		for (int i=0; i<propertyList.length; i++) 
			if (!hash.containsKey(propertyList[i])) 
				hash.put(propertyList[i], displayNameList[i]);		
	}	
}
