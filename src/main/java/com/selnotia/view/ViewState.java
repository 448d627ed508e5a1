package com.selnotia.view;

import com.selnotia.pool.SelectionList;

/**
 * State that a view keeps for the sheet it shows; a view makes its own when it is created. It
 * holds the zoom the sheet is shown at and the objects selected in it.
 */
public class ViewState
{
	private int zoom = 100;
	private final SelectionList selection = new SelectionList();
	private Object activeEditor;
	private boolean frozen;
	private boolean active;

	/**
	 * The zoom in percent; 100 shows the sheet at its own size.
	 */
	public int getZoom()
	{
		return zoom;
	}

	public void setZoom(int zoom)
	{
		this.zoom = zoom;
	}

	/**
	 * The objects selected in the view.
	 */
	public SelectionList getSelection()
	{
		return selection;
	}

	/**
	 * The editor working in the view at present, or null.
	 */
	public Object getActiveEditor()
	{
		return activeEditor;
	}

	public void setActiveEditor(Object activeEditor)
	{
		this.activeEditor = activeEditor;
	}

	/**
	 * Whether the view has frozen panes.
	 */
	public boolean isFrozen()
	{
		return frozen;
	}

	public void setFrozen(boolean frozen)
	{
		this.frozen = frozen;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
