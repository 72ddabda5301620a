/*
 * Builds a property-sheet combo box editor tied to a Node. It keeps the item list given to the
 * constructor. createPropertyEditor turns that list into a ComboxCellEditor, enables or disables
 * the combo from the node's combo-enable flag, and carries over any validator.
 */
package selravio.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class CustomComboBoxPropertyDescriptor extends ComboBoxPropertyDescriptor {
	private String[] items;
	private Node node=null;

	public void setNode(Node node){
		this.node = node;
	}

	CustomComboBoxPropertyDescriptor(Object id, String displayName, String[] items){
		super(id,displayName,items);
		this.items = items;
	}

	CustomComboBoxPropertyDescriptor(Object id, String displayName, String[] items,Node node){
		super(id,displayName,items);
		this.items = items;
		setNode(node);
	}
    @Override
	public CellEditor createPropertyEditor(Composite parent) {
		// The node must be set, by constructor or setNode, before the editor is created, because
		// its flag is read here.
		ComboxCellEditor cbxce = new ComboxCellEditor(parent, items);
		cbxce.setNode(node);
		if(node.getComboEnable()==false)
			cbxce.comboBox.setEnabled(false);
		else
			cbxce.comboBox.setEnabled(true);
        if (getValidator() != null){
            cbxce.setValidator(getValidator());
        }
        return cbxce;
    }
}
