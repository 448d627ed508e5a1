package com.selnotia.drawing;

import com.selnotia.DataStream;
import com.selnotia.graphics.Range;
import com.selnotia.spreadsheet.ObjectReader;
import com.selnotia.spreadsheet.SheetObject;
import com.selnotia.ss.ReadContext;

import java.nio.ByteBuffer;

/**
 * Creates the objects a sheet's drawing is read into: the sheet objects of the object records,
 * the streams their data is read from and the placement of a shape on the cells. A creator may
 * return null when it makes no object of that kind; the reader then keeps its own.
 */
public interface DrawingBase {

	SheetObject createSheetObject(ObjectReader.Entry entry);

	DataStream createStream(ByteBuffer buffer, ReadContext context);

	ShapeInfo createShapeInfo(Shape shape, Range range);
}
