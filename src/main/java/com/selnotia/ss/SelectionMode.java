package com.selnotia.ss;

import com.selnotia.control.Handle;

/**
 * A drag of the cell selection: the whole ranges, whole rows, whole columns or the marked range,
 * as the mode of the drag.
 */
public class SelectionMode extends Handle
{
	public static final SelectionMode DRAG_RANGE = new SelectionMode(0);

	public static final SelectionMode DRAG_COLUMNS = new SelectionMode(1);

	public static final SelectionMode DRAG_ROWS = new SelectionMode(2);

	public static final SelectionMode DRAG_MARKED = new SelectionMode(3);

	private final BaseTool tool;

	private final Handle.Resizer resizer;

	private final SelectionList selection;

	private SelectionMode(int kind)
	{
		super(kind);
		this.tool = null;
		this.resizer = null;
		this.selection = null;
	}

	/**
	 * The drag of the selection that the tool started in the mode.
	 */
	public SelectionMode(BaseTool tool, Handle.Resizer resizer, SelectionList selection)
	{
		super(-1);
		this.tool = tool;
		this.resizer = resizer;
		this.selection = selection;
	}

	public BaseTool getTool()
	{
		return tool;
	}

	public Handle.Resizer getResizer()
	{
		return resizer;
	}

	public SelectionList getSelection()
	{
		return selection;
	}
}
