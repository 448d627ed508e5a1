package com.selnotia.drawing;

import com.selnotia.input.InputHandler;
import com.selnotia.spreadsheet.CellEditController;
import com.selnotia.spreadsheet.LineLayout;

/**
 * Handles the mouse over the row headers, where a press selects rows.
 */
public class RowSelector extends InputHandler
{
	private final LineLayout headers;

	public RowSelector(CellEditController controller, LineLayout headers)
	{
		super(controller);
		this.headers = headers;
	}

	/**
	 * The layout of the row headers.
	 */
	public LineLayout getHeaders()
	{
		return headers;
	}
}
