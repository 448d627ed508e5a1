package com.selnotia.spreadsheet;

import com.selnotia.common.Bounds;
import com.selnotia.drawing.Shape;

/**
 * The drawing of a sheet, as the control parser and writer see it: the shapes it holds and the
 * layout that places them on the cells. The sheet hands it in.
 */
public interface DrawingContext
{
	/**
	 * The layout of the drawing.
	 */
	Layout getContainer();

	void add(Shape shape);

	/**
	 * Brings the drawing up to date after shapes were added.
	 */
	void update();

	/**
	 * Puts the pixel bounds of the client anchor into bounds.
	 */
	void computeBounds(ControlProps anchor, Bounds bounds);

	/**
	 * The layout of the shapes of a drawing.
	 */
	public interface Layout
	{
		/**
		 * Readies the layout for shapes to be added.
		 */
		void prepare();
	}
}
