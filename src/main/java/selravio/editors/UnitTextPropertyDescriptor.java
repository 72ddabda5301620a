/*
 * Creates a text cell editor for a property, passing it a unit string and the owning Node and
 * carrying over any validator.
 */
package selravio.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class UnitTextPropertyDescriptor extends PropertyDescriptor {
	private String unit;
	private Node node;
	public void setNode(Node node){
		this.node = node;
	}
	public UnitTextPropertyDescriptor(Object id, String displayName, String unit, Node node){
		super(id,displayName);
		// The unit must not be null; an empty one is kept as an empty string.
		if(unit.length()>0)
			this.unit =unit;
		else
			this.unit = "";
		setNode(node);
	}
	/**
	 * Constructors without a node leave it null until setNode is called.
	 */
	public UnitTextPropertyDescriptor(Object id, String displayName, String unit) {
		super(id, displayName);
		if (unit.length() > 0)
			this.unit = unit;
		else
			this.unit = "";
	}
	public UnitTextPropertyDescriptor(Object id, String displayName, Node node){
		super(id,displayName);
		// Without a unit argument the unit is two spaces, not empty.
		unit="  ";
		setNode(node);
	}
	public UnitTextPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
		unit="  ";
	}

    @Override
	public CellEditor createPropertyEditor(Composite parent) {
		UnitTextCellEditor utc = new UnitTextCellEditor(parent,unit);
		utc.setNode(node);

        if (getValidator() != null){
            utc.setValidator(getValidator());
        }
        return utc;
    }
}
