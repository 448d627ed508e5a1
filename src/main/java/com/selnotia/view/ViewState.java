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
}
