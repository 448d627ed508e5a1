package com.selnotia.graphics;

/**
 * Drawing surface that pages are printed on: a transform that save and restore bracket.
 */
public interface Canvas {

	/**
	 * Keeps the current state; restore brings it back.
	 */
	public void save();

	public void restore();

	public void setTransform(Transform transform);
}
