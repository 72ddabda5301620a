/*
 * Orders property-sheet rows by where each display name sits in a fixed list, not alphabetically.
 */
package selravio.editors;

import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetSorter;

class MyPropertySheetSorter extends PropertySheetSorter {
		String[] names = new String[] { "ID","Node type", "X Position", "Y Position","Bandwidth", "Version","Number of cores", "Model Name", "System Clock", "Virtual","Priority","Period","Deadline","WCET","Phase","Average Time"};
		public int getValue(String name){
			for ( int i = 0; i < names.length; i++ ) {
				if ( names[i].equals(name) )
					return i;
			}
			// Names not in the list get 0 and so sort together with "ID"; for example "Priority"
			// is 10 and "Period" is 11, so Priority comes first.
			return 0;
		}
		public int compare(IPropertySheetEntry entryA, IPropertySheetEntry entryB) {
			return getValue(entryA.getDisplayName()) - getValue(entryB.getDisplayName());
		}
	}
