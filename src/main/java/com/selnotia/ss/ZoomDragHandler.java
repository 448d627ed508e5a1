/*
 * Handles drags on the split handles. hitTest sets dragX inside clipRect and dragY inside
 * focusRect, and both can be set at once. These flags decide what beginDrag records and whether
 * drag moves the split column through setHorizontalPixel or the split rows through
 * scrollToPixelChecked.
 */
package com.selnotia.ss;

import com.selnotia.ui.MouseInputHandler;

class ZoomDragHandler extends MouseInputHandler
{
	@Override
	public boolean beginDrag()
	{
		if(dragX)
		{
			startX = x();
			startLeft = ((SheetScrollPane)getPane()).getScrollWidth();
		}
		if(dragY)
		{
			startY = y();
			startTop = ((SheetScrollPane)getPane()).getDataHeight();
		}
		return true;
	}

	@Override
	public boolean hitTest()
	{
		ScrollDragTracker sp = (ScrollDragTracker)dispatcher;
		SheetScrollPane sv = (SheetScrollPane)getPane();

		dragX = sv.clipRect.contains(x(), y());
		dragY = sv.focusRect.contains(x(), y());
		return dragX || dragY;
	}

	@Override
	public boolean drag()
	{
		SheetScrollPane sv = (SheetScrollPane)getPane();

		if(dragX)
			sv.setHorizontalPixel(startLeft + x() - startX);
		if(dragY)
			sv.scrollToPixelChecked(startTop + y() - startY);
		return true;
	}

	@Override
	public boolean onDoubleClick()
	{
		SheetScrollPane sv = (SheetScrollPane)getPane();

		// A double-click recentres the split column at half the data width, and only when the
		// column handle was hit.
		if(dragX)
			sv.setScrollRatio(0.5D);
		return true;
	}

	@Override
	public short getCursorType()
	{
		// Cursor code 14 when both handles were hit, 3 for the column handle alone, otherwise 5.
		return dragX 
			? (dragY ? (short)14 : (short)3)
			: (short)5;
	}

	// fields
	private boolean dragX;
	private boolean dragY;
	private int startX;
	private int startLeft;
	private int startY;
	private int startTop;

	ZoomDragHandler(ScrollDragTracker sp)
	{
		super(sp, (short)14, true);
	}
}
