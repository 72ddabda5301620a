/*
 * Covers Save and Save As. Each test reopens the written file and compares a text snapshot of the
 * example's six nodes with the snapshot taken before saving.
 */
package selravio.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.junit.After;
import org.junit.Test;

public class SaveTest {
	/**
	 * These are the ids of every node in the example; there is no car among them.
	 */
	private static final String[] IDS = { "body_can", "engine_ecu", "brake_ecu", "throttle", "injection", "abs" };

	@After
	public void closeEditors() {
		Fixture.closeAll();
	}

	/** Every node's id, parent and values, as text. */
	private static Map<String, String> diagram(NodeEditor editor) {
		// TreeMaps keep their keys sorted, so two snapshots compare equal whatever order the nodes
		// and keys were read in.
		Map<String, String> diagram = new TreeMap<String, String>();
		for (String id : IDS) {
			Node node = editor.findNode(id);
			Map<String, String> values = new TreeMap<String, String>();
			// String.valueOf lets an edited Integer match the String read back from the file; for
			// example, SchedulingPolicy 3 set below reopens as "3". trim drops any whitespace
			// around a value.
			for (Object key : node.getKeySet())
				values.put((String) key, String.valueOf(node.getValue(key)).trim());
			// The bus has no parent, so its entry ends in "under" with nothing after it.
			diagram.put(id, values + " under " + (node.getParent().isEmpty() ? "" : node.getParent().get(0).getId()));
		}
		return diagram;
	}

	@Test
	public void aSavedDiagramReopensTheSameWithoutACarAndTheDirtyMarkIsCleared() throws Exception {
		ConfigurationEditor part = Fixture.open(Fixture.exampleFile());
		NodeEditor editor = part.editor;
		Node brake = editor.findNode("brake_ecu");
		// Values are set straight through the property source, without the Properties view.
		new NodePropertySource(brake).setPropertyValue("SchedulingPolicy", 3);
		new NodePropertySource(editor.findNode("engine_ecu")).setPropertyValue("Virtual", 0);
		// brake_ecu at (400, 330) moved by (30, 10) ends at X 430, which the XML check looks for.
		Fixture.drag(editor, brake, 30, 10);
		assertTrue(part.isDirty());
		Map<String, String> before = diagram(editor);

		Fixture.page().saveEditor(part, false);
		assertFalse(part.isDirty());
		String xml = Files.readString(part.editor.oFile.getLocation().toFile().toPath());
		// With no car node, the file gets no CAR element.
		assertFalse(xml.contains("<CAR"));
		assertTrue(xml.contains("<X_position>430</X_position>"));

		Fixture.closeAll();
		NodeEditor reopened = Fixture.open(part.editor.oFile).editor;
		assertEquals(before, diagram(reopened));
		assertEquals(null, reopened.getCARNode());
		assertEquals("3", reopened.findNode("brake_ecu").getValue("SchedulingPolicy"));
	}

	@Test
	public void saveAsWritesThePickedFileAndTheEditorGoesOnWithIt() throws Exception {
		ConfigurationEditor part = Fixture.open(Fixture.exampleFile());
		Map<String, String> before = diagram(part.editor);
		// doSaveAs opens a modal SaveAsDialog and blocks until it closes. The runnable posted here
		// runs inside that dialog's event loop, finds the dialog's shell by the dialog object kept
		// in getData, changes the name field from network.sim to copy.sim, and presses the button
		// whose data is OK_ID.
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells())
				if (shell.getData() instanceof SaveAsDialog) {
					for (Text text : Fixture.widgets(shell, Text.class, new ArrayList<Text>()))
						if (text.getText().equals("network.sim"))
							text.setText("copy.sim");
					for (Button button : Fixture.widgets(shell, Button.class, new ArrayList<Button>()))
						if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData()))
							button.notifyListeners(SWT.Selection, new Event());
				}
		});
		part.doSaveAs();
		Fixture.flush();

		IFile copy = Fixture.project().getFile("copy.sim");
		assertTrue(copy.exists());
		// The editor now writes to copy.sim, and both its input and its title follow the new file.
		assertEquals(copy, part.editor.oFile);
		assertEquals("copy.sim", part.getEditorInput().getName());
		assertEquals("copy.sim", part.getPartName());
		Fixture.closeAll();
		assertEquals(before, diagram(Fixture.open(copy).editor));
	}
}
