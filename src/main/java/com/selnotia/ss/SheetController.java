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
	private Object uiFactory;
	private ScrollBar hScrollBar;
	private ScrollBar vScrollBar;
	private ScrollBar freezeScrollBar;
	/**
	 * The object being dragged in the view, or null.
	 */
	public Object dragSource;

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

	/**
	 * The factory that makes the controls of the view's panes.
	 */
	public Object getUiFactory()
	{
		return uiFactory;
	}

	public void setUiFactory(Object uiFactory)
	{
		this.uiFactory = uiFactory;
	}

	public ScrollBar getHScrollBar()
	{
		return hScrollBar;
	}

	public void setHScrollBar(ScrollBar hScrollBar)
	{
		this.hScrollBar = hScrollBar;
	}

	public ScrollBar getVScrollBar()
	{
		return vScrollBar;
	}

	public void setVScrollBar(ScrollBar vScrollBar)
	{
		this.vScrollBar = vScrollBar;
	}

	public ScrollBar getFreezeScrollBar()
	{
		return freezeScrollBar;
	}

	public void setFreezeScrollBar(ScrollBar freezeScrollBar)
	{
		this.freezeScrollBar = freezeScrollBar;
	}

	/**
	 * The scroll bars were placed again: the view is repainted.
	 */
	public void scrollBarsChanged()
	{
		model.repaint();
	}
}
