package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;

/**
 * A drawing shape that carries an object of the sheet, such as a chart, a drop-down or a form
 * control; its object type tells which.
 */
public class Format extends Shape {

	/** Whether the object can be used, such as a form control that is not greyed out. */
	public boolean enabled;

	public Format() {
	}

	protected Format(com.selnotia.drawing.ShapeModel model, com.selnotia.drawing.ShapeAnchor anchor, short kind) {
		super(model, anchor, kind);
	}

	/**
	 * The number of formulas the object holds, such as the cells a control is linked to; none for
	 * an object without formulas.
	 */
	public int getDrawObjectCount() {
		return 0;
	}

	/**
	 * Formula index of the object, or null.
	 */
	public DrawObject getDrawObject(int index) {
		return null;
	}

	/**
	 * The holder of formula index, through which a copy or a rebuild swaps the formula; or null.
	 */
	public DrawObjectMapper getMapper(int index) {
		return null;
	}

	/**
	 * The width of the object on its sheet in twips, from its anchor.
	 */
	public int getWidthTwips() {
		com.selnotia.style.DoubleRect bounds = new com.selnotia.style.DoubleRect();
		getSheet().getOwner().getScaledBounds(getAnchor(), bounds);
		// scaled bounds are in EMU, 635 to a twip
		return (int) Math.round((bounds.right - bounds.left) / 635.0);
	}

	/**
	 * The sheet that the shape belongs to.
	 */
	public SheetImpl getSheet() {
		return SheetImpl.fromRef(sheet);
	}
}
