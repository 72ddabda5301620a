package selravio.editors;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Puts configuration files in a workspace project, opens them in the registered editor and works
 * the editor's canvas as a user does, in the running workbench.
 */
class Fixture {
	static IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("vehicle");
		if (!project.exists())
			project.create(null);
		project.open(null);
		return project;
	}

	static IFile file(String name, String contents) throws Exception {
		IFile file = project().getFile(name);
		ByteArrayInputStream source = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(source, true, false, null);
		else
			file.create(source, true, null);
		return file;
	}

	static ConfigurationEditor open(IFile file) throws Exception {
		ConfigurationEditor editor = (ConfigurationEditor) IDE.openEditor(page(), file);
		flush();
		return editor;
	}

	/** Opens a copy of the README's example file. */
	static NodeEditor openExample() throws Exception {
		return open(file("network.sim", Files.readString(Path.of("examples/network.sim")))).editor;
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static void flush() {
		while (Display.getCurrent().readAndDispatch())
			;
	}

	static void closeAll() {
		page().closeAllEditors(false);
		flush();
	}

	/** Sends a mouse or key event of the given type to the editor's canvas, at a node's corner. */
	static Event send(NodeEditor editor, int type, Node node) {
		Event event = new Event();
		if (node != null) {
			event.x = node.getX(0) + 1;
			event.y = node.getY(0) + 1;
		}
		event.button = 1;
		editor.getCanvases()[0].notifyListeners(type, event);
		return event;
	}

	/** Clicks a node (or empty canvas for null) and picks an entry of the context menu. */
	static void menu(NodeEditor editor, Node node, String label) {
		if (node != null)
			send(editor, SWT.MouseDown, node);
		else
			editor.click(0, 1, 1);
		Menu menu = editor.getCanvases()[0].getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
			if (item.getText().equals(label)) {
				item.notifyListeners(SWT.Selection, new Event());
				flush();
				return;
			}
		fail("no menu entry " + label);
	}
}
