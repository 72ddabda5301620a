package selravio.editors;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Text cell editor with the unit as a label beside the text. The text shows the number alone,
 * and the value it gives back is the text, a space and the unit, as the model keeps it ("180 MHz").
 */
public class UnitTextCellEditor extends TextCellEditor {
	private final String unit;
	private Label unitLabel;
	private Node node;

	public UnitTextCellEditor(Composite parent, String unit) {
		super(parent);
		this.unit = unit;
		unitLabel.setText(unit);
	}

	public void setNode(Node node) {
		this.node = node;
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		composite.setLayout(layout);
		super.createControl(composite).setLayoutData(new GridData(GridData.FILL_BOTH));
		unitLabel = new Label(composite, SWT.NONE);
		return composite;
	}

	@Override
	protected Object doGetValue() {
		return super.doGetValue() + " " + unit;
	}

	@Override
	protected void doSetValue(Object value) {
		String s = String.valueOf(value);
		super.doSetValue(s.endsWith(unit) ? s.substring(0, s.length() - unit.length()).trim() : s);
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
