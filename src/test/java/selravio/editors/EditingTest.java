/*
 * Drives the diagram through its canvas the way a user would, with Fixture's mouse, key and menu
 * events, and checks four things: which context menu each kind of node gets, where added ECUs,
 * SWCs and the car are placed, what removal and the Delete key take away, and how dragging moves
 * nodes. Each test opens its own editor, and closeEditors shuts every editor without saving, so
 * the next test starts again from the file on disk.
 */
package selravio.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Test;

public class EditingTest {
	@After
	public void closeEditors() {
		Fixture.closeAll();
	}

	/**
	 * Compares a node's first coordinate pair with the expected point, and puts the node's id in
	 * the failure message so that it names the node that was off.
	 */
	private static void assertAt(int x, int y, Node node) {
		assertEquals(node.getId() + " x", x, node.getX(0));
		assertEquals(node.getId() + " y", y, node.getY(0));
	}

	@Test
	public void eachKindOfNodeHasItsContextMenu() throws Exception {
		NodeEditor editor = Fixture.openExample();
		assertEquals(Arrays.asList("Add Car", "Add ECU"), Fixture.menuLabels(editor, editor.getCANNode()));
		assertEquals(Arrays.asList("Add SWC", "Remove ECU", "ECU Code Generation"),
				Fixture.menuLabels(editor, editor.findNode("brake_ecu")));
		assertEquals(Arrays.asList("Remove SWC"), Fixture.menuLabels(editor, editor.findNode("abs")));
		// A null node clicks empty canvas at (1, 1) and gives the entries that belong to the whole
		// diagram.
		assertEquals(Arrays.asList("Run Simulator", "Stop Simulator"), Fixture.menuLabels(editor, null));
		// The example has no car, so Remove Car can only be checked after Add Car has made one.
		Fixture.menu(editor, editor.getCANNode(), "Add Car");
		assertEquals(Arrays.asList("Remove Car"), Fixture.menuLabels(editor, editor.getCARNode()));
	}

	@Test
	public void addedEcusAlternateAroundTheBusAndTheirSwcsGoOnTheFarSide() throws Exception {
		// Fixture.file overwrites new.sim on every run, so the diagram always starts from an empty
		// file.
		NodeEditor editor = Fixture.open(Fixture.file("new.sim", "")).editor;
		Node can = editor.getCANNode();
		Fixture.menu(editor, can, "Add ECU");
		Fixture.menu(editor, can, "Add ECU");
		Node top = editor.findNode("ecu1");
		Node bottom = editor.findNode("ecu2");
		// The first ECU goes above the bus and the second below it, both at x 300.
		assertAt(300, 144, top);
		assertAt(300, 330, bottom);
		assertTrue(can.has(top) && can.has(bottom));
		assertTrue(editor.isDirty());

		Fixture.menu(editor, top, "Add SWC");
		Fixture.menu(editor, top, "Add SWC");
		Fixture.menu(editor, bottom, "Add SWC");
		// The top ECU's two SWCs sit 120 apart at y 60, above it, while the bottom ECU's SWC goes
		// below, at y 436.
		assertAt(190, 60, editor.findNode("swc1"));
		assertAt(310, 60, editor.findNode("swc2"));
		assertAt(190, 436, editor.findNode("swc3"));
		assertTrue(bottom.has(editor.findNode("swc3")));

		Fixture.menu(editor, can, "Add Car");
		assertAt(200, 380, editor.getCARNode());
	}

	@Test
	public void removeEcuTakesItsSwcsAndTheDeleteKeyNeverTakesTheBus() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node engine = editor.findNode("engine_ecu");
		// Removing engine_ecu also takes throttle and injection, which leaves abs as the only SWC.
		Fixture.menu(editor, engine, "Remove ECU");
		assertNull(editor.findNode("engine_ecu"));
		assertNull(editor.findNode("throttle"));
		assertNull(editor.findNode("injection"));
		assertFalse(editor.getCANNode().has(engine));
		assertEquals(1, editor.getSWCCount());
		assertTrue(editor.isDirty());

		Event delete = new Event();
		delete.keyCode = SWT.DEL;
		// The bus is selected and Delete is pressed, but it keeps its id. The same key on the
		// selected abs node removes it.
		Fixture.send(editor, SWT.MouseDown, editor.getCANNode());
		editor.getCanvases()[0].notifyListeners(SWT.KeyDown, delete);
		assertEquals("body_can", editor.getCANNode().getId());
		Fixture.send(editor, SWT.MouseDown, editor.findNode("abs"));
		editor.getCanvases()[0].notifyListeners(SWT.KeyDown, delete);
		assertNull(editor.findNode("abs"));
	}

	@Test
	public void anEcuDraggedAcrossTheBusTakesItsNextSwcToTheOtherSide() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node brake = editor.findNode("brake_ecu");
		// brake_ecu starts at (400, 330), below the bus. Moving it by (-100, -210) puts it at
		// (300, 120), above the bus, so its next SWC also goes above, at y 36.
		Fixture.drag(editor, brake, -100, -210);
		assertAt(300, 120, brake);
		assertTrue(editor.isDirty());
		Fixture.menu(editor, brake, "Add SWC");
		assertAt(530, 36, editor.findNode("swc4"));

		// The side is kept through a save: the file's positions decide it again.
		Fixture.page().saveEditor(Fixture.page().getActiveEditor(), false);
		Fixture.closeAll();
		editor = Fixture.open(Fixture.project().getFile("network.sim")).editor;
		Fixture.menu(editor, editor.findNode("brake_ecu"), "Add SWC");
		// After the reopen, swc5 lands at x 650, 120 to the right of swc4 at 530, on the same
		// upper side.
		assertAt(650, 36, editor.findNode("swc5"));
	}

	@Test
	public void nodesPushedIntoTheMarginAreShiftedBack() throws Exception {
		NodeEditor editor = Fixture.openExample();
		// throttle is pushed 85 to the left, into the margin. The bus, at 150, and abs, at 410
		// (see LoadTest), each end 15 further right, so the whole diagram is shifted by the same
		// amount that brings throttle back to x 20.
		Fixture.drag(editor, editor.findNode("throttle"), -85, 0);
		assertAt(20, 60, editor.findNode("throttle"));
		assertAt(165, 250, editor.getCANNode());
		assertAt(425, 436, editor.findNode("abs"));
	}
}
