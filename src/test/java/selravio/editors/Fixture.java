package selravio.editors;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.properties.PropertySheet;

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

	/** A copy of the README's example file in the project. */
	static IFile exampleFile() throws Exception {
		return file("network.sim", Files.readString(Path.of("examples/network.sim")));
	}

	static NodeEditor openExample() throws Exception {
		return open(exampleFile()).editor;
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

	/** Presses the mouse on a node, moves it by dx, dy and lets go. */
	static void drag(NodeEditor editor, Node node, int dx, int dy) {
		Event event = send(editor, SWT.DragDetect, node);
		event.x += dx;
		event.y += dy;
		editor.getCanvases()[0].notifyListeners(SWT.MouseMove, event);
		editor.getCanvases()[0].notifyListeners(SWT.MouseUp, event);
		flush();
	}

	/** Clicks a node (or empty canvas for null) and shows the context menu that a right-click opens. */
	static Menu showMenu(NodeEditor editor, Node node) {
		if (node != null)
			send(editor, SWT.MouseDown, node);
		else
			editor.click(0, 1, 1);
		Menu menu = editor.getCanvases()[0].getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		return menu;
	}

	static void menu(NodeEditor editor, Node node, String label) {
		for (MenuItem item : showMenu(editor, node).getItems())
			if (item.getText().equals(label)) {
				item.notifyListeners(SWT.Selection, new Event());
				flush();
				return;
			}
		fail("no menu entry " + label);
	}

	static List<String> menuLabels(NodeEditor editor, Node node) {
		List<String> labels = new ArrayList<String>();
		for (MenuItem item : showMenu(editor, node).getItems())
			labels.add(item.getText());
		return labels;
	}

	/** Clicks a node and returns the rows of the Properties view, a tree of name and value. */
	static Tree properties(NodeEditor editor, Node node) throws Exception {
		PropertySheet sheet = (PropertySheet) page().showView(IPageLayout.ID_PROP_SHEET, null, IWorkbenchPage.VIEW_VISIBLE);
		send(editor, SWT.MouseDown, node);
		flush();
		return (Tree) sheet.getCurrentPage().getControl();
	}

	/** Picks a row and presses Return, as a user does to edit it wherever the view is scrolled, and returns the cell editor's control. */
	static Control edit(Tree tree, String name) {
		for (TreeItem item : tree.getItems())
			if (item.getText(0).equals(name)) {
				Event event = new Event();
				event.item = item;
				tree.notifyListeners(SWT.DefaultSelection, event);
				for (Control control : tree.getChildren())
					if (control.getVisible())
						return control;
			}
		fail("no row " + name);
		return null;
	}

	/** Every widget of a type under a composite. */
	static <T> List<T> widgets(Composite parent, Class<T> type, List<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				widgets((Composite) child, type, found);
		}
		return found;
	}
}
