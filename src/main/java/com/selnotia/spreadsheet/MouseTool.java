package com.selnotia.spreadsheet;

import com.selnotia.control.Handle;

/**
 * A mouse tool of a drawing box. The window that shows the sheet gives the tool its view and,
 * before each event, the component under the mouse, the mouse position and the modifier keys; the
 * subclass picks the handle that a press starts a drag on, and the tool follows that drag until
 * the mouse is released.
 */
public abstract class MouseTool
{
	protected final DrawingBox drawingBox;

	/**
	 * The cursor shown over the component.
	 */
	protected short cursorType;

	/**
	 * Whether the tool works in the cell grid rather than in the headers.
	 */
	protected final boolean inGrid;

	/**
	 * The handle that a press starts a drag on, or null.
	 */
	protected Handle activeHandle;

	/**
	 * Whether a drag follows the mouse along the rows and along the columns.
	 */
	protected boolean trackRow = true;

	protected boolean trackColumn = true;

	private boolean dragging;

	private SheetContext view;

	private Object component;

	private int x;

	private int y;

	private boolean controlDown;

	private boolean shiftDown;

	private boolean dragEnabled;

	protected MouseTool(DrawingBox box, short cursorType, boolean inGrid)
	{
		this.drawingBox = box;
		this.cursorType = cursorType;
		this.inGrid = inGrid;
	}

	/**
	 * Creates the handle that the resizer moves.
	 */
	protected abstract Handle createHandle(Handle.Resizer resizer);

	public SheetContext getView()
	{
		return view;
	}

	public void setView(SheetContext view)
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
	 * Whether cells may be moved by dragging them.
	 */
	public boolean isDragEnabled()
	{
		return dragEnabled;
	}

	public void setDragEnabled(boolean enabled)
	{
		this.dragEnabled = enabled;
	}

	/**
	 * Starts a drag on the active handle.
	 *
	 * @return whether the press was used
	 */
	public boolean mouseDown()
	{
		dragging = activeHandle != null;
		return dragging;
	}

	/**
	 * Ends the drag.
	 *
	 * @return whether a drag ended
	 */
	public boolean mouseUp()
	{
		boolean ended = dragging;
		dragging = false;
		return ended;
	}

	public boolean mouseDrag()
	{
		return dragging;
	}

	/**
	 * @return false during a drag, when the cursor stays as it is
	 */
	public boolean mouseMove()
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
