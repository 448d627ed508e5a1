/*
 * Supplies an ObjectFactory whose creators build nothing. Sheet objects, data streams, shape info,
 * number formats, format cells and drawings all come back as null, so callers using this factory
 * must treat null as "no object created".
 */
package com.selnotia.spreadsheet;

import com.selnotia.DataStream;
import com.selnotia.util.BaseObject;
import com.selnotia.core.DrawingOptions;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeInfo;
import com.selnotia.drawing.Drawing;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.ss.ReadContext;
import com.selnotia.graphics.Range;
import com.selnotia.util.NumberFormatPattern;
import com.selnotia.util.NumberFormatter;

import java.nio.ByteBuffer;

/**
 * Default implementation of the object factory; every method returns {@code null}.
 */
public class DefaultObjectFactory extends BaseObject implements ObjectFactory {
	public SheetObject createSheetObject(ObjectReader.Entry entry) {
		return null;
	}

	public DataStream createStream(ByteBuffer buffer, ReadContext context) {
		return null;
	}

	public ShapeInfo createShapeInfo(Shape shape, Range range) {
		return null;
	}

	public NumberFormatter createNumberFormat(NumberFormatPattern spec) {
		return null;
	}

	public FormatCell createFormatCell(FormatSource source) {
		return null;
	}

	/**
	 * The arguments are ignored, and no drawing is created for any host, options, index or flag.
	 */
	public Drawing createDrawing(DrawingHost host,
	                             DrawingOptions options, int index, boolean flag) {
		return null;
	}
}
