/*
 * Holds one diagram node: its type, a string-keyed property map, positions and drag positions for
 * each canvas, its size, selection and hover flags, and links to child and parent nodes. The
 * constructor seeds the map through the matching Node_CAN, Node_CAR, Node_ECU or Node_SWC init,
 * and the static helpers ask the same classes for units and display names. setX and setY keep the
 * arrays and the map in step for canvases 0 and 1. Setting an ECU's "Virtual" flips the
 * combo-enable flag of its SWC children, which the combo box editors read.
 */
package selravio.editors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class Node {

	public static final int NODE_CAN = 1; // CAN node
	public static final int NODE_CAR = 2; // CAR node
	public static final int NODE_ECU = 16; // ECU node
	public static final int NODE_SWC = 17; // SWC node

	public static final int CAN = NODE_CAN;
	public static final int CAR = NODE_CAR;
	public static final int ECU = NODE_ECU;
	public static final int SWC = NODE_SWC;

	/**
	 * Sides are bit flags and the corners are their sums: LEFT_TOP is 16+1=17 and RIGHT_BOTTOM is
	 * 32+2=34.
	 */
	public static final int TOP = 1;
	public static final int BOTTOM = 2;
	public static final int LEFT = 16;
	public static final int RIGHT = 32;

	public static final int LEFT_TOP = 17;
	public static final int RIGHT_TOP = 33;
	public static final int LEFT_BOTTOM = 18;
	public static final int RIGHT_BOTTOM = 34;

	private boolean bSelected = false; // 선택이 되었으면 true 아니면 false

	private boolean bMouseOver = false; // 마우스가 위에 있으면 true 아니면 false

	/**
	 * Each of these arrays has one slot per canvas, indexed by canvas_index.
	 */
	private final int[] x; // x,y 좌표
	private final int[] y;

	private int width; // width, height 노드 아이콘의
	private int height;

	private final int[] drag_x; // Drag 할때 사용됨
	private final int[] drag_y;

	private final int nType; // Type 정보

	private final Vector<Node> children; // 자식 정보

	private final HashMap<String, Object> properties;

	private final Vector<Node> parent; // 부모

	public int location; // SWC 일때 어느 ECU에 속해있는지 알려줌

	private boolean bDirty; // 더티 여부 기본은 False, 사용자 수정은 True

	private boolean bComboEnable; // 상위 ECU의 virtual이 바뀔 때마다 토글된다.


	public Node(int numberOfCanvas, int canvas_index, int x, int y, int width, int height, int type, String id) // 노드
																													// 생성
																													// 및
																												// x,y좌표,크기
																													// 설정
	{

		// The arrays are sized numberOfCanvas, and only slot canvas_index is filled from the
		// arguments. Other canvases stay 0 until setX, setY, setDragX or setDragY writes them, and
		// an index outside 0..numberOfCanvas-1 throws.
		this.x = new int[numberOfCanvas];
		this.y = new int[numberOfCanvas];
		this.drag_x = new int[numberOfCanvas];
		this.drag_y = new int[numberOfCanvas];

		this.x[canvas_index] = x;
		this.y[canvas_index] = y;
		this.drag_x[canvas_index] = x;
		this.drag_y[canvas_index] = y;
		this.width = width;
		this.height = height;
		location = -1;
		this.nType = type;
		bDirty = false;
		bComboEnable = true;
		children = new Vector<Node>();
		parent = new Vector<Node>();
		this.properties = new HashMap<String, Object>();

		// The id is stored before the type defaults; a type matching no constant leaves "id" as
		// the only property.
		this.properties.put("id", id);
		// set basic information according to the type
		if (type == Node.NODE_CAN)
			Node_CAN.init(this.properties, x, y);
		else if (type == Node.NODE_CAR)
			Node_CAR.init(this.properties, x, y);
		else if (type == Node.NODE_ECU)
			Node_ECU.init(this.properties, x, y);
		else if (type == Node.NODE_SWC)
			Node_SWC.init(this.properties, x, y);

	}

	private NodeEditor nEditor = null;
	public void setNodeEditor(NodeEditor ne){
		nEditor = ne;
	}

	public void focusToEditor(){
		// Does nothing until setNodeEditor has attached an editor.
		if (nEditor == null) return;

		// click takes a view position: the model position less the scroll origin.
		int x = getX(NodeEditor.SYSTEM_NODES) - nEditor.o_x[NodeEditor.SYSTEM_NODES];
		int y = getY(NodeEditor.SYSTEM_NODES) - nEditor.o_y[NodeEditor.SYSTEM_NODES];

		this.setDirty(true);
		nEditor.setFocus();
		nEditor.click(NodeEditor.SYSTEM_NODES, x, y);
	}

	public void setComboEnable(boolean b){
		bComboEnable = b;
		return;
	}

	public boolean getComboEnable(){
		return bComboEnable;
	}

	public void virtualChanged(){// ECU의 virtual이 바뀌면 그 SWC들의 콤보 활성 상태를 토글한다.
		// Only an ECU reacts. Each SWC child has its flag inverted, not set, so two changes of
		// Virtual bring back the first state; other child types are left alone.
		if(this.getType()!=Node.NODE_ECU) return;

		Iterator<Node> children = this.getChildren();
		while(children.hasNext()){
			Node node = children.next();
			if(node.getType()==Node.NODE_SWC){
				node.setComboEnable(!node.getComboEnable());
			}
		}
		return;
	}

	public static String getUnit(String property) {
		// Asks the type classes in the order CAN, CAR, ECU, SWC and returns the first match's
		// unit, e.g. "SystemClock" gives "MHz"; a property no class lists gives an empty string.
		if (Node_CAN.hasUnit(property))
			return Node_CAN.getUnit(property);
		else if (Node_CAR.hasUnit(property))
			return Node_CAR.getUnit(property);
		else if (Node_ECU.hasUnit(property))
			return Node_ECU.getUnit(property);
		else if (Node_SWC.hasUnit(property))
			return Node_SWC.getUnit(property);
		return "";
	}

	public static boolean hasUnit(String property)  {

		// Gathers every type's unit property names into a new list on each call, then checks
		// membership.
		Vector<String> list = new Vector<String>();
		Node_CAN.unitProperties(list);
		Node_CAR.unitProperties(list);
		Node_ECU.unitProperties(list);
		Node_SWC.unitProperties(list);
		if (list.contains(property)) return true;
		return false;
	}

	public static boolean isBoolean(String property) {
		// Only the key "Active", which Activate and Deactivate store, counts as boolean.
		if (property.equals("Active")) return true;
		return false;
	}

	public static String getDisplayName(String string) {
		// Builds a new map on each call, with "id" mapped to "ID" first. Each type class only adds
		// keys that are not yet present, so a name shared by several types, such as "X_position",
		// takes the first class's text. Unknown keys come back unchanged.
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("id", "ID");
		Node_CAN.getDisplayName(hash);
		Node_CAR.getDisplayName(hash);
		Node_ECU.getDisplayName(hash);
		Node_SWC.getDisplayName(hash);
		if (hash.containsKey(string))
			return (String)hash.get(string);
		else
			return string;
	}

	public int getX(int canvas_index) {
		return x[canvas_index];
	}

	public int getY(int canvas_index) {
		return y[canvas_index];
	}

	public int getDragX(int canvas_index) {
		return drag_x[canvas_index];
	}

	public int getDragY(int canvas_index) {
		return drag_y[canvas_index];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getType() {
		return nType;
	}

	public String getTypeString() {
		return getNodeString(this.nType);
	}

	public String getId() {
		// Trims on read as well as in setId, because the constructor stores the id untrimmed.
		return ((String)this.properties.get("id")).trim();
	}

	public Object getValue(Object key) {
		return this.properties.get(key);
	}

	public Object[] getKeySet() {
		return this.properties.keySet().toArray();
	}

	public boolean hasProperty(String key) {
		return this.properties.containsKey(key);
	}

	public Vector<Node> getParent() {
		// Returns the live vector, not a copy; a node may have more than one parent.
		return parent;
	}

	public int getChildrenNumber() { // 자식 몇개인지 알려줌
		return children.size();
	}

	public Iterator<Node> getChildren() { // 자식 벡터 iterator를 리턴 (이 iterator를 가지고 내
											// 스윕처럼 반복 돌 수 있음)
		return children.iterator();
	}

	public boolean has(Node child) {
		return children.contains(child);
	}
	public void setX(int canvas_index, int x) {
		this.x[canvas_index] = x;
		// Canvas 0 is copied to "X_position" and canvas 1 to "X1_position" as a decimal string;
		// other indexes update only the array.
		if (canvas_index == 0) this.setValue("X_position", Integer.toString(x));
		else if (canvas_index == 1) this.setValue("X1_position", Integer.toString(x));
	}

	public void setY(int canvas_index, int y) {
		this.y[canvas_index] = y;
		if (canvas_index == 0) this.setValue("Y_position", Integer.toString(y));
		else if (canvas_index == 1) this.setValue("Y1_position", Integer.toString(y));
	}

	public void setDragX(int canvas_index, int x) {
		this.drag_x[canvas_index] = x;
	}

	public void setDragY(int canvas_index, int y) {
		this.drag_y[canvas_index] = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setId(String id) {
		properties.put("id", id.trim());
	}

	public void setValue(String key, Object value) {
		// A "Virtual" value whose string form differs from the stored one calls virtualChanged
		// before storing, e.g. stored "1" and new "0"; storing "1" again changes nothing.
		if (key.equals("Virtual"))
			if (!String.valueOf(value).equals(properties.get(key))){
				this.virtualChanged();
			}
		// This compares references: the put is skipped only when the very same object is already
		// stored.
		if (properties.get(key) == value) return;
		properties.put(key, value);
	}

	private void addParent(Node node) {
		parent.add(node);
	}

	/**
	 * With addparent false only this node's list changes, and the child's parent list is left as
	 * it is; a null node is ignored.
	 */
	public void addChild(Node node, boolean addparent) { // 자식 삽입
		if (node != null) {
			children.add(node);
			if (addparent) {
				node.addParent(this);
			}

		}
	}

	public void addChild(int index, Node node, boolean addparent) { // 자식 삽입
		if (node != null) {
			children.add(index, node);
			if (addparent) {
				node.addParent(this);
			}

		}
	}

	public void removeChild(Node child, boolean removeparent) { // 자식 삭제

		if (child != null) {
			// Vector.remove drops only the first occurrence if the child was added twice.
			children.remove(child);
			if (removeparent) {
				child.removeParent(this);
			}

		}
	}

	public void removeChildren() { // 자식 삭제

		// Unlinks this node from every child's parent list before clearing, so no child keeps a
		// link back here.
		Iterator<Node> it = children.iterator();
		while (it.hasNext()) {
			Node child = it.next();
			child.removeParent(this);
		}
		children.removeAllElements();
	}

	private void removeParent(Node node) {
		parent.remove(node);
	}

	public void setSelection(boolean is_selected) {
		this.bSelected = is_selected;
	}

	public boolean getSelection() {
		return this.bSelected;
	}

	public void setMouseOver(boolean is_MouseOver) { // 마우스가 노드 위에 있으면 set
		bMouseOver = is_MouseOver;
	}

	public boolean isContains(int canvas_index, int px, int py) { // 이 노드안에 x,y포인트를 포함하고
																	// 있으면 true 아니면 false 리턴
		if (px < x[canvas_index] || py < y[canvas_index] || px >= x[canvas_index] + width
				|| py >= y[canvas_index] + height)
			return false;
		return true;
	}

	public boolean isContains(int canvas_index, Node node) { // 주어진 노드의 네 꼭짓점 중 하나라도
																// 이 노드안에 있으면 true 아니면 false 리턴
		if (isContains(canvas_index, node.getX(canvas_index), node.getY(canvas_index))
				|| isContains(canvas_index, node.getX(canvas_index) + node.getWidth(), node.getY(canvas_index))
				|| isContains(canvas_index, node.getX(canvas_index), node.getY(canvas_index) + node.getHeight())
				|| isContains(canvas_index, node.getX(canvas_index) + node.getWidth(),
						node.getY(canvas_index) + node.getHeight())) return true;
		return false;
	}

	public boolean isSelected() {
		return bSelected;
	}

	public boolean isMouseOver() {
		return bMouseOver;
	}

	public static String getNodeString(int nType) {
		switch (nType) {

			case Node.NODE_CAN:
				return "CAN";
			case Node.NODE_CAR:
				return "CAR";
			case Node.NODE_ECU:
				return "ECU";
			case Node.NODE_SWC:
				return "SWC";
		}
		return "unknown";
	}

	public void setDirty(boolean b) {
		bDirty = b;
	}

	public boolean isDirty() {
		return bDirty;
	}

	public void Activate() {
		this.setValue("Active", "true");
	}

	public void Deactivate() {
		this.setValue("Active", "false");
	}

	public boolean isActive() {
		// Expects an "Active" value stored by Activate or Deactivate before the call; the result
		// is true only when that value is the string "true".
		if (this.getValue("Active").equals("true")) return true;
		return false;
	}

}
