package com.selnotia.ss;

/**
 * Properties of a VML shape that are written back with it: its shape type (20 for a form control,
 * 11 for a checkbox).
 */
public class ShapeProperties {

	public int shapeType;
}
