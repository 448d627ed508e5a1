package com.selnotia.graphics;

import java.awt.geom.AffineTransform;

/**
 * An affine transform of drawing coordinates, as canvases and drawing code pass it around.
 */
public class Transform extends AffineTransform {

	private static final long serialVersionUID = 1L;

	public Transform() {
	}

	public Transform(Transform other) {
		super(other);
	}

	/**
	 * Makes this transform equal to the other one.
	 */
	public void setTo(Transform other) {
		setTransform(other);
	}

	/**
	 * Maps every point of the set in place.
	 */
	public void transform(PointSet points) {
		double[] xy = new double[2];
		for (int i = 0; i < points.count; i++) {
			xy[0] = points.x[i];
			xy[1] = points.y[i];
			transform(xy, 0, xy, 0, 1);
			points.x[i] = xy[0];
			points.y[i] = xy[1];
		}
	}
}
