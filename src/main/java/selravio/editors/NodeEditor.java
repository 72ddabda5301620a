/*
 * A workbench editor that shows a tree rooted at one bus node, with a car, ECUs and their SWCs, on
 * a scrollable canvas, reads that tree from and writes it to an XML file, and starts command
 * scripts kept beside that file. init parses the file and rebuilds the tree through addNode.
 * createPartControl makes the canvas, and initCanvas then attaches the mouse, key, scroll, paint
 * and menu handlers that drive click, the drag methods, addNode and removeNode. Node positions are
 * world coordinates, shifted on screen by a per-canvas origin that refreshScroll and the scroll
 * bars keep. Selection and dirtiness live on the nodes: getSelection scans for the selected flag,
 * redraw turns node dirtiness into the editor's dirty state, and doSave writes the tree reached
 * from the bus and clears both.
 */
package selravio.editors;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as its own selection provider: the selection is a flag on each Node, getSelection scans for
 * it, and setSelection only notifies the registered listeners.
 */
class NodeEditor extends EditorPart implements ISelectionProvider {

	/**
	 * Gap in pixels that refreshScroll keeps between world coordinate 0 and the nearest node, and
	 * adds past the farthest node edge when sizing the scroll bars.
	 */
	public static final int EDITOR_SPAN = 20;
	/**
	 * Spacing used by the placement helpers: ECUs sit NODE_SPAN away from the bus, and each
	 * further SWC goes 3 * NODE_SPAN (120) right of the rightmost existing one.
	 */
	public static final int NODE_SPAN = 40;
	public static final int LINE_LENGTH = 40;
	public static final int CAN_WIDTH = 400;
	/**
	 * The bus is drawn NODE_SPAN (40) high, and init uses half of it (20) to offset the car's
	 * children.
	 */
	public static final int CAN_HEIGHT = NODE_SPAN;
	public static final int ECU_WIDTH = 100;
	public static final int ECU_HEIGHT = 66;
	public static final int SWC_WIDTH = 80;
	public static final int SWC_HEIGHT = 44;
	public static final int DEFAULT_HEIGHT = 70;
	/**
	 * The car node is created with this size and its image is drawn at it, so its hit area matches
	 * the picture.
	 */
	public static final int TORCS_IMAGE_WIDTH = 269;
	public static final int TORCS_IMAGE_HEIGHT = 122;

	/**
	 * Indexes into nodes, o_x, o_y and the drag arrays. Each Node is built with CANVAS_COUNT (2)
	 * positions, one per index: X_position/Y_position in the file belong to index 0 and
	 * X1_position/Y1_position to index 1.
	 */
	public static final int SYSTEM_NODES = 0;
	public static final int TRANSACTION_NODES = SYSTEM_NODES + 1;
	public static final int CANVAS_COUNT = TRANSACTION_NODES + 1;
	/**
	 * Fixed id given to a new car node; init later looks for the car by this id, so a car whose id
	 * in the file differs is not matched there.
	 */
	public static final String TORCS_ID = "car0";


	/**
	 * Editor-level dirty flag returned by isDirty. redraw raises it whenever a node reports itself
	 * dirty, and setDirty(false) clears it together with every node flag.
	 */
	private boolean bDirty = false;
	/**
	 * Scroll origin per canvas: a node at world x is painted at x - o_x, and mouse points are
	 * turned into world points by adding the origin.
	 */
	final int[] o_x = new int[CANVAS_COUNT], o_y = new int[CANVAS_COUNT];
	/**
	 * One node list per canvas index. New nodes are inserted at position 0, so firstElement() is
	 * the latest node and list order runs from newest to oldest.
	 */
	private final Vector<Vector<Node>> nodes;
	/**
	 * bDragging[i] is true only while drag_node[i] holds the node being moved on canvas i.
	 */
	private final boolean[] bDragging;
	private final Node[] drag_node;
	/**
	 * Holds CANVAS_COUNT - 1 (one) slot, so only the system canvas exists; loops over
	 * canvas.length reach it alone, and the transaction node list has no canvas of its own.
	 */
	private final Canvas[] canvas = new Canvas[CANVAS_COUNT-1];
	/**
	 * Counters that number new ids such as ecu1 and ecu2. They are only ever incremented, so an id
	 * freed by removeNode is not handed out again; the CAN counter is 1 after the constructor's
	 * bus.
	 */
	private int nECUcount = 0;
	private int nSWCcount = 0;
	private int nCANcount = 0;
	
	/**
	 * Context-menu actions. RemoveNode is shared by all node types, and its label is rewritten
	 * each time the menu opens.
	 */
	public Action AddCar;
	public Action AddECU;
	public Action AddSWC;
	public Action RemoveNode;
	public Action ECUCodeGeneration;


	/**
	 * Actions that run the start.cmd and stop.cmd scripts found beside the edited file; the menu
	 * shows them when nothing is selected.
	 */
	private final Action run, stopSimulators;
	/**
	 * Registered selection listeners; setSelection notifies them from a copy of this list.
	 */
	ArrayList<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

	/**
	 * Workspace file being edited, set by init and replaced by doSaveAs. Every script, header and
	 * save path is resolved from it or from its folder.
	 */
	IFile oFile;

	/**
	 * The descriptors are made once in the constructor, while drawNodes creates and disposes a
	 * fresh Image from them for each node on every paint.
	 */
	ImageDescriptor ecu_real_des;
	ImageDescriptor ecu_simul_des;
	ImageDescriptor can_des;
	ImageDescriptor swc_real_des;
	ImageDescriptor swc_simul_des;
	ImageDescriptor torcs_des;

	
	/**
	 * Builds only the model: the two node lists, the actions, the single bus node and the image
	 * descriptors. The canvas comes later from createPartControl, and initCanvas has to run after
	 * that because it reads canvas[SYSTEM_NODES].
	 */
	public NodeEditor(final Composite parent, final int style){


		final Vector<Node> system_nodes = new Vector<Node>();
		final Vector<Node> tr_nodes = new Vector<Node>();
		nodes = new Vector<Vector<Node>>();
		// Adding at the index constants keeps nodes.elementAt(SYSTEM_NODES) and
		// nodes.elementAt(TRANSACTION_NODES) pointing at the right lists.
		nodes.add(SYSTEM_NODES, system_nodes);
		nodes.add(TRANSACTION_NODES, tr_nodes);
		bDragging = new boolean[CANVAS_COUNT];
		drag_node = new Node[CANVAS_COUNT];

		// These add actions pass only the node type; the two-argument overload of addNode takes
		// the current selection as the parent.
		AddCar = new Action("Add Car") {
			public void run() {
				addNode(SYSTEM_NODES, Node.NODE_CAR);
			}
		};

		AddECU = new Action("Add ECU") {
			public void run() {
				addNode(SYSTEM_NODES, Node.NODE_ECU);
			}
		};
		
		AddSWC = new Action("Add SWC") {
			public void run() {
				addNode(SYSTEM_NODES, Node.NODE_SWC);
			}
		};

		
		// Reads start.cmd line by line and starts one cmd /c process per line, splitting tokens on
		// single spaces. A cd token sets the working directory to the line's second token for that
		// line and all later ones, and a token ending in exe gets start before it. For example,
		// the lines cd C:/sim and app.exe -x first run cmd /c cd C:/sim in C:/sim, then cmd /c
		// start app.exe -x, also in C:/sim.
		run = new Action() {
			public void run(){
				try { 
					File node_edit_file = oFile.getLocation().toFile();
					URI folder;
					folder = new URI(node_edit_file.getParentFile().toURI().toString());
					// The folder's own path, on any system, then the script's name.
					String filepath = new File(folder).getPath().concat(File.separator).concat("start.cmd");
					FileInputStream fis = new FileInputStream(filepath);   
					try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
						String line = "";
						// Working directory used until a cd line changes it.
						String dir = "c:/";
						List<String> cmd = new ArrayList<String>();
						while ((line = br.readLine()) != null) {
						    // A line of zero or one character ends the script, and no later line
						    // is run.
						    if(line.length() <=1) break;
						    String[] args = line.split(" ");
						    cmd.clear();
						    cmd.add("cmd");
						    cmd.add("/c");
						    for(String s : args) {
						    		if(s.equals("cd"))
						    			dir = args[1];
						    		else
						    			if(s.endsWith("exe"))
						    				cmd.add("start");
						    		cmd.add(s);
						    }
						    new ProcessBuilder(cmd).directory(new File(dir)).start();
						    // Each launch is followed by a 300 ms pause before the next line
						    // starts.
						    Thread.sleep(300);
						}
					}
				} catch (Exception e) {
					// Any failure, such as a missing script or a process that cannot start, is
					// only printed. The action stops at that point, and the lines before it have
					// already been launched.
					e.printStackTrace();
				}
			}
		};
		run.setText("Run Simulator");
		run.setToolTipText("Run Simulator");
		run.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_TASK_TSK));

		
		
		// Launches each line like run, but reads stop.cmd and has no cd handling, no start
		// insertion and no working directory, so each process runs in the Eclipse process's
		// current directory. Lines are started 100 ms apart.
		stopSimulators = new Action() {
			public void run(){
				try { 
					File node_edit_file = oFile.getLocation().toFile();
					URI folder;
					folder = new URI(node_edit_file.getParentFile().toURI().toString());
					String filepath = new File(folder).getPath().concat(File.separator).concat("stop.cmd");
					FileInputStream fis = new FileInputStream(filepath);
					try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
						String line = "";
						List<String> cmd = new ArrayList<String>();
						while ((line = br.readLine()) != null) {
						    if(line.length() <= 1) break;
						    String[] args = line.split(" ");
						    cmd.clear();
						    cmd.add("cmd");
						    cmd.add("/c");
						    for(String s : args) {
						    		cmd.add(s);
						    }
						    new ProcessBuilder(cmd).start();
						    Thread.sleep(100);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		stopSimulators.setText("Stop Simulator");
		stopSimulators.setToolTipText("Stop Simulator");
		stopSimulators.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_BKMRK_TSK));
		
		
		
		
		// The menu offers this action only for a selected ECU.
		ECUCodeGeneration = new Action("ECU Code Generation") {
			public void run() {
				ecuCodeGeneration();
			}
		};
		
		// Removes the first selected node. The menu offers this only for car, ECU and SWC nodes,
		// so the bus is never removed through it.
		RemoveNode = new Action("Remove node") {
			public void run() {
				Node node = (Node) getSelection().getFirstElement();
				if (node != null)
					removeNode(node);
			}
		};
		
		// Every editor starts with one bus, can1, sized 400 by 40 at (150, 250), as the root of
		// the node tree. init renames and repositions it from the file.
		Node newNode = new Node(CANVAS_COUNT, SYSTEM_NODES, 150, 250,
				CAN_WIDTH, CAN_HEIGHT, Node.NODE_CAN, "can1");
		newNode.setNodeEditor(this);
		nodes.elementAt(SYSTEM_NODES).add(0, newNode);
		nCANcount++;
		
		// Image files are looked up in the images folder of the plug-in bundle named here.
		final Bundle bundle = Platform.getBundle("hyundaiconfigurationeditor");
		final URL url_ecu_real = bundle.getEntry("/images/real_ECU.png");
		final URL url_ecu_simulator = bundle.getEntry("/images/simul_ECU.png");
		final URL url_can = bundle.getEntry("/images/CAN.png");
		final URL url_swc_real = bundle.getEntry("/images/real_task.png");
		final URL url_swc_simul = bundle.getEntry("/images/simul_task.png");
		final URL url_car = bundle.getEntry("/images/car.png");

		ecu_real_des = ImageDescriptor.createFromURL(url_ecu_real);
		ecu_simul_des = ImageDescriptor.createFromURL(url_ecu_simulator);
		can_des = ImageDescriptor.createFromURL(url_can);
		swc_real_des = ImageDescriptor.createFromURL(url_swc_real);
		swc_simul_des = ImageDescriptor.createFromURL(url_swc_simul);
		torcs_des = ImageDescriptor.createFromURL(url_car);
	} 
	
	
	/**
	 * Finds the id of the selected node, or None when no node is selected, and runs each line of
	 * ecu_code.cmd beside the edited file as cmd /c with that id appended as the last argument. As
	 * in run, a token ending in exe gets start before it, and launches are 100 ms apart. For
	 * example, the line gen.exe -o out with ecu2 selected runs cmd /c start gen.exe -o out ecu2.
	 */
	public void ecuCodeGeneration() {
		try {
			File node_edit_file = oFile.getLocation().toFile();
			URI folder = new URI(node_edit_file.getParentFile().toURI().toString());
			// The folder's own path, as in run.
			String filepath = new File(folder).getPath().concat(File.separator);
			String selectedNode = "None";
			for(int i = 0; i < nodes.size(); i++) {
				Vector<Node> nodevector = nodes.elementAt(i);
				for(Iterator<Node> it = nodevector.iterator(); it.hasNext(); ) {
					Node node = it.next();
					if(node.getSelection()) {
						selectedNode = node.getId();
						// This break leaves only the inner loop, so a selected node in a later
						// list would replace the id; click selects at most one node across all
						// lists.
						break;
					}
				}
			}
			
			filepath = filepath.concat("ecu_code.cmd");
			FileInputStream fis = new FileInputStream(filepath);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
				String line = "";
				List<String> cmd = new ArrayList<String>();
				while ((line = br.readLine()) != null) {
					if(line.length() <=1) break;
					String[] args = line.split(" ");
					cmd.clear();
					cmd.add("cmd");
					cmd.add("/c");
					for(String s : args) {
						if(s.endsWith("exe"))
							cmd.add("start");
						cmd.add(s);
					}
					cmd.add(selectedNode);
					new ProcessBuilder(cmd).start();
					Thread.sleep(100);
				}
			}
		} catch(URISyntaxException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches every input, paint and menu handler to the system canvas. It must run after
	 * createPartControl has made that canvas, and only once, because each call adds another set of
	 * listeners.
	 */
	public void initCanvas()
	{
		canvas[SYSTEM_NODES].setBackground(canvas[SYSTEM_NODES].getDisplay()
				.getSystemColor(SWT.COLOR_WHITE));
		final ScrollBar hBar = canvas[SYSTEM_NODES].getHorizontalBar();
		final ScrollBar vBar = canvas[SYSTEM_NODES].getVerticalBar();
		// Arrow clicks scroll 4 pixels vertically and 8 horizontally.
		vBar.setIncrement(4);
		hBar.setIncrement(8);

		// Both bars pass their pair of positions to moveTo, which makes them the scroll origin and
		// repaints.
		vBar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				moveTo(SYSTEM_NODES, hBar.getSelection(), vBar.getSelection());
			}
		});

		hBar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				moveTo(SYSTEM_NODES, hBar.getSelection(), vBar.getSelection());
			}
		});

		// The canvas is created with NO_REDRAW_RESIZE, so a resize repaints only through this
		// handler, after the scroll ranges are recomputed for the new client area.
		canvas[SYSTEM_NODES].addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				refreshScroll();
				redraw();
			}
		});

		canvas[SYSTEM_NODES].addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {

				// Delete removes the selected node unless it is the bus, which stays as the root
				// of the tree.
				if (e.keyCode == SWT.DEL) {
					final IStructuredSelection selection = getSelection();
					if (selection == null)
						return;
					Node remove_node = (Node) selection.getFirstElement();
					if (remove_node == null)
						return;
					if (remove_node.getType() == Node.NODE_CAN)
						return;
					removeNode(remove_node);

				}

			}
		});

		// A drag starts when SWT detects one, at the point the event reports.
		canvas[SYSTEM_NODES].addDragDetectListener(new DragDetectListener() {
			public void dragDetected(DragDetectEvent e) {
				startNodeDrag(SYSTEM_NODES, e.x, e.y);
			}
		});

		canvas[SYSTEM_NODES].addMouseTrackListener(new MouseTrackListener() {
			public void mouseHover(MouseEvent e) {
			}

			// Leaving or re-entering the canvas while dragging ends the drag, so the node does not
			// stay attached to the pointer after a release outside the canvas.
			public void mouseExit(MouseEvent e) {
				if (isDragging(SYSTEM_NODES))
					endNodeDrag(SYSTEM_NODES);
			}

			public void mouseEnter(MouseEvent e) {
				if (isDragging(SYSTEM_NODES))
					endNodeDrag(SYSTEM_NODES);
			}
		});

		canvas[SYSTEM_NODES].addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				if (isDragging(SYSTEM_NODES))
					nodeDrag(SYSTEM_NODES, e.x, e.y);
			}
		});

		// Painting goes through drawNodes, which builds the whole picture off screen and copies it
		// to this GC.
		canvas[SYSTEM_NODES].addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setBackground(canvas[SYSTEM_NODES].getDisplay()
						.getSystemColor(SWT.COLOR_CYAN));
				drawNodes(canvas[SYSTEM_NODES].getDisplay(), e.gc);
			}
		});

		// The menu is rebuilt from the selection's type each time it opens. With nothing selected
		// it offers run and stop; on the bus, add car and add ECU; on a car, remove; on an ECU,
		// add SWC, remove and code generation; on an SWC, remove.
		final MenuManager menuMgr = new MenuManager ();
		Menu menu = menuMgr.createContextMenu(canvas[SYSTEM_NODES]);
		canvas[SYSTEM_NODES].setMenu(menu);
		menuMgr.addMenuListener(new IMenuListener () {
			public void menuAboutToShow(IMenuManager m) {
				if(getSelection() == null)
				{
					menuMgr.removeAll();
					menuMgr.add(run);
					menuMgr.add(stopSimulators);
					return;
				}
				menuMgr.removeAll();
				Node selection_node = (Node)getSelection().getFirstElement();
				if(selection_node.getType() == Node.NODE_CAN){
					menuMgr.add(AddCar);
					menuMgr.add(AddECU);
				}
				else if(selection_node.getType() == Node.NODE_CAR){
					RemoveNode.setText("Remove Car");
					menuMgr.add(RemoveNode);
				}
				else if(selection_node.getType() == Node.NODE_ECU){
					menuMgr.add(AddSWC);
					RemoveNode.setText("Remove ECU");
					menuMgr.add(RemoveNode);
					menuMgr.add(ECUCodeGeneration);
				}
				else if(selection_node.getType() == Node.NODE_SWC){
					RemoveNode.setText("Remove SWC");
					menuMgr.add(RemoveNode);
				}
			}
    	    });

		canvas[SYSTEM_NODES].addMouseListener(new MouseListener() {
			// Releasing the button ends any drag in progress.
			public void mouseUp(MouseEvent e) {
				if (isDragging(SYSTEM_NODES))
					endNodeDrag(SYSTEM_NODES);
			}

			public void mouseDown(MouseEvent e) {
				click(SYSTEM_NODES, e.x, e.y);
			}

			// Double-clicking an SWC opens its header, named after the SWC id plus .h, in the C
			// editor, and first creates the header empty when it is missing. Other node types are
			// ignored.
			public void mouseDoubleClick(MouseEvent e) {
				final IStructuredSelection selection = getSelection();
				
				if(selection == null)
					return;

				Node selected_node = (Node) selection.getFirstElement();
				if(selected_node.getType() != Node.NODE_SWC)
					return;

				IProject project = getEditorInput().getAdapter(IFile.class).getProject();
				if (!project.exists())
					return;
				IFile header;
				File node_edit_file = oFile.getLocation().toFile();
				File header_file = null;
				try {
					URI header_uri = new URI(node_edit_file.getParentFile()
							.toURI().toString().concat(selected_node.getId()
									.concat(".h")));
					header_file = new File(header_uri);
					// Only the file name is kept, so the header is looked up at the top level of
					// the project. That is the edited file's folder only when the edited file lies
					// there too.
					header = project.getFile(header_file.getName());
					// Refreshing first lets exists() see headers written to disk outside the
					// workspace, so an existing file is not created a second time, which
					// IFile.create would reject.
					project.refreshLocal(IResource.DEPTH_ONE, null);
					if (!header.exists())
					{
						{
							String contents = "";
							InputStream source = new ByteArrayInputStream(contents
									.getBytes());
							header.create(source, false, null);
						}
					}


					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					// The editor id belongs to the CDT C editor. A failure to open arrives as a
					// PartInitException, which is a CoreException and is caught below.
					page.openEditor(new FileEditorInput(header),
							"org.eclipse.cdt.ui.editor.CEditor");

				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				} catch (CoreException e2)
				{
					e2.printStackTrace();
				}

			}
		});
	}

	/**
	 * Folds node dirtiness into the editor. Each node still marked dirty sets bDirty and fires
	 * PROP_DIRTY, one event per such node, and the node flags stay set until setDirty(false). This
	 * is how a drag, which marks only the node, makes the editor dirty.
	 */
	public void redraw() {
		for (Iterator<Vector<Node>> nit = nodes.iterator(); nit.hasNext();) {
			Iterator<Node> it = nit.next().iterator();
			while (it.hasNext()) {
				Node node = it.next();
				if (node.isDirty())
				{
					bDirty = true;
					firePropertyChange(ISaveablePart.PROP_DIRTY);
				}
			}
		}
		// Each canvas is then asked to repaint, which reaches drawNodes through the paint
		// listener.
		for (int i = 0; i < canvas.length; i++)
			canvas[i].redraw();
	}

	/**
	 * Clearing also resets every node flag; without that, the next redraw would find those flags
	 * and mark the editor dirty again. Setting true only raises the editor flag and fires no
	 * event.
	 */
	public void setDirty(boolean dirty)
	{
		bDirty = dirty;
		if(!dirty)
		{
			for (Iterator<Vector<Node>> nit = nodes.iterator(); nit.hasNext();) {
				Iterator<Node> it = nit.next().iterator();
				while (it.hasNext()) {
					Node node = it.next();
					node.setDirty(false);
				}
			}
		}
	}
	
	/**
	 * Both presence checks look only in the system list, where addNode always puts new nodes.
	 */
	public boolean hasCANNode()
	{
		for (Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it.hasNext();)
		{
			Node node = it.next();
			if (node.getType() == Node.NODE_CAN)
				return true;
		}
		return false;
	}

	public boolean hasCARNode()
	{
		for (Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it.hasNext();)
		{
			Node node = it.next();
			if (node.getType() == Node.NODE_CAR)
				return true;
		}
		return false;

	}
	
	/**
	 * Counts SWC nodes of every ECU in the system list.
	 */
	public int getSWCCount()
	{
		Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator();
		int count = 0;
		while(it.hasNext())
		{
			Node node = it.next();
			if(node.getType() == Node.NODE_SWC)
				count++;
		}
		
		return count;
	}

	
	/**
	 * Returns the first bus in list order, or null. The constructor's bus is the only one, because
	 * addNode never creates a CAN node.
	 */
	public Node getCANNode()
	{
		for (Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it.hasNext();)
		{
			Node node = it.next();
			if (node.getType() == Node.NODE_CAN)
				return node;
		}
		return null;
	}
	
	public Node getCARNode()
	{
		for (Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it.hasNext();)
		{
			Node node = it.next();
			if (node.getType() == Node.NODE_CAR)
				return node;
		}
		return null;
	}

	/**
	 * Returns the editor's own array rather than a copy, so callers also see a canvas created
	 * later.
	 */
	public Canvas[] getCanvases() {
		return canvas;
	}

	/**
	 * Called with the scroll bars' positions. It only records the origin and repaints, and leaves
	 * node coordinates alone.
	 */
	public void moveTo(int canvas_index, int x, int y) {
		o_x[canvas_index] = x;
		o_y[canvas_index] = y;
		redraw();
	}

	/**
	 * Searches both lists and returns the first node with an equal id, or null. Ids are not
	 * checked for uniqueness, so with duplicates the newest match in the system list wins.
	 */
	public Node findNode(String id) {
		for (Iterator<Vector<Node>> it = nodes.iterator(); it.hasNext();) {
			Vector<Node> vector = it.next();
			for (Iterator<Node> nit = vector.iterator(); nit.hasNext();) {
				Node node = nit.next();
				if (node.getId().equals(id))
					return node;
			}
		}
		return null;
	}


	/**
	 * Chooses where a new ECU goes around its parent and packs the point as y * 10000 + x. The
	 * side with fewer children gets it, with ties going to TOP, so ECUs alternate starting above.
	 * For a bus at (150, 250) sized 400 by 40 with no children, x = 150 + 200 - 50 = 300 and y =
	 * 250 - 40 - 66 = 144, giving 1440300; the next ECU goes BOTTOM at y = 250 + 40 + 40 = 330.
	 */
	private int findECULocationToAdd(Node node)
	{
		int add_x = 0;
		int add_y = 0;
		int top_max_x = 0;
		int top_count = 0;
		int bottom_count = 0;
		int bottom_max_x = 0;
		int add_location = 0; // Node.TOP or Node.BOTTOM
		
		Iterator<Node> it = node.getChildren();
		while (it.hasNext()) {
			Node childnode = it.next();  
			// Children with location TOP count as above the parent, and any other value counts as
			// below.
			if(childnode.location == Node.TOP){
				if(childnode.getX(SYSTEM_NODES) >= top_max_x){
					top_max_x = childnode.getX(SYSTEM_NODES);
				}
				top_count++;
			}
			else{
				if(childnode.getX(SYSTEM_NODES) >= bottom_max_x){
					bottom_max_x = childnode.getX(SYSTEM_NODES);
				}
				bottom_count++;
			}
		}
		
		//top or bottom
		if(top_count <= bottom_count){
			add_location = Node.TOP;
		}
		else{
			add_location = Node.BOTTOM;
		}
		
		switch(add_location){
		case Node.TOP:
			add_x = node.getX(SYSTEM_NODES) + node.getWidth()/2 - ECU_WIDTH/2;
			add_y = node.getY(SYSTEM_NODES) - NODE_SPAN - ECU_HEIGHT;
			break;
		case Node.BOTTOM:
			add_x = node.getX(SYSTEM_NODES) + node.getWidth()/2 - ECU_WIDTH/2;
			add_y = node.getY(SYSTEM_NODES) + node.getHeight() + NODE_SPAN;
			break;
		default:
			add_x = node.getX(SYSTEM_NODES) + ECU_WIDTH/2;
			add_y = node.getY(SYSTEM_NODES) + 100;
			break;
		}
	
		// The two decoding helpers recover the pair exactly when x lies between 0 and 9999 and y
		// is zero or more.
		return add_y*10000 + add_x;
	}
	
	/**
	 * Places the next SWC right of the ECU's existing children, on the ECU's side away from the
	 * bus. max_x starts at ecu.x + 50 - 40 - 240, which is ecu.x - 230, rises to the rightmost
	 * child x, and the result lies 120 further right. For an ECU at (300, 144) with location TOP
	 * and no children, x = 70 + 120 = 190 and y = 144 - 44 - 40 = 60, giving 600190; the next SWC
	 * gets x = 310.
	 */
	private int findSWCLocationToAdd(Node node)
	{
		int x = 0;
		int y = 0;
		int max_x = node.getX(SYSTEM_NODES) + ECU_WIDTH/2 - NODE_SPAN - SWC_WIDTH*3;
		int min_x = node.getX(SYSTEM_NODES) + node.getWidth() - SWC_WIDTH/2 + 3 * NODE_SPAN;
		
		Iterator<Node> it = node.getChildren();
		while(it.hasNext())
		{
			Node childnode = it.next();
			if(childnode.getX(SYSTEM_NODES) >= max_x)
				max_x = childnode.getX(SYSTEM_NODES);
			
			if(childnode.getX(SYSTEM_NODES) <= min_x)
				min_x = childnode.getX(SYSTEM_NODES);
		}
		
		x = max_x + 3 * NODE_SPAN;
		
		// SWCs are placed on the side of the ECU away from the bus. If location is neither TOP nor
		// BOTTOM, y stays 0.
		if(node.location == Node.TOP){
			y = node.getY(SYSTEM_NODES) - SWC_HEIGHT - NODE_SPAN;
		}
		if(node.location == Node.BOTTOM)
			y = node.getY(SYSTEM_NODES) + node.getHeight() + NODE_SPAN;

		return y*10000 + x;
	}


	/**
	 * Decode the value packed by the placement helpers: the remainder is x and the quotient is y,
	 * so 1440300 gives x 300 and y 144.
	 */
	private int getXFromLocationResult(int result)
	{
		return result%10000;
	}

	private int getYFromLocationResult(int result)
	{
		return result/10000;
	}

	/**
	 * Adds a child of the selected node; the menu offers the add actions only while a node is
	 * selected. Passing true shows the new node at once and marks the editor dirty.
	 */
	public void addNode(int canvas_index, int nodetype) {
		Node selection = (Node)getSelection().getFirstElement();
		if(selection == null)
			return;
		addNode(canvas_index,selection, nodetype, true);
	}
	
	/**
	 * Used while loading. The parent is looked up by id in the system list, nothing happens when
	 * no node has that id, and there is no repaint or dirty marking.
	 */
	public void addNode(int canvas_index, String parent_name, int nodetype) {
		
		Node parent = null; 
		for (Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it
		.hasNext();) 
		{
			Node node = it.next();
			if (node.getId().equals(parent_name)) {
				parent = node;
				break;
			}
		}
		if(parent == null)
			return;
		addNode(canvas_index,parent, nodetype, false);
	}
	
	/**
	 * Creates the node for the given type, links it under parent and inserts it at index 0 of the
	 * system list. Right after the call, nodes.elementAt(SYSTEM_NODES).firstElement() is therefore
	 * the new node, and init relies on that to fill in the node it has just requested.
	 */
	public void addNode(int canvas_index, Node parent, int nodetype, boolean redraw) {
		Node newnode = null;
		String nodeid = null;
		switch (nodetype) {
		// A CAN request only advances the counter and returns before anything is added, so the
		// constructor's bus stays the only one.
		case Node.NODE_CAN: nodeid = String.format("can%d", ++nCANcount);
		return;
		
		// The car gets the fixed id, position (200, 380) and the size of the car image.
		case Node.NODE_CAR: nodeid = TORCS_ID;
		newnode = new Node(CANVAS_COUNT, canvas_index, 200, 380,
				TORCS_IMAGE_WIDTH, TORCS_IMAGE_HEIGHT, nodetype, nodeid);
		break;
		
		case Node.NODE_ECU: 
			{
				nodeid = String.format("ecu%d", ++nECUcount);
				int add_location = findECULocationToAdd(parent);
				int add_x = getXFromLocationResult(add_location);
				int add_y = getYFromLocationResult(add_location);
				newnode = new Node(CANVAS_COUNT, canvas_index, add_x, add_y,
						ECU_WIDTH, ECU_HEIGHT, nodetype, nodeid);
				
				// The side is read back from the chosen y, because the packed result does not
				// record which branch was taken.
				if(add_y < parent.getY(SYSTEM_NODES))
					newnode.location = Node.TOP;
				else
					newnode.location = Node.BOTTOM;
			}
			break;
			
		case Node.NODE_SWC: 
			{
			nodeid = String.format("swc%d", ++nSWCcount);
			int add_location = findSWCLocationToAdd(parent);
			int add_x = getXFromLocationResult(add_location);
			int add_y = getYFromLocationResult(add_location);
			newnode = new Node(CANVAS_COUNT, SYSTEM_NODES, add_x, add_y,
					SWC_WIDTH, SWC_HEIGHT, nodetype, nodeid);
			// SWCs of a non-virtual ECU get their combo disabled
			String v = String.valueOf(parent.getValue("Virtual"));
			if(v.equals("0"))
				newnode.setComboEnable(false);
			break;
			}
		default:
			// Any other type becomes a node named newnode, placed 50 right of and 100 below its
			// parent.
			nodeid = "newnode";
			newnode = new Node(CANVAS_COUNT, SYSTEM_NODES, parent.getX(SYSTEM_NODES)
					+ 50, parent.getY(SYSTEM_NODES) + 100, ECU_WIDTH, 50,
					nodetype, nodeid);
			break;
		}
		// Linking and insertion happen after the switch, for every type that created a node.
		newnode.setNodeEditor(this);
		parent.addChild(newnode, true);
		nodes.elementAt(SYSTEM_NODES).add(0, newnode);
		
		// Without redraw, as on the loading path, nothing is repainted and the editor is not
		// marked dirty, so opening a file leaves it clean.
		if(redraw) {
			refreshScroll();
			redraw();
			bDirty = true;
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		}
	}

	
	/**
	 * Deletes the header named after the node id in the edited file's folder, directly on disk
	 * through java.io, so the workspace sees the change only on its next refresh. A malformed URI
	 * is ignored, and a failed delete is not reported.
	 */
	private void deleteHeaderFile(Node node) {

		if (node == null)
			return;

		File node_edit_file = oFile.getLocation().toFile();
		File header_file = null;

		try {
			URI header_uri = new URI(node_edit_file.getParentFile().toURI().toString()
					.concat(node.getId().concat(".h")));
			header_file = new File(header_uri);

			if (header_file.exists())
				header_file.delete();

		} catch (URISyntaxException e) {
		}
	}
	
	/**
	 * Detaches the node from all its parents and then drops it from whichever node list holds it.
	 * Removing an ECU also takes its SWC children out of the system list and deletes their
	 * headers; removing an SWC deletes its own header. The editor is then repainted and marked
	 * dirty.
	 */
	public void removeNode(Node node) {
		
		if (node == null)
			return;

		for (Iterator<Node> it = node.getParent().iterator(); it.hasNext();) 
		{
			Node parent = it.next();
			parent.removeChild(node, false);
		}

		// Once every parent has let go of the node, the node's own parent list is emptied as well.
		node.getParent().removeAllElements();

		for (Iterator<Vector<Node>> it = nodes.iterator(); it.hasNext();) 
		{
			Vector<Node> innerNodes = it.next();
			if (innerNodes.contains(node)) 
			{
				innerNodes.remove(node);
				break;
			}
		}
		
		//ECU node -> remove children
		if(node.getType() == Node.NODE_ECU) 
		{
			// The children are read from the ECU, whose child list stays as it is; only the system
			// list and the header files change.
			Iterator<Node> it = node.getChildren();
			while (it.hasNext()) {
				Node childnode = it.next();
				deleteHeaderFile(childnode);
				nodes.elementAt(SYSTEM_NODES).remove(childnode);
			}
		}
		else if(node.getType() == Node.NODE_SWC)
		{
			deleteHeaderFile(node);
		}
		
		
		
		redraw();
		bDirty = true;
		firePropertyChange(ISaveablePart.PROP_DIRTY);

	}

	/**
	 * Selects at most one node. Every flag in every list is cleared first; then the point, shifted
	 * by the canvas origin into world coordinates, is tested against that canvas's nodes in list
	 * order. The first hit wins, and since drawNodes paints from the end of the list, that is the
	 * node painted on top. Listeners receive the node or an empty selection, and the canvas is
	 * repainted.
	 */
	public void click(int canvas_index, int tx, int ty) {

		boolean select_only_one_node = false;


		for (int i = 0; i < nodes.size(); i++) {
			Vector<Node> nodevector = nodes.elementAt(i);
			for (Iterator<Node> it = nodevector.iterator(); it.hasNext();) {
				Node node = it.next();
				node.setSelection(false);
			}
		}

		for (int i = 0; i < nodes.size(); i++) {
			Vector<Node> nodevector = nodes.elementAt(i);
			// Only the clicked canvas's list is tested, and the transaction list never is.
			if(i != canvas_index || canvas_index == TRANSACTION_NODES)
				continue;
			for (Iterator<Node> it = nodevector.iterator(); it.hasNext();) {
				Node node = it.next();
				
				if (select_only_one_node == false
						&& node.isContains(canvas_index, tx + o_x[canvas_index], ty
								+ o_y[canvas_index])) {
					select_only_one_node = true;
					node.setSelection(true);
					setSelection(new StructuredSelection(node));
				} else
					node.setSelection(false);
			}
		}
		if (select_only_one_node == false)
			setSelection(StructuredSelection.EMPTY);

		redraw();
	}

	/**
	 * Recomputes each canvas's scroll range from the bounding box of its nodes, shifting nodes and
	 * origin together so that nothing moves on screen. The sentinels start just inside half the
	 * int range, so the first node replaces them.
	 */
	public void refreshScroll() {
		for (int i = 0; i < canvas.length; i++) {
			final ScrollBar hBar = canvas[i].getHorizontalBar();
			final ScrollBar vBar = canvas[i].getVerticalBar();
			
			int min_x = Integer.MAX_VALUE / 2 - 50;
			int min_y = Integer.MAX_VALUE / 2 - 50;
			int max_x = Integer.MIN_VALUE / 2 + 50;
			int max_y = Integer.MIN_VALUE / 2 + 50;

			for (Iterator<Node> it = nodes.elementAt(i).iterator(); it.hasNext();) 
			{
				Node node = it.next();
				if (node.getX(i) < min_x) {
					min_x = node.getX(i);
				}
				if (node.getY(i) < min_y) {
					min_y = node.getY(i);
				}
				if (node.getX(i) + node.getWidth() > max_x) {
					max_x = node.getX(i) +  node.getWidth();
				}
				if (node.getY(i) + node.getHeight() > max_y) {
					max_y = node.getY(i) + node.getHeight();
				}
			}
			
			// shift the nodes so that none lies within the editor margin
			if(min_x < EDITOR_SPAN || min_y < EDITOR_SPAN)
			{
				// Each node moves by EDITOR_SPAN - min, and the origin grows by the same amount.
				// With min_x = 5, every node moves 15 right and o_x grows by 15, so the screen
				// positions stay the same.
				for (Iterator<Node> it = nodes.elementAt(i).iterator(); it.hasNext();) 
				{
					Node node = it.next();
					if (min_x < EDITOR_SPAN)
						node.setX(i, node.getX(i) - min_x + EDITOR_SPAN);
					if (min_y < EDITOR_SPAN)
						node.setY(i, node.getY(i) - min_y + EDITOR_SPAN);
				}
				if (min_x < EDITOR_SPAN) {
					hBar.setMaximum(hBar.getMaximum() + EDITOR_SPAN - min_x);
					o_x[i] += EDITOR_SPAN - min_x;
				}
				if (min_y < EDITOR_SPAN) {
					vBar.setMaximum(vBar.getMaximum() + EDITOR_SPAN - min_y);
					o_y[i] += EDITOR_SPAN - min_y;
				}
			}
			
			// When the whole diagram lies more than the margin past the origin, the nodes are
			// pulled back by the origin and the origin is reset to 0. With o_x = 100 and min_x =
			// 150, the nodes move 100 left, and a node painted at 50 still paints at 50.
			if(min_x > o_x[i] + EDITOR_SPAN || min_y > o_y[i] + EDITOR_SPAN)
			{
				for (Iterator<Node> it = nodes.elementAt(i).iterator(); it.hasNext();) 
				{
					Node node = it.next();
					if (min_x > o_x[i] + EDITOR_SPAN)
						node.setX(i, node.getX(i) - o_x[i]);
					if (min_y > o_y[i] + EDITOR_SPAN)
						node.setY(i, node.getY(i) - o_y[i]);
				}
				if (min_x > o_x[i] + EDITOR_SPAN) {
					hBar.setMaximum(hBar.getMaximum() - o_x[i]);
					o_x[i] = 0;
				}
				if (min_y > o_y[i] + EDITOR_SPAN) {
					vBar.setMaximum(vBar.getMaximum() + -o_y[i]);
					o_y[i] = 0;
				}
			}


			// The range runs to the far node edge plus the margin, widened by -min when
			// coordinates are still negative. The thumb is the client size, or the part of the
			// range past the origin when that is smaller. With max_x = 700, o_x = 0 and a client
			// 500 wide, the maximum is 720 and the thumb 500.
			hBar.setMaximum(min_x < 0 ? max_x + EDITOR_SPAN - min_x : max_x + EDITOR_SPAN);
			vBar.setMaximum(min_y < 0 ? max_y + EDITOR_SPAN - min_y : max_y + EDITOR_SPAN);
			final Rectangle client = canvas[i].getClientArea();
			final int x_thumb = hBar.getMaximum() - o_x[i] > client.width ? client.width
					: hBar.getMaximum() - o_x[i];
			final int y_thumb = vBar.getMaximum() - o_y[i] > client.height ? client.height
					: vBar.getMaximum() - o_y[i];
			hBar.setThumb(x_thumb);
			vBar.setThumb(y_thumb);
			// The bar positions are set last, from the origin as adjusted above.
			hBar.setSelection(o_x[i]);
			vBar.setSelection(o_y[i]);
		}
	}
	
	/**
	 * Paints the system list into an image the size of the canvas and copies it to the paint GC in
	 * one step, which covers the whole canvas created with NO_BACKGROUND. Nodes are drawn from the
	 * end of the list to the start, so the newest node, at index 0, ends on top; this matches the
	 * hit order in click and startNodeDrag.
	 */
	public void drawNodes(Device device, GC target_gc) {

		Image image = new Image(device, canvas[SYSTEM_NODES].getBounds());
		GC gc = new GC(image);

		for(int j = nodes.elementAt(SYSTEM_NODES).size() - 1; j >= 0; j--) {

			Node node = nodes.elementAt(SYSTEM_NODES).get(j);

			String strid = node.getId();
			switch (node.getType()) {
			case Node.NODE_SWC:
				{		

					// The SWC's image follows its ECU parent, and the loop stops at the first ECU
					// among the parents.
					Vector<Node> parents = node.getParent();
					Node parent = null;
					for(int i = 0;i < parents.size(); i++){
						parent = parents.get(i);
						if(parent.getType() == Node.NODE_ECU)
							break;
					}
					Image node_image;
					// Virtual and Visible are compared with both the Integer 1 and the String "1",
					// so either stored form counts. Only an SWC whose ECU and itself are both set
					// to 1 gets the simulated image.
					if (parent.getValue("Virtual").equals(1) || parent.getValue("Virtual").equals("1")) {
						if (node.getValue("Visible").equals(1) || node.getValue("Visible").equals("1"))
							node_image = swc_simul_des.createImage();
						else
							node_image = swc_real_des.createImage();
					} else {
						node_image = swc_real_des.createImage();
					}
					// The SWC picture is drawn at half its natural size, 30 pixels right of the
					// node's x. The type and id are written at the node's corner.
					gc.drawImage(node_image, 0, 0,
							node_image.getBounds().width,
							node_image.getBounds().height, node.getX(SYSTEM_NODES) - o_x[SYSTEM_NODES] + 30,
							node.getY(SYSTEM_NODES) - o_y[SYSTEM_NODES], node_image.getBounds().width/2,
							node_image.getBounds().height/2);
					node_image.dispose();
					gc.drawText(node.getTypeString(), -o_x[SYSTEM_NODES]
							+ node.getX(SYSTEM_NODES), -o_y[SYSTEM_NODES] + node.getY(SYSTEM_NODES),
							true);
					gc.drawText(strid, -o_x[SYSTEM_NODES] + node.getX(SYSTEM_NODES), -o_y[SYSTEM_NODES]
							+ node.getY(SYSTEM_NODES) + gc.getFontMetrics().getHeight(), true);	
				} 
				break;
			case Node.NODE_CAN:
				{
					// The bus image is stretched to CAN_WIDTH by CAN_HEIGHT and then outlined with
					// the node's own width and height.
					Image node_image = can_des.createImage();
					gc.drawImage(node_image, 0, 0,
							node_image.getBounds().width,
							node_image.getBounds().height, node.getX(SYSTEM_NODES) - o_x[SYSTEM_NODES],
							node.getY(SYSTEM_NODES) - o_y[SYSTEM_NODES], CAN_WIDTH, CAN_HEIGHT);
					node_image.dispose();
					gc.setForeground(canvas[SYSTEM_NODES].getDisplay().getSystemColor(SWT.COLOR_BLACK));
					gc.drawRectangle(-o_x[SYSTEM_NODES] + node.getX(SYSTEM_NODES), -o_y[SYSTEM_NODES]
							+ node.getY(SYSTEM_NODES), node.getWidth(), node.getHeight());
					gc.drawText(node.getTypeString(), -o_x[SYSTEM_NODES] + node.getX(SYSTEM_NODES) + 2,
							-o_y[SYSTEM_NODES] + node.getY(SYSTEM_NODES) + 2, true);
				} 
				break;

			case Node.NODE_ECU:
				{
					final Image node_image;
					// A virtual ECU uses the simulator image, and any other ECU uses the real one.
					if (node.getValue("Virtual").equals(1) || node.getValue("Virtual").equals("1"))
						node_image = ecu_simul_des.createImage();
					else
						node_image = ecu_real_des.createImage();
					gc.drawImage(node_image, 0, 0,
							node_image.getBounds().width,
							node_image.getBounds().height, node.getX(SYSTEM_NODES) - o_x[SYSTEM_NODES],
							node.getY(SYSTEM_NODES) - o_y[SYSTEM_NODES], ECU_WIDTH, ECU_HEIGHT);
					node_image.dispose();
					gc.drawText(node.getTypeString(), -o_x[SYSTEM_NODES] + node.getX(SYSTEM_NODES) + 2,
							-o_y[SYSTEM_NODES] + node.getY(SYSTEM_NODES) + 2, true);

					gc.drawText(strid, -o_x[SYSTEM_NODES] + node.getX(SYSTEM_NODES)
							+ gc.getFontMetrics().getHeight(), -o_y[SYSTEM_NODES] + node.getY(SYSTEM_NODES)
							+ gc.getFontMetrics().getHeight(), true);
				}
				break;

			case Node.NODE_CAR:
				{

					final Image torcs = torcs_des.createImage();
					gc.drawImage(torcs, 0, 0,
							torcs.getBounds().width,
							torcs.getBounds().height, node.getX(SYSTEM_NODES) - o_x[SYSTEM_NODES],
							node.getY(SYSTEM_NODES) - o_y[SYSTEM_NODES], TORCS_IMAGE_WIDTH, TORCS_IMAGE_HEIGHT);
					torcs.dispose();
				}
				break;
			} 
			// Connector lines from the bus are drawn inside the loop after each node, so each pass
			// paints the whole tree over the nodes drawn so far.
			drawLines(SYSTEM_NODES, getCANNode(), gc);
		}

		// The buffer is copied out before the image and its GC are released.
		target_gc.drawImage(image, 0, 0);
		image.dispose();
		gc.dispose();

	}

	/**
	 * Walks the tree depth first from parent, drawing one black line to each child and then
	 * recursing into that child. From the bus, the line drops straight down or up at the child's
	 * centre x; elsewhere it joins the two centres. A child above its parent is joined from the
	 * parent's top to the child's bottom, and any other child from the parent's bottom to the
	 * child's top. For the bus at y 250 and an ECU at (300, 144) sized 100 by 66, the line runs
	 * from (350, 250) to (350, 210).
	 */
	public void drawLines(int canvas_index, Node parent, GC target) {
		Iterator<Node> it = parent.getChildren();

		while (it.hasNext()) {

			Node node = it.next();

			int end_y = 0;
			int end_x = 0;
			int start_y = 0;
			int start_x = 0;
			start_x = parent.getX(canvas_index) + parent.getWidth() / 2;
			end_x = node.getX(canvas_index) + node.getWidth() / 2;
			if(parent.getType() == Node.NODE_CAN)
				start_x = end_x;

			if (node.getY(canvas_index) < parent.getY(canvas_index)) {
				start_y = parent.getY(canvas_index);
				end_y = node.getY(canvas_index) + node.getHeight();
			} else {
				start_y = parent.getY(canvas_index) + parent.getHeight();
				end_y = node.getY(canvas_index);
			}

			target.setForeground(canvas[SYSTEM_NODES].getDisplay().getSystemColor(
					SWT.COLOR_BLACK));
			// Points are shifted by the system canvas origin whatever canvas_index is.
			target.drawLine(start_x - o_x[SYSTEM_NODES], start_y - o_y[SYSTEM_NODES],
					end_x - o_x[SYSTEM_NODES], end_y - o_y[SYSTEM_NODES]);
			drawLines(canvas_index, node, target);
		}
	}

	public boolean isDragging(int canvas_index) {
		return bDragging[canvas_index];
	}

	/**
	 * Picks the first node under the point, in the same order as click, and stores the pointer's
	 * screen position on it as the base for nodeDrag's deltas. The drag nodes of all canvases are
	 * cleared first, and bDragging is then set to match drag_node.
	 */
	public void startNodeDrag(int canvas_index, int x, int y) {
		for (int i = 0; i < CANVAS_COUNT; i++) {
			drag_node[i] = null;
		}
		for (Iterator<Node> it = nodes.elementAt(canvas_index).iterator(); it
				.hasNext();) {
			Node node = it.next();
			if (node.isContains(canvas_index, x + o_x[canvas_index], y + o_y[canvas_index])) {
				drag_node[canvas_index] = node;
				node.setDragX(canvas_index, x);
				node.setDragY(canvas_index, y);
				break;
			}
		}
		for (int i = 0; i < CANVAS_COUNT; i++) {
			if (drag_node[i] != null)
				bDragging[i] = true;
			else
				bDragging[i] = false;
		}
	}

	/**
	 * Moves the node by how far the pointer has gone since the last event and makes the current
	 * point the new base. With the node at x 300 and the previous pointer at 120, a move to 135
	 * puts the node at 315. The node is marked dirty, so the redraw that follows also marks the
	 * editor dirty.
	 */
	public void nodeDrag(int canvas_index, int x, int y) {
		if (drag_node[canvas_index] != null) {
			
			int newX = drag_node[canvas_index].getX(canvas_index) + x
					- drag_node[canvas_index].getDragX(canvas_index);
			int newY = drag_node[canvas_index].getY(canvas_index) + y
					- drag_node[canvas_index].getDragY(canvas_index);
			
			drag_node[canvas_index].setX(canvas_index, newX);
			drag_node[canvas_index].setY(canvas_index, newY);
			drag_node[canvas_index].setDirty(true);
			drag_node[canvas_index].setDragX(canvas_index, x);
			drag_node[canvas_index].setDragY(canvas_index, y);
			redraw();
		}
	}

	/**
	 * Needs a drag in progress, and each caller here checks isDragging first. After the drag state
	 * is cleared, refreshScroll may shift all nodes if the drop went past the margin.
	 */
	public void endNodeDrag(int canvas_index) {
		
		if(drag_node[canvas_index].getType() == Node.NODE_ECU)
		{
			Node cannode = getCANNode();
			if(cannode != null)
			{
				// An ECU dropped at or above the bus's y becomes location TOP, otherwise BOTTOM.
				// Location is cleared first, so exactly one of the two values results, and
				// findSWCLocationToAdd uses it.
				drag_node[canvas_index].location = 0;
				if(cannode.getY(canvas_index) >= drag_node[canvas_index].getY(canvas_index))
					drag_node[canvas_index].location |= Node.TOP;
				else
					drag_node[canvas_index].location |= Node.BOTTOM;
			}
		}
		
		drag_node[canvas_index].setDragX(canvas_index, 0);
		drag_node[canvas_index].setDragY(canvas_index, 0);
		drag_node[canvas_index] = null;
		bDragging[canvas_index] = false;
		refreshScroll();
		redraw();
	}


	//////////////////////////////////////////
	/////Which returns only one selection./////
	//////////////////////////////////////////
	public IStructuredSelection getSelection() {
		// Returns the first node whose flag is set, wrapped as a selection, or null rather than an
		// empty selection when no flag is set. The menu, Delete and double-click handlers test for
		// that null.
		for (Iterator<Vector<Node>> nit = nodes.iterator(); nit.hasNext();) {
			Iterator<Node> it = nit.next().iterator();
			while (it.hasNext()) {
				Node node = it.next();
				if (node.isSelected())
					return new StructuredSelection(node);
			}
		}
		return null;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only informs the listeners; click changes the node flags before it calls here. Listeners are
	 * called from an array copy, so a listener may add or remove listeners during the call, and
	 * SafeRunner keeps one listener's exception from stopping the others.
	 */
	public void setSelection(ISelection selection){

		final SelectionChangedEvent e = new SelectionChangedEvent(this, selection);

		Object[] listenersArray = listeners.toArray();
		for (int i = 0; i < listenersArray.length; i++) {
			final ISelectionChangedListener l = (ISelectionChangedListener) listenersArray[i];
			SafeRunner.run(new SafeRunnable() {
				public void run() {
					l.selectionChanged(e);
				}
			});
		}
	}

	/**
	 * Builds XML from the tree reached through the bus and writes it over the edited file. ECUs
	 * are the bus's children, and SWCs are each ECU's children, so ECU and SWC nodes outside that
	 * tree are not written. The dirty state is cleared only after the write succeeds, so a failed
	 * save leaves the editor dirty.
	 */
	public void doSave(IProgressMonitor monitor) {
		try {
			
			Vector<Node> ECUs = new Vector<Node>();
			Vector<Node> SWCs = new Vector<Node>();
			
			if(hasCANNode() == true)
			{
				for(Iterator<Node> it = getCANNode().getChildren(); it.hasNext(); )
				{
					Node node = it.next();
					if(node.getType() == Node.NODE_ECU)
						ECUs.add(node);
				}
			}
			else
			{
				for(Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it.hasNext(); )
				{
					Node node = it.next();
					if(node.getType() == Node.NODE_ECU)
						ECUs.add(it.next());
				}
			}
			
			for(Iterator<Node> it = ECUs.iterator() ; it.hasNext(); )
			{
				Node node = it.next();
				for(Iterator<Node> Eit = node.getChildren() ; Eit.hasNext(); )
				{
					// Every child of an ECU is collected as an SWC, whatever its type.
					SWCs.add(Eit.next());
				}
			}
			

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			
			// The file holds a Simulation root with CAN, CAR, ECUs and SWCs in that order. CAN is
			// written even when no such node exists, CAR only for a car, since init adds a car for it.
			Element root = doc.createElement("Simulation");
			doc.appendChild(root);
			
			Element can = doc.createElement("CAN");
			root.appendChild(can);

			if(hasCANNode() == true) {
				Node node = getCANNode();
				can.setAttribute("id", node.getId());
				
				Element Bandwidth = doc.createElement("Bandwidth");
				can.appendChild(Bandwidth);
				
				Element max = doc.createElement("max");
				Bandwidth.appendChild(max);
				max.setAttribute("unit", "Kbps");
				// Bandwidth is stored with a unit suffix and written as the bare number, so 500
				// Kbps becomes 500 with the unit Kbps; init adds the suffix back.
				max.appendChild(doc.createTextNode(((String)node.getValue("Bandwidth")).replaceAll(" Kbps", "")));
				Element dist = doc.createElement("distribution");
				Bandwidth.appendChild(dist);
				
				Object [] keyset = node.getKeySet();
				for(int i =0; i< keyset.length; i++) {
					// Bandwidth has already been written and id is an attribute, so both are
					// skipped here.
					if(((String)keyset[i]).equals("Bandwidth") == true) continue;
					if(((String)keyset[i]).equals("id") == true) continue;
					Element item = doc.createElement((String)keyset[i]);
					// For a key with a unit, the space and unit are removed from the value and
					// kept as the unit attribute; any other value is written trimmed.
					if(Node.hasUnit((String)keyset[i])) {
						item.setAttribute("unit", Node.getUnit((String)keyset[i]));
						item.appendChild(doc.createTextNode(((String)node.getValue(keyset[i])).replaceAll(" ".concat(Node.getUnit((String)keyset[i])),"")));
					} else {
						String arg = ((String)node.getValue(keyset[i])).trim();
						item.appendChild(doc.createTextNode(arg));
					}
					can.appendChild(item);
				}
			}
			
			Element car = doc.createElement("CAR");
			
			if(hasCARNode() == true) {
				root.appendChild(car);
				Node node = getCARNode();
				car.setAttribute("id", node.getId());
				Object [] keyset = node.getKeySet();
				for(int i =0; i< keyset.length; i++) {
					if(((String)keyset[i]).equals("id") == true) continue;
					Element item = doc.createElement((String)keyset[i]);
					if(Node.hasUnit((String)keyset[i])) {
						item.setAttribute("unit", Node.getUnit((String)keyset[i]));
						item.appendChild(doc.createTextNode(((String)node.getValue(keyset[i])).replaceAll(" ".concat(Node.getUnit((String)keyset[i])),"")));
					} else {
						String arg = ((String)node.getValue(keyset[i])).trim();
						item.appendChild(doc.createTextNode(arg));
					}
					car.appendChild(item);
				}
			}
			
			Element ecus = doc.createElement("ECUs");
			root.appendChild(ecus);
			for(Iterator<Node> it = ECUs.iterator() ; it.hasNext(); ) {
				Node node = it.next();
				Element ecu = doc.createElement("ECU");
				ecus.appendChild(ecu);
				ecu.setAttribute("id", node.getId());
				Object [] keyset = node.getKeySet();
				for(int i =0; i< keyset.length; i++) {
					if(((String)keyset[i]).equals("id") == true) continue;
					Element item = doc.createElement((String)keyset[i]);
					if(Node.hasUnit((String)keyset[i])) {
						item.setAttribute("unit", Node.getUnit((String)keyset[i]));
						item.appendChild(doc.createTextNode(((String)node.getValue(keyset[i])).replaceAll(" ".concat(Node.getUnit((String)keyset[i])),"")));
					} else {                                                                   
						String arg;
						// These two may hold non-String values, as the Integer check on Virtual in
						// drawNodes shows, so they go through String.valueOf instead of the String
						// cast used for the other keys.
						if(((String)keyset[i]).equals("SchedulingPolicy") || ((String)keyset[i]).equals("Virtual"))
							arg = String.valueOf(node.getValue(keyset[i]));
						else
							arg = ((String)node.getValue(keyset[i])).trim();
						item.appendChild(doc.createTextNode(arg));
					}
					ecu.appendChild(item);
				}
			}
			Element swcs = doc.createElement("SWCs");
			root.appendChild(swcs);
			for(Iterator<Node> it = SWCs.iterator() ; it.hasNext(); ) {
				Node node = it.next();
				Element swc = doc.createElement("SWC");
				swcs.appendChild(swc);
				swc.setAttribute("id", node.getId());
				// Connected_ECU names the first ECU parent, and init uses this id to reattach the
				// SWC when loading.
				Element ecuid = doc.createElement("Connected_ECU");
				for(Iterator<Node> pit = node.getParent().iterator() ; pit.hasNext(); ) {
					Node pnode = pit.next();
					if(pnode.getType() == Node.NODE_ECU) {
						ecuid.setAttribute("id", pnode.getId());
						break;
					}
				}
				swc.appendChild(ecuid);
				Object [] keyset = node.getKeySet();
				for(int i =0; i< keyset.length; i++) {
					if(((String)keyset[i]).equals("id") == true) continue;
					Element item = doc.createElement((String)keyset[i]);
					if(Node.hasUnit((String)keyset[i])) {
						item.setAttribute("unit", Node.getUnit((String)keyset[i]));
						item.appendChild(doc.createTextNode(((String)node.getValue(keyset[i])).replaceAll(" ".concat(Node.getUnit((String)keyset[i])),"")));
					} else {
						String arg;
						// Visible may hold a number too, as the Integer check in drawNodes allows.
						if(((String)keyset[i]).equals("Visible"))
							arg = String.valueOf(node.getValue(keyset[i]));
						else
							arg = ((String)node.getValue(keyset[i])).trim();
						item.appendChild(doc.createTextNode(arg));
					}
					swc.appendChild(item);
				}
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The output is UTF-8 and indented by seven spaces, through the indent-amount property
			// read by the JDK's built-in transformer.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "7");
			DOMSource source = new DOMSource(doc);
			// The file is written through java.io at the resource's location, outside the
			// workspace API.
			try (FileOutputStream out = new FileOutputStream(oFile.getLocation().toFile())) {
				transformer.transform(source, new StreamResult(out));
			}
			// setDirty fires nothing itself, so the event here updates the editor's dirty marker.
			setDirty(false);
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the diagram to the workspace file picked in the dialog, and goes on with that file.
	 */
	public void doSaveAs() {
		SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
		dialog.setOriginalFile(oFile);
		// Cancelling the dialog, or closing it with no path, leaves the editor on its old file.
		if (dialog.open() != Window.OK || dialog.getResult() == null)
			return;
		oFile = ResourcesPlugin.getWorkspace().getRoot().getFile(dialog.getResult());
		// The tree is written to the new file before the input switches to it, and the refresh
		// afterwards lets the workspace see a file written outside its API.
		doSave(null);
		setInput(new FileEditorInput(oFile));
		try {
			oFile.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts only file inputs. After recording the site, input and file, it parses the XML and
	 * rebuilds the diagram on top of the constructor's bus in the order CAN, CAR, ECUs, SWCs; ECUs
	 * must exist before the SWCs that name them. Each node is first created by addNode with
	 * computed placement and then overwritten with the file's id, values and positions.
	 */
	public void init(IEditorSite site, IEditorInput input)
	throws PartInitException {
		if(input instanceof IFileEditorInput) {
			setSite(site);
			setInput(input);
			oFile = ((IFileEditorInput) input).getFile();

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;

			try {				
				// reject DOCTYPE declarations so no external entities are resolved
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				docBuilder = docFactory.newDocumentBuilder();

				File xmlfile = oFile.getLocation().toFile();
				Document doc = docBuilder.parse(xmlfile);
				Element elem = doc.getDocumentElement();

				// The file's bus values go onto the bus the constructor made; a second CAN element
				// would overwrite the same node.
				Node can_node = getCANNode();

				NodeList nodeList = elem.getElementsByTagName("CAN");

				for(int n = 0; n < nodeList.getLength(); n++) {
					Element can = (Element)nodeList.item(n);
					String id = can.getAttribute("id");
					can_node.setId(id);
					
					// getElementsByTagName searches all descendants, so each lookup takes the
					// first matching element anywhere inside the CAN element.
					NodeList cannodeList = can.getElementsByTagName("Bandwidth");
					Element Bandwidth = (Element)cannodeList.item(0);
					
					NodeList attributes = Bandwidth.getElementsByTagName("max");
					Element attribute = (Element)attributes.item(0);
					if(attribute.getNodeName().equals("max")) {
						org.w3c.dom.Node value = attribute.getFirstChild();	
						String bandwidth = value.getNodeValue();
						// The saved bare number gets its Kbps suffix back, matching the form that
						// doSave strips.
						can_node.setValue("Bandwidth", bandwidth.concat(" Kbps"));
					}


					// Only keys the node already has are read from the file. An element for any
					// other key is ignored, and a missing element leaves the existing value.
					Object [] properties = can_node.getKeySet();
					for(int i =0; i< properties.length; i++) {
						NodeList prop = can.getElementsByTagName((String)properties[i]);
						attribute = (Element)prop.item(0);
						if(((String)properties[i]).equals("Bandwidth")) continue;
						if(Node.hasUnit((String)properties[i])){
							if(attribute != null) {
								org.w3c.dom.Node valuenode = attribute.getFirstChild();	
								String value = valuenode.getNodeValue();
								// Unit values get back the space and unit that were removed on
								// save.
								can_node.setValue((String)properties[i], value.concat(" ").concat(Node.getUnit((String)properties[i])));
							}
						}
						else if(attribute != null){
							org.w3c.dom.Node valuenode = attribute.getFirstChild();	
							String value = valuenode.getNodeValue();
							can_node.setValue((String)properties[i], value);
							// Position keys also move the node, so the loaded layout replaces the
							// one chosen by placement.
							if(properties[i].equals("X_position")) {
								can_node.setX(SYSTEM_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("Y_position")) {
								can_node.setY(SYSTEM_NODES, Integer.parseInt(value));
							}
						}
					}
					
					// The Version element is read on its own, and its text becomes the Version
					// value.
					cannodeList = can.getElementsByTagName("Version");
					attribute = (Element)cannodeList.item(0);
					org.w3c.dom.Node value = attribute.getFirstChild();	
					String Version = value.getNodeValue();
					can_node.setValue("Version", Version);


				}

				nodeList = elem.getElementsByTagName("CAR");
				
				if(nodeList.getLength() > 0)
				{
					Element car = (Element)nodeList.item(0);
					
					// The car is linked under the bus without repainting, and firstElement() then
					// returns it because addNode inserts at index 0.
					addNode(SYSTEM_NODES, can_node, Node.NODE_CAR, false);
					Node car_node = nodes.elementAt(SYSTEM_NODES).firstElement();
					
					String id = car.getAttribute("id");
					car_node.setId(id);
	
					Object [] properties = car_node.getKeySet();
					for (int i = 0; i< properties.length; i++) {
						NodeList prop = car.getElementsByTagName((String)properties[i]);
						Element attribute = (Element)prop.item(0);
						if(Node.hasUnit((String)properties[i])){
							if(attribute != null) {
								org.w3c.dom.Node valuenode = attribute.getFirstChild();	
								String value = valuenode.getNodeValue();
								car_node.setValue((String)properties[i], value.concat(" ").concat(Node.getUnit((String)properties[i])));
							}
						}
						else if(attribute != null){
							org.w3c.dom.Node valuenode = attribute.getFirstChild();	
							String value = valuenode.getNodeValue();
							car_node.setValue((String)properties[i], value);
							if(properties[i].equals("X_position")) {
								car_node.setX(SYSTEM_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("Y_position")) {
								car_node.setY(SYSTEM_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("X1_position")) {
								// X1_position and Y1_position set the node's coordinates for the
								// TRANSACTION_NODES index.
								car_node.setX(TRANSACTION_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("Y1_position")) {
								car_node.setY(TRANSACTION_NODES, Integer.parseInt(value));
							}
						}
					}
				}
				
				// Only the first ECUs element is read. Each ECU is placed automatically under the
				// bus and then takes its file values and position.
				nodeList = ((Element)elem.getElementsByTagName("ECUs").item(0)).getElementsByTagName("ECU");

				for(int n = 0; n < nodeList.getLength(); n++) {
					Element ecuitem = (Element)nodeList.item(n);
					addNode(SYSTEM_NODES, can_node, Node.NODE_ECU, false);
					Node ecu = nodes.elementAt(SYSTEM_NODES).firstElement();
					String id = ecuitem.getAttribute("id");
					ecu.setId(id);

					Object [] properties = ecu.getKeySet();
					for(int i =0; i< properties.length; i++) {
						NodeList prop = ecuitem.getElementsByTagName((String)properties[i]);
						Element attribute = (Element)prop.item(0);
						if(Node.hasUnit((String)properties[i])){
							if(attribute != null) {
								org.w3c.dom.Node valuenode = attribute.getFirstChild();	
								String value = valuenode.getNodeValue();
								ecu.setValue((String)properties[i], value.concat(" ").concat(Node.getUnit((String)properties[i])));
							}
						}
						else if(attribute != null){
							org.w3c.dom.Node valuenode = attribute.getFirstChild();	
							String value = valuenode.getNodeValue();
							ecu.setValue(((String)properties[i]), value);
							if(properties[i].equals("X_position")) {
								ecu.setX(SYSTEM_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("Y_position")) {
								ecu.setY(SYSTEM_NODES, Integer.parseInt(value));
								// The side of the bus comes from the file's position, as in endNodeDrag.
								ecu.location = can_node.getY(SYSTEM_NODES) >= ecu.getY(SYSTEM_NODES) ? Node.TOP : Node.BOTTOM;
							}
						}
					}
				}
				nodeList = ((Element)elem.getElementsByTagName("SWCs").item(0)).getElementsByTagName("SWC");

				for(int n = 0; n < nodeList.getLength(); n++) {
					Element swcitem = (Element)nodeList.item(n);
					Element Connected_ECU = (Element)swcitem.getElementsByTagName("Connected_ECU").item(0);
					String ecu_id = Connected_ECU.getAttribute("id");
					// The SWC is attached to the ECU whose id, already replaced from the file,
					// matches Connected_ECU; adding by name neither repaints nor marks the editor
					// dirty.
					addNode(SYSTEM_NODES, ecu_id, Node.NODE_SWC);
					Node swc = nodes.elementAt(SYSTEM_NODES).firstElement();
					String id = swcitem.getAttribute("id");
					swc.setId(id);

					Object [] properties = swc.getKeySet();
					for(int i =0; i< properties.length; i++) {
						NodeList prop = swcitem.getElementsByTagName((String)properties[i]);
						Element attribute = (Element)prop.item(0);
						if(Node.hasUnit((String)properties[i])){
							if(attribute != null) {
								org.w3c.dom.Node valuenode = attribute.getFirstChild();	
								String value = valuenode.getNodeValue();
								swc.setValue((String)properties[i], value.concat(" ").concat(Node.getUnit((String)properties[i])));
							}
						}
						else if(attribute != null){
							org.w3c.dom.Node valuenode = attribute.getFirstChild();	
							String value = valuenode.getNodeValue();
							swc.setValue(((String)properties[i]), value);
							if(properties[i].equals("X_position")) {
								swc.setX(SYSTEM_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("Y_position")) {
								swc.setY(SYSTEM_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("X1_position")) {
								swc.setX(TRANSACTION_NODES, Integer.parseInt(value));
							} else if(properties[i].equals("Y1_position")) {
								swc.setY(TRANSACTION_NODES, Integer.parseInt(value));
							}
						}
					}
				}
				
				// Any children of the node with the car id move to the car's x and to CAN_HEIGHT/2
				// (20) below its y, and the car's height is set to 117. Only the first such node
				// is handled.
				for(Iterator<Node> it = nodes.elementAt(SYSTEM_NODES).iterator(); it.hasNext(); )
				{
					Node node = it.next();
					if(node.getId().equals(TORCS_ID) == false)
						continue;
					int x = node.getX(SYSTEM_NODES);
					int y = node.getY(SYSTEM_NODES) + (CAN_HEIGHT/2);
					Iterator<Node> cit = node.getChildren(); 
					while(cit.hasNext())
					{
						Node child = cit.next();
						child.setX(SYSTEM_NODES, x);
						child.setY(SYSTEM_NODES, y);
					}
					node.setHeight(117);
					break;
				}
				
				
			} catch (ParserConfigurationException e) {
				// A parser setup failure is only printed, and the editor opens with the default
				// bus.
				e.printStackTrace();			
			} catch (SAXException e) {
				// An empty file opens as a new diagram with the default bus. Any other file that
				// does not parse is refused, so that a save cannot overwrite it.
				if (oFile.getLocation().toFile().length() > 0)
					throw new PartInitException("Cannot read " + oFile.getName() + ": " + e.getMessage(), e);
			} catch (IOException e) {
				// Any read failure stops the editor from opening.
				throw new PartInitException("Cannot read " + oFile.getName() + ": " + e.getMessage(), e);
			}
			return;
		}
		// Any input that is not a file input is rejected.
		throw new PartInitException("Invalid blog: Must be IFileEditorInput.");

	}

	public boolean isDirty() {
		return bDirty;
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Creates the single scrolling canvas. NO_REDRAW_RESIZE leaves repainting on resize to the
	 * handler that initCanvas adds, and NO_BACKGROUND skips clearing because drawNodes covers the
	 * whole area. No handlers are attached here.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		canvas[SYSTEM_NODES] = new Canvas(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.V_SCROLL | SWT.H_SCROLL);
		canvas[SYSTEM_NODES].setParent(parent);
	}

	/**
	 * Gives the canvas focus so that Delete reaches it, then clicks at the top-left point. That
	 * selects a node there if there is one and otherwise clears the selection, notifying listeners
	 * either way.
	 */
	public void setFocus() {
		canvas[SYSTEM_NODES].setFocus();
		click(SYSTEM_NODES, 0, 0);
	}

	/**
	 * Each request for a property sheet gets a new page, whose provider wraps Node objects in
	 * NodePropertySource and returns null for anything else. Other adapters come from the
	 * superclass.
	 */
	public Object getAdapter(Class key) {

		if (IPropertySheetPage.class.equals(key)){
			myPropertySheetPage page = new myPropertySheetPage();
			page.setSorter(new MyPropertySheetSorter());
			// The page asks about every value it shows too, not only about nodes.
			page.setPropertySourceProvider(object -> object instanceof Node ? new NodePropertySource((Node) object) : null);
			return page;
		}
		return super.getAdapter(key);
	}

}
