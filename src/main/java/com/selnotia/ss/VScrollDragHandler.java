/*
 * Handles drags on the bottom border strip. beginDrag records the pointer y and the current scroll
 * height. Each drag step passes the start height plus the pointer's travel, floored at 0, to
 * scrollByPixels.
 */
package com.selnotia.ss;

import com.selnotia.ui.MouseInputHandler;

class VScrollDragHandler extends MouseInputHandler
{
	@Override
	public boolean beginDrag()
	{
		startPos = y();
		startTop = ((SheetScrollPane)getPane()).getScrollHeight();
		return true;
	}

	@Override
	public boolean hitTest()
	{
		ScrollDragTracker sp = (ScrollDragTracker)dispatcher;
		SheetScrollPane sv = (SheetScrollPane)getPane();

		return sv.borderRect.contains(x(), y());
	}

	@Override
	public boolean drag()
	{
		SheetScrollPane sv = (SheetScrollPane)getPane();

		// For example, a start height of 100 dragged down 20 with 16-pixel rows gives (120 + 8) /
		// 16 = 8 rows.
		sv.scrollByPixels(Math.max(startTop + y() - startPos, 0));
		return true;
	}

	VScrollDragHandler(ScrollDragTracker sp)
	{
		super(sp, (short)5, true);
	}

	// fields
	private int startPos;
	private int startTop;
}
