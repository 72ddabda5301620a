/*
 * Defines the ECU node's default properties, their display names, and its one unit property,
 * SystemClock in MHz, for Node's static lookups. propertyList and displayNameList are
 * index-aligned, as are unitNameList and unitList.
 */
package selravio.editors;

import java.util.HashMap;
import java.util.Vector;

public class Node_ECU {
	private static String[] propertyList = {"X_position","Y_position","ModelName","Number_of_cores","SystemClock","Virtual","SchedulingPolicy"};
	private static String[] displayNameList = {"X position","Y position","Model Name","Number of cores","System Clock","Virtual","Scheduling Policy"};
	private static String[] unitNameList = {"SystemClock"};
	private static String unitList[] = {"MHz"};
	
	public static void init(HashMap<String, Object> properties, int x, int y) {
		properties.put("X_position",Integer.toString(x));
		properties.put("Y_position",Integer.toString(y));
		properties.put("ModelName","DefaultModel");
		properties.put("Number_of_cores","1");
		properties.put("SystemClock","180 MHz");
		// Virtual and SchedulingPolicy hold combo values: "1" is index 1 of the Virtual list, and
		// "RM" is index 0 of the policy list in NodePropertySource.
		properties.put("Virtual","1");
		properties.put("SchedulingPolicy","RM");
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
		// Only missing keys are added, so display names already set by Node_CAN for the shared
		// position keys stay.
		for (int i=0; i<propertyList.length; i++) 
			if (!hash.containsKey(propertyList[i])) 
				hash.put(propertyList[i], displayNameList[i]);		
	}	
}
