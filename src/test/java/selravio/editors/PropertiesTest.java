/*
 * Checks the Properties view for a selected node, and editing through its cell editors: unit text
 * fields, index combos, and the Virtual flag that turns SWC combos on and off. Rows are read as
 * "name=value" strings. An edit picks a row with Return, commits the cell editor's widget with a
 * DefaultSelection event, then flushes the display queue so that the model and the view catch up.
 */
package selravio.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

public class PropertiesTest {
	@After
	public void closeEditors() {
		Fixture.closeAll();
	}

	/**
	 * A set ignores row order; anEcusRowsComeInTheSortersOrder checks the order on its own.
	 */
	private static Set<String> rows(Tree tree) {
		Set<String> rows = new HashSet<String>();
		for (TreeItem item : tree.getItems())
			rows.add(item.getText(0) + "=" + item.getText(1));
		return rows;
	}

	/**
	 * Selection changes the combo's choice and DefaultSelection applies it. The flush then runs
	 * whatever work that posted.
	 */
	private static void pick(CCombo combo, int index) {
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
		combo.notifyListeners(SWT.DefaultSelection, new Event());
		Fixture.flush();
	}

	/**
	 * Setting the text alone applies nothing. The DefaultSelection event, like pressing Return,
	 * commits it.
	 */
	private static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.DefaultSelection, new Event());
		Fixture.flush();
	}

	@Test
	public void aSelectedNodeListsItsPropertiesWithoutPositions() throws Exception {
		NodeEditor editor = Fixture.openExample();
		// None of the three node kinds shows X or Y position rows.
		assertEquals(new HashSet<String>(Arrays.asList("ID=brake_ecu", "Model Name=MPC5748G", "Number of cores=2",
				"System Clock=160 MHz", "Virtual=0", "Scheduling Policy=EDF")),
				rows(Fixture.properties(editor, editor.findNode("brake_ecu"))));
		assertEquals(new HashSet<String>(Arrays.asList("ID=body_can", "Bandwidth=250 Kbps", "Version=2.0B")),
				rows(Fixture.properties(editor, editor.getCANNode())));
		assertEquals(new HashSet<String>(Arrays.asList("ID=abs", "Period=20 ms", "WCET=4 ms", "Deadline=15 ms",
				"Phase=0 ms", "Send to=throttle", "Recv from=module name", "Visible=1")),
				rows(Fixture.properties(editor, editor.findNode("abs"))));
	}

	@Test
	public void aTextEditShowsTheNumberAndKeepsTheUnitAndMakesTheEditorDirty() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node engine = editor.findNode("engine_ecu");
		Composite cell = (Composite) Fixture.edit(Fixture.properties(editor, engine), "System Clock");
		// The cell is a composite with the Text first and the unit Label second. For "200 MHz" the
		// text shows only 200.
		Text text = (Text) cell.getChildren()[0];
		assertEquals("200", text.getText());
		assertEquals("MHz", ((Label) cell.getChildren()[1]).getText());
		assertFalse(editor.isDirty());

		// Typing 240 stores "240 MHz", with the unit added back, and the dirty mark reaches the
		// ConfigurationEditor part as well as the page.
		type(text, "240");
		assertEquals("240 MHz", engine.getValue("SystemClock"));
		assertTrue(editor.isDirty());
		assertTrue(Fixture.page().getActiveEditor().isDirty());
	}

	@Test
	public void anEditInAScrolledDiagramKeepsTheNodeSelectedAndItsRowsShown() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node abs = editor.findNode("abs");
		Tree tree = Fixture.properties(editor, abs);
		// The diagram is moved before the edit. After the edit, abs must still be the selection,
		// and the tree must show the new WCET row.
		editor.moveTo(0, 0, 200);
		Text text = (Text) ((Composite) Fixture.edit(tree, "WCET")).getChildren()[0];
		type(text, "5");
		assertEquals(abs, editor.getSelection().getFirstElement());
		assertTrue(rows(tree).contains("WCET=5 ms"));
	}

	@Test
	public void anEcusRowsComeInTheSortersOrder() throws Exception {
		NodeEditor editor = Fixture.openExample();
		List<String> names = new ArrayList<String>();
		for (TreeItem item : Fixture.properties(editor, editor.findNode("brake_ecu")).getItems())
			names.add(item.getText(0));
		assertEquals(Arrays.asList("ID", "Scheduling Policy", "Number of cores", "Model Name", "System Clock", "Virtual"), names);
	}

	@Test
	public void aComboOffersItsListAndKeepsThePickedIndex() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node engine = editor.findNode("engine_ecu");
		CCombo combo = (CCombo) Fixture.edit(Fixture.properties(editor, engine), "Scheduling Policy");
		// Index 0, RM, is what engine_ecu's stored policy maps to.
		assertArrayEquals(new String[] { "RM", "DM", "EDF", "CPS" }, combo.getItems());
		assertEquals(0, combo.getSelectionIndex());
		pick(combo, 2);
		// The edit stores the picked index as an Integer, 2 for EDF, not the name.
		assertEquals(2, engine.getValue("SchedulingPolicy"));
		assertTrue(editor.isDirty());
	}

	@Test
	public void comboValuesAreIndicesOrNamesAndUnknownNamesGiveTheFirst() {
		// A bare Node with its own source, with no editor open, is enough to test the lookup.
		NodePropertySource source = new NodePropertySource(new Node(2, 0, 0, 0, 1, 1, Node.NODE_ECU, "e"));
		// Digits are read as the index itself, so "1" gives 1 and "3" gives 3. A listed name gives
		// its position, so "EDF" gives 2. A name not in the list, such as "LLF", falls back to 0.
		assertEquals(1, source.getComboboxIdx("Virtual", "1"));
		assertEquals(3, source.getComboboxIdx("SchedulingPolicy", "3"));
		assertEquals(2, source.getComboboxIdx("SchedulingPolicy", "EDF"));
		assertEquals(0, source.getComboboxIdx("SchedulingPolicy", "LLF"));
		// An ECU built with these arguments reports Virtual as index 1.
		assertEquals(1, source.getPropertyValue("Virtual"));
	}

	@Test
	public void aVirtualChangeTogglesTheSwcCombosAndAddSwcStillWorks() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node engine = editor.findNode("engine_ecu");
		Node throttle = editor.findNode("throttle");
		assertTrue(throttle.getComboEnable());
		// Picking index 0 sets engine_ecu's Virtual to 0, after which the combos of its SWCs,
		// throttle and injection, are disabled.
		pick((CCombo) Fixture.edit(Fixture.properties(editor, engine), "Virtual"), 0);
		assertEquals(0, engine.getValue("Virtual"));
		assertFalse(throttle.getComboEnable());
		assertFalse(editor.findNode("injection").getComboEnable());
		assertFalse(((CCombo) Fixture.edit(Fixture.properties(editor, throttle), "Visible")).getEnabled());
		// abs hangs under brake_ecu, whose Virtual is "0" in the file, so its Visible combo is
		// also disabled.
		assertFalse(((CCombo) Fixture.edit(Fixture.properties(editor, editor.findNode("abs")), "Visible")).getEnabled());

		// Add SWC still works after the change, and the new swc4 takes on the ECU's disabled
		// state.
		Fixture.menu(editor, engine, "Add SWC");
		assertEquals(4, editor.getSWCCount());
		Node added = editor.findNode("swc4");
		assertTrue(engine.has(added));
		assertFalse(added.getComboEnable());
	}
}
