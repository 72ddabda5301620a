/*
 * Checks the tie between SWC nodes and the C headers in the project: double-clicking an SWC
 * creates its header and opens it, and removing SWCs deletes their headers.
 */
package selravio.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.junit.After;
import org.junit.Test;

public class HeaderTest {
	@After
	public void closeEditors() {
		Fixture.closeAll();
	}

	/**
	 * MouseDown comes before the double-click so that the node is selected first, as a real click
	 * would select it.
	 */
	private static void doubleClick(NodeEditor editor, Node node) {
		Fixture.send(editor, SWT.MouseDown, node);
		Fixture.send(editor, SWT.MouseDoubleClick, node);
		Fixture.flush();
	}

	@Test
	public void doubleClickingAnSwcCreatesAndOpensItsHeaderInTheCEditor() throws Exception {
		IFile header = Fixture.project().getFile("abs.h");
		// A leftover abs.h is deleted first, so the later exists check proves that the
		// double-click created the file.
		if (header.exists())
			header.delete(true, null);
		NodeEditor editor = Fixture.openExample();
		doubleClick(editor, editor.findNode("brake_ecu"));
		// Double-clicks on an ECU and on the bus open nothing, so the page still holds only this
		// editor.
		doubleClick(editor, editor.getCANNode());
		assertEquals(1, Fixture.page().getEditorReferences().length);

		doubleClick(editor, editor.findNode("abs"));
		assertTrue(header.exists());
		assertEquals("org.eclipse.cdt.ui.editor.CEditor", Fixture.page().getActiveEditor().getSite().getId());
		assertEquals(header, Fixture.page().getActiveEditor().getEditorInput().getAdapter(IFile.class));
	}

	@Test
	public void removingAnEcuDeletesTheHeadersOfItsSwcs() throws Exception {
		NodeEditor editor = Fixture.openExample();
		File folder = Fixture.project().getLocation().toFile();
		File throttle = new File(folder, "throttle.h");
		File injection = new File(folder, "injection.h");
		File abs = new File(folder, "abs.h");
		// The headers are made on disk with java.io, and the assertions below check the disk, not
		// the workspace.
		for (File header : new File[] { throttle, injection, abs })
			header.createNewFile();
		Fixture.menu(editor, editor.findNode("engine_ecu"), "Remove ECU");
		assertFalse(throttle.exists() || injection.exists());
		// abs belongs to brake_ecu, so its header outlives the engine_ecu removal until abs itself
		// is removed.
		assertTrue(abs.exists());
		Fixture.menu(editor, editor.findNode("abs"), "Remove SWC");
		assertFalse(abs.exists());
	}
}
