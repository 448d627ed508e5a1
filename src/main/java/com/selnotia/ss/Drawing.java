package com.selnotia.ss;

import com.selnotia.drawing.DrawingLayer;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.style.DoubleRect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drawing of a worksheet as the VML import fills it: its shapes, the worksheet it belongs to,
 * and the column widths and row heights that cell anchors are measured with.
 */
public class Drawing extends com.selnotia.drawing.Drawing {

	private final Owner owner;

	private final ArrayList<DrawingObject> shapes = new ArrayList<DrawingObject>();

	private final HashMap<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();

	private final HashMap<Integer, Integer> rowHeights = new HashMap<Integer, Integer>();

	private final int defaultColumnWidth;

	private final int defaultRowHeight;

	/**
	 * @param defaultColumnWidth width in twips of a column without a width of its own
	 * @param defaultRowHeight height in twips of a row without a height of its own
	 */
	public Drawing(DrawingLayer document, DrawingHost host, Owner owner, int defaultColumnWidth, int defaultRowHeight) {
		super(document, host);
		this.owner = owner;
		this.defaultColumnWidth = defaultColumnWidth;
		this.defaultRowHeight = defaultRowHeight;
	}

	public Owner getOwner() {
		return owner;
	}

	public void addShape(DrawingObject shape) {
		shapes.add(shape);
	}

	public int getShapeCount() {
		return shapes.size();
	}

	public DrawingObject getShape(int index) {
		return shapes.get(index);
	}

	public void setColumnWidth(int col, int twips) {
		columnWidths.put(col, twips);
	}

	public void setRowHeight(int row, int twips) {
		rowHeights.put(row, twips);
	}

	/**
	 * Puts the widths of the anchor's first and last columns and the heights of its first and
	 * last rows, in twips, into the sizes.
	 */
	public void measure(ShapeAnchor anchor, DoubleRect sizes) {
		sizes.leftWidth = width(anchor.getFirstCol());
		sizes.rightWidth = width(anchor.getLastCol());
		sizes.topHeight = height(anchor.getFirstRow());
		sizes.bottomHeight = height(anchor.getLastRow());
	}

	private int width(int col) {
		Integer width = columnWidths.get(col);
		return width != null ? width : defaultColumnWidth;
	}

	private int height(int row) {
		Integer height = rowHeights.get(row);
		return height != null ? height : defaultRowHeight;
	}

	/**
	 * The worksheet a drawing belongs to; it makes its shapes ready before new ones are added.
	 */
	public interface Owner {

		public void prepareShapes();
	}
}
