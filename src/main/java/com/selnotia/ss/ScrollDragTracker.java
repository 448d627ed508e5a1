/*
 * Dispatches mouse input on a SheetScrollPane. When the base dispatcher finds no handler, the
 * event is offered to the horizontal, vertical-drag and zoom handlers in that order. Copying is
 * unsupported.
 */
package com.selnotia.ss;

import com.selnotia.ui.MouseDispatcher;
import com.selnotia.ui.MouseInputHandler;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class ScrollDragTracker extends MouseDispatcher
{
	@Override
	protected Mutable newMutable(CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean findHandler(MouseInputHandler handlers[])
	{
		// The first handler whose hitTest passes goes into handlers[0]. ZoomDragHandler's hitTest
		// also records which axes it will drag, so it has to run before that handler's beginDrag.
		boolean flag = super.findHandler(handlers);
		if(!flag)
		{
			flag = true;
			if(hScrollHandler.hitTest())
				handlers[0] = hScrollHandler;
			else
			if(vScrollHandler.hitTest())
				handlers[0] = vScrollHandler;
			else
			if(zoomHandler.hitTest())
				handlers[0] = zoomHandler;
			else flag = false;
		}
		return flag;
	}

	public ScrollDragTracker(SheetScrollPane pane)
	{
		super(pane);
		sheet = pane;
		hScrollHandler = new HScrollHandler(this);
		vScrollHandler = new VScrollDragHandler(this);
		zoomHandler = new ZoomDragHandler(this);
	}

	// fields
	final transient SheetScrollPane sheet;
	transient MouseInputHandler hScrollHandler;
	transient MouseInputHandler vScrollHandler;
	transient MouseInputHandler zoomHandler;
}
