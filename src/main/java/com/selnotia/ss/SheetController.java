package com.selnotia.ss;

import com.selnotia.SpreadsheetView;

import java.util.ArrayList;

/**
 * The controller of a spreadsheet component: it handles the edits made in the view of a sheet
 * model and tells its listeners of them.
 */
public class SheetController
{
	public final SheetModel model;
	private final ArrayList<SpreadsheetView.ViewListener> listeners = new ArrayList<>();

	public SheetController(SheetModel model)
	{
		this.model = model;
	}

	public void addListener(SpreadsheetView.ViewListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(SpreadsheetView.ViewListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * The listeners, in the order they were added.
	 */
	public SpreadsheetView.ViewListener[] getListeners()
	{
		return listeners.toArray(new SpreadsheetView.ViewListener[0]);
	}
}
