/*
 * Exposes a Node's properties to the property sheet. Descriptors are built from the node's current
 * keys with the position keys hidden, and edited values go back through Node.setValue. Keys listed
 * in comboBoxColumns appear as combo boxes, and their stored strings are turned into list indexes
 * when read.
 */
package selravio.editors;

import java.util.Vector;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class NodePropertySource implements IPropertySource {
	private final String[] schedulingPolicyList = { "RM", "DM", "EDF", "CPS" };
	private final String[] virtualList			= { "0", "1" };
	private final String[] visibleList			= { "0", "1" };

	/**
	 * comboBoxColumns and comboBoxLists are parallel: the list for a column sits at the same
	 * index.
	 */
	private final String[] comboBoxColumns		= { "SchedulingPolicy", "Virtual", "Visible"};
	private final String[][] comboBoxLists		= { schedulingPolicyList, virtualList, visibleList};

	private final Node node;
	public NodePropertySource(Node node) {
		this.node = node;
	}
	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {

		Object[] keys = node.getKeySet();
		int viewAttrCnt = 0;

		// The count assumes X_position and Y_position are always present and that X1_position
		// comes with Y1_position, the four keys the loop below skips.
		if (node.hasProperty("X1_position")) {
			viewAttrCnt = keys.length - 4;
		} else {
			viewAttrCnt = keys.length - 2;
		}

		Vector<Object> viewAttr = new Vector<Object>();
		for (int k = 0; k < keys.length; k++) {
			String key = (String)keys[k];
			if (key.equals("X1_position") || key.equals("Y1_position"))
				continue;
			if (key.equals("X_position") || key.equals("Y_position"))
				continue;
			viewAttr.add(key);
		}

		IPropertyDescriptor[] desc = new IPropertyDescriptor[viewAttrCnt];

		for (int i = 0; i < viewAttrCnt; i++) {
			String key = (String)viewAttr.elementAt(i);
			// Unit keys are checked first, then "Active", then combo keys; any other key gets the
			// constructor that uses a two-space unit.
			if (Node.hasUnit(key)) {
				desc[i] = new UnitTextPropertyDescriptor(key, Node.getDisplayName(key),Node.getUnit(key),node);
			} else if(Node.isBoolean(key)) {
				desc[i] = new PropertyDescriptor(key, Node.getDisplayName(key));
			} else if(isComboboxProperty(key)) {
				desc[i] = new CustomComboBoxPropertyDescriptor(key, Node.getDisplayName(key), getComboboxList(key),node);
			} else{
				desc[i] = new UnitTextPropertyDescriptor(key, Node.getDisplayName(key),node);
			}
		}
		return desc;
	}

	public Object getPropertyValue(Object id) {
		String sId = (String)id;
		if (node.hasProperty(sId)){

			if(isComboboxProperty(sId))
				try{
					String attr = (String)node.getValue(id);
					// Returns an Integer index for combo keys; if the conversion throws, the raw
					// stored string is returned instead.
					return getComboboxIdx(sId,attr);
				} catch(Exception e){

				}

			return node.getValue(id);
		}
		else
			return null;
	}

	public boolean isComboboxProperty(String attr){
		for(int i=0;i<comboBoxColumns.length;i++)
			if(comboBoxColumns[i].equals(attr))
				return true;
		return false;
	}

	public String[] getComboboxList(String attr){
		for(int i=0;i<comboBoxColumns.length;i++)
			if(comboBoxColumns[i].equals(attr))
				return comboBoxLists[i];
		return null;
	}

	public int getComboboxIdx(String column, String attr){
		int columnIdx=0;
		// A value shorter than two characters is read as the index itself, e.g. "1" gives 1.
		// Longer values are looked up, e.g. "EDF" gives 2, and an unlisted value gives 0.
		if(attr.length()<2)
			return Integer.parseInt(attr);

		for(int i=0;i<comboBoxColumns.length;i++)
			if(comboBoxColumns[i].equals(column)){
				columnIdx = i;
				break;
			}

		for(int i=0;i<comboBoxLists[columnIdx].length;i++){
			if(comboBoxLists[columnIdx][i].equals(attr))
				return i;
		}

		return 0;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}
	public void resetPropertyValue(Object id) {

	}
	public void setPropertyValue(Object id, Object value) {
		// The node's type is never written, and ids the node does not hold are ignored.
		if (id.equals("nType")) return;
		if (node.hasProperty((String)id))
			node.setValue((String)id, value);
	}

}
