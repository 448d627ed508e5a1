package com.selnotia.drawing;

/**
 * The geometry that a new auto shape is created with: one of the auto shape types (rectangle,
 * oval, line or text box).
 */
public class AutoShapeGeometry {

	private final short shapeType;

	public AutoShapeGeometry(short shapeType) {
		this.shapeType = shapeType;
	}

	public short getShapeType() {
		return shapeType;
	}
}
