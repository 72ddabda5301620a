/*
 * Opens files in the registered editor and checks what the model holds: the example's nodes,
 * values, positions and parent links, the default diagram for an empty file, and the refusal of a
 * truncated file.
 */
package selravio.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

public class LoadTest {
	@After
	public void closeEditors() {
		Fixture.closeAll();
	}

	@Test
	public void theRegisteredEditorLoadsTheExampleFile() throws Exception {
		NodeEditor editor = Fixture.openExample();
		Node can = editor.getCANNode();
		assertEquals("body_can", can.getId());
		assertEquals("250 Kbps", can.getValue("Bandwidth"));
		assertEquals("2.0B", can.getValue("Version"));
		assertEquals(150, can.getX(0));
		assertEquals(250, can.getY(0));
		// The example file has no car node, so none is made.
		assertNull(editor.getCARNode());

		Node engine = editor.findNode("engine_ecu");
		Node brake = editor.findNode("brake_ecu");
		assertEquals("200 MHz", engine.getValue("SystemClock"));
		assertEquals("TC275", engine.getValue("ModelName"));
		assertEquals("0", brake.getValue("Virtual"));
		assertEquals(400, brake.getX(0));
		assertEquals(330, brake.getY(0));
		assertTrue(can.has(engine) && can.has(brake));

		Node abs = editor.findNode("abs");
		assertEquals("20 ms", abs.getValue("Period"));
		assertEquals(410, abs.getX(0));
		assertEquals(436, abs.getY(0));
		// getParent() is a list, and an SWC's first entry is the ECU it hangs under.
		assertSame(brake, abs.getParent().get(0));
		assertSame(engine, editor.findNode("throttle").getParent().get(0));
		assertSame(engine, editor.findNode("injection").getParent().get(0));
		assertEquals(3, editor.getSWCCount());
		// Loading alone must leave the editor clean.
		assertTrue(!editor.isDirty());
	}

	@Test
	public void anEmptyFileOpensWithTheDefaultBusAlone() throws Exception {
		NodeEditor editor = Fixture.open(Fixture.file("empty.sim", "")).editor;
		// An empty file still gives a bus, named can1, with no ECUs, SWCs or car.
		assertEquals("can1", editor.getCANNode().getId());
		assertEquals(0, editor.getCANNode().getChildrenNumber());
		assertEquals(0, editor.getSWCCount());
		assertNull(editor.getCARNode());
	}

	@Test
	public void aFileThatIsNotWellFormedIsRefusedSoNoSaveOverwritesIt() throws Exception {
		// Cutting the example after 600 characters ends the XML partway through, so it is not well
		// formed.
		String broken = Files.readString(Path.of("examples/network.sim")).substring(0, 600);
		IEditorPart part = IDE.openEditor(Fixture.page(), Fixture.file("broken.sim", broken));
		Fixture.flush();
		// The workbench opens some part other than ConfigurationEditor for this file, so no save
		// from this editor can write over it.
		assertFalse(part instanceof ConfigurationEditor);
	}
}
