package com.selnotia.ss.pivot;

import com.selnotia.input.InputHandler;
import com.selnotia.spreadsheet.CellEditController;
import com.selnotia.spreadsheet.LineLayout;

/**
 * Handles the mouse over the column headers, where a press selects columns.
 */
public class ColumnSelector extends InputHandler
{
	private final LineLayout headers;

	public ColumnSelector(CellEditController controller, LineLayout headers)
	{
		super(controller);
		this.headers = headers;
	}

	/**
	 * The layout of the column headers.
	 */
	public LineLayout getHeaders()
	{
		return headers;
	}
}
