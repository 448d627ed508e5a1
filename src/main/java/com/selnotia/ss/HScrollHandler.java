package com.selnotia.ss;

import com.selnotia.ui.MouseInputHandler;

/**
 * A drag on frameRect, the handle right of the frozen caption, resizes the caption. The new width
 * is the starting width plus pointer travel, clamped at 0.
 */
class HScrollHandler extends MouseInputHandler
{
	@Override
	public boolean hitTest()
	{
		SheetScrollPane sv = (SheetScrollPane)getPane();

		return sv.frameRect.contains(x(), y());
	}

	@Override
	public boolean beginDrag()
	{
		startPos = x();
		startWidth = ((SheetScrollPane)getPane()).getVisibleRows();
		return true;
	}

	@Override
	public boolean drag()
	{
		SheetScrollPane sv = (SheetScrollPane)getPane();

		sv.setTopRow(Math.max(startWidth + x() - startPos, 0));
		return true;
	}

	HScrollHandler(ScrollDragTracker sp)
	{
		super(sp, (short)3, true);
	}

	// fields
	private int startPos;
	private int startWidth;
}
