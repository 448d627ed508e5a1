package com.selnotia.ss;

import com.selnotia.DataObject;
import com.selnotia.book.BookExtension;
import com.selnotia.control.ControlContext;
import com.selnotia.control.ControlSupport;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.DrawingView;
import com.selnotia.ss.ReadContext;
import com.selnotia.link.LinkHelper;
import com.selnotia.tool.Control;

import java.nio.ByteBuffer;

/**
 * SheetHooks whose every factory and reader returns null, so callers get no handler, extension,
 * object, control, view or format handler.
 */
public class NullSheetHooks extends ControlSupport implements SheetHooks
{
	public RecordHandler createRecordHandler(RecordReader.Event rEvent)
	{
		return null;
	}

	public BookExtension getBookExtension()
	{
		return null;
	}

	public DataObject readObject(ByteBuffer bytebuffer, ReadContext formatcontext)
	{
		return null;
	}

	public Control createControl(HitIterator view, ControlContext controlcontext, int i, boolean flag)
	{
		return null;
	}

	public DrawingView createDrawingView(DrawingObject draw, LinkHelper linkHelper)
	{
		return null;
	}

	public FormatHandler createFormatHandler(FormatContext formatContext)
	{
		return null;
	}
}
