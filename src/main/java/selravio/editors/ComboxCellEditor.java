package selravio.editors;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo cell editor over items whose value is the selected index as an Integer.
 */
public class ComboxCellEditor extends ComboBoxCellEditor {
	public CCombo comboBox;
	private Node node;

	public ComboxCellEditor(Composite parent, String[] items) {
		super(parent, items);
		comboBox = (CCombo) getControl();
	}

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Once the value has been applied, the node marks itself dirty and is selected again.
	 */
	@Override
	protected void fireApplyEditorValue() {
		super.fireApplyEditorValue();
		if (node != null)
			node.focusToEditor();
	}
}
