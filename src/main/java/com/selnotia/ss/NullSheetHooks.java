/*
 * Implements SheetHooks with six methods that each ignore their arguments and return null, keeping
 * no state, so one instance can serve any number of callers.
 */
package com.selnotia.ss;

import com.selnotia.DataStream;
import com.selnotia.book.BookExtension;
import com.selnotia.control.ControlContext;
import com.selnotia.controls.Control;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.ShapeInfo;
import com.selnotia.graphics.Range;
import com.selnotia.spreadsheet.ObjectReader;
import com.selnotia.spreadsheet.SheetObject;
import com.selnotia.ss.ReadContext;
import com.selnotia.util.BaseObject;

import java.nio.ByteBuffer;

/**
 * SheetHooks whose every factory and reader returns null, so callers get no handler, extension,
 * object, control, view or format handler.
 */
public class NullSheetHooks extends BaseObject implements SheetHooks
{
	public SheetObject createRecordHandler(ObjectReader.Entry rEvent)
	{
		return null;
	}

	public BookExtension getBookExtension()
	{
		return null;
	}

	public DataStream readObject(ByteBuffer bytebuffer, ReadContext formatcontext)
	{
		// The buffer is not read, so its position is left where the caller put it.
		return null;
	}

	public Control createControl(HitIterator view, ControlContext controlcontext, int i, boolean flag)
	{
		// The int and boolean arguments are ignored, so no value of them yields a control.
		return null;
	}

	public ShapeInfo createDrawingView(DrawingObject draw, Range linkHelper)
	{
		return null;
	}

	public FormatHandler createFormatHandler(FormatContext formatContext)
	{
		return null;
	}
}
