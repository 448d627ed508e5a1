package com.selnotia.ss;

/**
 * This class represents vector in 3D coordinates.
 * 
 */
public class Vector3D {

	/**
	 * A plain holder; all three offsets start at 0.0.
	 */
	public double offsetX;

	public double offsetY;

	public double offsetZ;

}
