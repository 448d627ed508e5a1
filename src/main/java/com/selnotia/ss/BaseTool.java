package com.selnotia.ss;

import com.selnotia.control.Handle;

/**
 * A mouse tool of a sheet view. The view gives the tool, before each event, the component under
 * the mouse, the mouse position and the modifier keys; the subclass picks the drag mode that a
 * press starts, and the tool follows that drag until the mouse is released.
 */
public abstract class BaseTool
{
	protected final SheetModel model;

	/**
	 * The cursor shown over the component.
	 */
	protected short cursorType;

	/**
	 * Whether the tool works in the cell grid rather than in the headers.
	 */
	protected final boolean inGrid;

	/**
	 * The drag mode that a press starts, or null.
	 */
	protected Handle dragMode;

	/**
	 * Whether a drag follows the mouse along the rows and along the columns.
	 */
	protected boolean trackRows = true;

	protected boolean trackColumns = true;

	private boolean dragging;

	private boolean dragEnabled = true;

	private HitIterator view;

	private Object component;

	private int x;

	private int y;

	private boolean controlDown;

	private boolean shiftDown;

	protected BaseTool(SheetModel model, short cursorType, boolean inGrid)
	{
		this.model = model;
		this.cursorType = cursorType;
		this.inGrid = inGrid;
	}

	/**
	 * Creates the handler of a drag in the mode.
	 */
	protected abstract Handle createDragHandler(Handle.Resizer mode);

	public HitIterator getSheetView()
	{
		return view;
	}

	public void setSheetView(HitIterator view)
	{
		this.view = view;
	}

	/**
	 * The component under the mouse.
	 */
	public Object getComponent()
	{
		return component;
	}

	/**
	 * Takes the component under the mouse, the position of the mouse in it and the modifier keys.
	 */
	public void moveTo(Object component, int x, int y, boolean controlDown, boolean shiftDown)
	{
		this.component = component;
		this.x = x;
		this.y = y;
		this.controlDown = controlDown;
		this.shiftDown = shiftDown;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public boolean isControlDown()
	{
		return controlDown;
	}

	public boolean isShiftDown()
	{
		return shiftDown;
	}

	/**
	 * Whether a selection may be dragged.
	 */
	public boolean canDrag()
	{
		return dragEnabled;
	}

	public void setDragEnabled(boolean enabled)
	{
		this.dragEnabled = enabled;
	}

	/**
	 * Starts a drag in the drag mode.
	 *
	 * @return whether the press was used
	 */
	public boolean mousePressed()
	{
		dragging = dragMode != null;
		return dragging;
	}

	/**
	 * Ends the drag.
	 *
	 * @return whether a drag ended
	 */
	public boolean mouseReleased()
	{
		boolean ended = dragging;
		dragging = false;
		return ended;
	}

	public boolean mouseDragged()
	{
		return dragging;
	}

	/**
	 * @return false during a drag, when the cursor stays as it is
	 */
	public boolean mouseMoved()
	{
		return !dragging;
	}

	public short getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(short cursorType)
	{
		this.cursorType = cursorType;
	}
}
