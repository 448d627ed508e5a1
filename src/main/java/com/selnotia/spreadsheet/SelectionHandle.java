package com.selnotia.spreadsheet;

import com.selnotia.control.Handle;

/**
 * A handle on the cell selection of a sheet window. The kinds tell what a press on the selection
 * drags: all its cells, whole columns, whole rows, or a cell with a hyperlink.
 */
public class SelectionHandle extends Handle
{
	public static final SelectionHandle ALL_CELLS = new SelectionHandle(0);

	public static final SelectionHandle FULLCOLUMN_CELLS = new SelectionHandle(1);

	public static final SelectionHandle FULLROW_CELLS = new SelectionHandle(2);

	public static final SelectionHandle HYPERLINK_CELL = new SelectionHandle(3);

	private final MouseTool tool;

	private final Handle.Resizer resizer;

	private final SheetContext.Selection selection;

	private SelectionHandle(int kind)
	{
		super(kind);
		this.tool = null;
		this.resizer = null;
		this.selection = null;
	}

	public SelectionHandle(MouseTool tool, Handle.Resizer resizer, SheetContext.Selection selection)
	{
		super(ALL_CELLS.getKind());
		this.tool = tool;
		this.resizer = resizer;
		this.selection = selection;
	}
}
