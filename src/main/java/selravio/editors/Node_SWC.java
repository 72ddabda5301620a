/*
 * Defines the SWC node's default properties, including the X1/Y1 pair for canvas 1, their display
 * names, and four timing properties that carry a millisecond unit. propertyList and
 * displayNameList are index-aligned, as are unitNameList and unitList.
 */
package selravio.editors;

import java.util.HashMap;
import java.util.Vector;

public class Node_SWC {
	private static String[] propertyList = {"X_position","Y_position","X1_position","Y1_position","Period", "WCET","Deadline","Phase","Send_to","Recv_from","Visible"};
	private static String[] displayNameList = {"X position","Y position","X1 position","Y1 position","Period", "WCET","Deadline","Phase","Send to","Recv from","Visible"};
	private static String[] unitNameList = {"Period","WCET","Deadline","Phase"};
	/**
	 * Every timing property maps to "ms", so getUnit("WCET") gives "ms".
	 */
	private static String unitList[] = {"ms","ms", "ms","ms"};
	
	
	public static void init(HashMap<String, Object> properties, int x, int y) {
		properties.put("X_position",Integer.toString(x));
		properties.put("Y_position",Integer.toString(y));
		properties.put("X1_position",Integer.toString(x));
		properties.put("Y1_position",Integer.toString(y));
		// Timing defaults include the unit text, e.g. "200 ms"; "Visible" is a combo value, where
		// "1" means list index 1.
		properties.put("Period","200 ms");
		properties.put("WCET","0 ms");
		properties.put("Deadline","0 ms");
		properties.put("Phase","0 ms");
		properties.put("Send_to","module name");
		properties.put("Recv_from","module name");
		properties.put("Visible","1");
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
		// Adds only keys not yet present, so shared names keep the text of whichever class Node
		// asks first.
		for (int i=0; i<propertyList.length; i++) 
			if (!hash.containsKey(propertyList[i])) 
				hash.put(propertyList[i], displayNameList[i]);		
	}	
}
