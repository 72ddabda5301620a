package selravio.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * The editor that the plug-in registers. Its one page is a NodeEditor, which also provides the
 * selection of this editor's site.
 */
public class ConfigurationEditor extends MultiPageEditorPart {
	NodeEditor editor;

	@Override
	protected void createPages() {
		editor = new NodeEditor(getContainer(), SWT.NONE);
		try {
			addPage(editor, getEditorInput());
		} catch (PartInitException e) {
			throw new IllegalStateException(e);
		}
		editor.initCanvas();
		// Not the nested site's provider: NodeEditor.getSelection() is null while nothing is
		// selected, which the page's own selection event does not take.
		getSite().setSelectionProvider(editor);
		setPartName(getEditorInput().getName());
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		editor.doSave(monitor);
	}

	@Override
	public void doSaveAs() {
		editor.doSaveAs();
		setInputWithNotify(editor.getEditorInput());
		setPartName(getEditorInput().getName());
	}

	@Override
	public boolean isSaveAsAllowed() {
		return editor.isSaveAsAllowed();
	}
}
