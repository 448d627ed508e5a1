package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The place of a shape in its sheet's drawing: the sheet that holds it, its index there, its
 * z-order, and the shapes registered with it.
 */
public class ShapeContainer {

	/**
	 * Index of the shape in the sheet's drawing.
	 */
	public int index;

	private final DrawingOwner sheet;

	private final ArrayList<Shape> shapes = new ArrayList<Shape>();

	private int zOrder;

	public ShapeContainer(DrawingOwner sheet) {
		this.sheet = sheet;
	}

	public DrawingOwner getSheet() {
		return sheet;
	}

	public int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	/**
	 * Adds the shape, once.
	 */
	public void register(Shape shape) {
		if (!shapes.contains(shape))
			shapes.add(shape);
	}

	public int getShapeCount() {
		return shapes.size();
	}

	public Shape getShape(int index) {
		return shapes.get(index);
	}
}
