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

import java.nio.ByteBuffer;

/**
 * The objects that the program adds to a sheet: the handlers of the records it reads, the
 * extension of the book, the objects, controls and drawing views it makes, and the format
 * handler of a format context.
 */
public interface SheetHooks
{
	SheetObject createRecordHandler(ObjectReader.Entry entry);

	BookExtension getBookExtension();

	DataStream readObject(ByteBuffer buffer, ReadContext context);

	Control createControl(HitIterator view, ControlContext context, int index, boolean flag);

	ShapeInfo createDrawingView(DrawingObject draw, Range range);

	FormatHandler createFormatHandler(FormatContext formatContext);
}
