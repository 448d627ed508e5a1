package com.selnotia.border;

/**
 * A shape's box given by two opposite corners: the start point x1, y1 and the end point x2, y2.
 */
public class Box {

	public int x1;

	public int y1;

	public int x2;

	public int y2;
}
