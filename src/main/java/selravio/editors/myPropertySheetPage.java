/*
 * Re-declares the protected setSorter so that classes in this package can call it to install a
 * sorter.
 */
package selravio.editors;

import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetSorter;

class  myPropertySheetPage extends PropertySheetPage {
		
		@Override
		protected void setSorter(PropertySheetSorter sorter) {
			super.setSorter(sorter);
		}
	}
