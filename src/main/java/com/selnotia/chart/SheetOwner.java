package com.selnotia.chart;

import com.selnotia.style.Box;

/**
 * The pair of axis nodes that run out at an angle from one point (SheetViewport), as the axes of
 * a radar plot do: the renderer they are laid out on, the frame they run out from (its origin the
 * point, its extent their length), which of them draws its lines, and whether the pair is locked
 * against moving. Each node lays out its point and then the matching point of the other.
 */
class SheetOwner
{
	final PlotRenderer model;

	final Box frame = new Box();

	private SheetViewport first;

	private SheetViewport second;

	private boolean locked;

	SheetOwner(PlotRenderer model)
	{
		this.model = model;
	}

	/**
	 * Sets the pair; the first node draws the lines.
	 */
	void setViewports(SheetViewport first, SheetViewport second)
	{
		this.first = first;
		this.second = second;
	}

	SheetViewport getOtherViewport(SheetViewport node)
	{
		return node == first ? second : first;
	}

	boolean showsLines(SheetViewport node)
	{
		return node == first;
	}

	boolean isLocked()
	{
		return locked;
	}
}
