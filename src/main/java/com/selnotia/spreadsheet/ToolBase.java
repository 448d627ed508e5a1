package com.selnotia.spreadsheet;

/**
 * A mouse tool that drags something of a drawing object, such as the edge of a column. The window
 * that shows the sheet gives the tool its view and, before each event, the mouse position; the
 * subclass finds what is under the mouse, follows the drag and applies it.
 */
public abstract class ToolBase
{
	protected final DrawingObject owner;

	/**
	 * The cursor shown while the tool is active.
	 */
	protected short cursorType;

	/**
	 * Whether the tool works in the cell grid rather than in the headers.
	 */
	protected final boolean inGrid;

	private SheetContext view;

	private int mouseX;

	private int mouseY;

	private boolean dragAborted;

	protected ToolBase(DrawingObject owner, short cursorType, boolean inGrid)
	{
		this.owner = owner;
		this.cursorType = cursorType;
		this.inGrid = inGrid;
	}

	public SheetContext getView()
	{
		return view;
	}

	public void setView(SheetContext view)
	{
		this.view = view;
	}

	/**
	 * Takes the position of the mouse in the window.
	 */
	public void moveTo(int x, int y)
	{
		this.mouseX = x;
		this.mouseY = y;
	}

	public int getMouseX()
	{
		return mouseX;
	}

	public int getMouseY()
	{
		return mouseY;
	}

	/**
	 * Whether the drag was given up, by the escape key for one.
	 */
	public boolean isDragAborted()
	{
		return dragAborted;
	}

	public void setDragAborted(boolean aborted)
	{
		this.dragAborted = aborted;
	}

	/**
	 * Whether the tool applies at the mouse position.
	 */
	public abstract boolean hitTest();

	/**
	 * Follows the mouse during a drag.
	 */
	public abstract boolean moveDrag();

	/**
	 * Applies the drag at the mouse position.
	 */
	public abstract boolean resizeToPointer();

	/**
	 * Ends the drag and removes what it drew.
	 */
	public abstract boolean resetDrag();

	/**
	 * Changes the selection to what the tool is over.
	 */
	public abstract boolean applySelection();
}
