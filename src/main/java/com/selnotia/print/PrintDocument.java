package com.selnotia.print;

import com.selnotia.drawing.Canvas;

/**
 * A document that is split into pages for the device it is printed on.
 */
public interface PrintDocument {

	/**
	 * Splits the document into pages for the canvas.
	 */
	void paginate(Canvas canvas);
}
