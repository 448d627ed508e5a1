package com.selnotia.chart;

/**
 * The selection mark of a chart element: whether the element can be selected, whether its mark
 * is shown, and a flag the element keeps until it is selected again.
 */
public class SelectionHandle
{
	private boolean selectable = true;

	private boolean shown = true;

	private boolean flagged;

	public boolean isSelectable()
	{
		return selectable;
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}

	public boolean isShown()
	{
		return shown;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}

	public void clearFlag()
	{
		flagged = false;
	}

	/**
	 * Takes the settings of the other handle.
	 */
	public void copyFrom(SelectionHandle other)
	{
		selectable = other.selectable;
		shown = other.shown;
		flagged = other.flagged;
	}
}
