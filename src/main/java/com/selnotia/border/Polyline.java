package com.selnotia.border;

/**
 * An open line through count points, kept as parallel arrays of x and y coordinates.
 */
public class Polyline {

	public int[] xs;

	public int[] ys;

	public int count;

	public Polyline() {
		xs = new int[4];
		ys = new int[4];
	}
}
