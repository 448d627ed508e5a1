package com.selnotia.ss;

import com.selnotia.SpreadsheetView;
import com.selnotia.ViewPeer;

import java.util.ArrayList;

/**
 * The view model of a sheet shown in the spreadsheet component: the sheet it shows, the peer
 * that shows it, the container that holds its sheets, and the listeners told of its changes.
 */
public class SheetModel
{
	private final SheetEngine sheet;
	private final ViewPeer peer;
	private final ArrayList<SpreadsheetView.ViewListener> listeners = new ArrayList<>();
	private SheetContainer controller;
	private int updateLocks;
	private boolean designMode;
	private boolean selectionLocked;

	public SheetModel(SheetEngine sheet, ViewPeer peer)
	{
		this.sheet = sheet;
		this.peer = peer;
	}

	public void setController(SheetContainer controller)
	{
		this.controller = controller;
	}

	/**
	 * The container of the sheets, or null before the model is bound to one.
	 */
	public SheetContainer getContainer()
	{
		return controller;
	}

	public Sheet getSheet()
	{
		return (Sheet) sheet;
	}

	public Sheet getActiveSheet()
	{
		return getSheet();
	}

	public Workbook getWorkbook()
	{
		return getSheet().getWorkbook();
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
	 * Holds back the updates of the view until as many unlockUpdates calls follow.
	 */
	public void lockUpdates()
	{
		updateLocks++;
	}

	public void unlockUpdates()
	{
		if (updateLocks > 0)
			updateLocks--;
	}

	public boolean isDesignMode()
	{
		return designMode;
	}

	public void setDesignMode(boolean designMode)
	{
		this.designMode = designMode;
	}

	public boolean isSelectionLocked()
	{
		return selectionLocked;
	}

	public void setSelectionLocked(boolean selectionLocked)
	{
		this.selectionLocked = selectionLocked;
	}
}
