package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;

import java.util.Hashtable;

/**
 * A VML shape that keeps its xml and the xml of its shapetype as read, so that it is written back
 * unchanged, together with the images it refers to by relationship id.
 */
public class Criteria extends DrawingObject {

	/**
	 * The kind of the shape: 20 for a form control, 11 for a checkbox.
	 */
	public int shapeType;

	public final ShapeProperties properties = new ShapeProperties();

	public boolean visible;

	private final SheetContext sheet;

	/**
	 * The field of a filter that a shape drops down for.
	 */
	public static class Field {
		/** The index of the field among the columns of the filter range. */
		public int fieldIndex;
	}

	private final Hashtable images = new Hashtable();

	private String shapeXml;

	private String shapeTypeXml;

	/**
	 * A shape of the sheet's drawing at the anchor.
	 */
	public Criteria(SheetContext sheet, ShapeAnchor anchor) {
		this.sheet = sheet;
		this.drawing = sheet.getDrawing();
		setAnchor(anchor);
	}

	/**
	 * Makes a new shape visible.
	 */
	public void init() {
		visible = true;
	}

	/**
	 * The images of the shape by relationship id.
	 */
	public Hashtable getImages() {
		return images;
	}

	public String getShapeXml() {
		return shapeXml;
	}

	public void setShapeXml(String xml) {
		this.shapeXml = xml;
	}

	/**
	 * The xml of the shapetype the shape refers to, or null to write the default one.
	 */
	public String getShapeTypeXml() {
		return shapeTypeXml;
	}

	public void setShapeTypeXml(String xml) {
		this.shapeTypeXml = xml;
	}
}
