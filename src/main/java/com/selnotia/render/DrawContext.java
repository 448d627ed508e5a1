package com.selnotia.render;

import com.selnotia.graphics.Transform;

/**
 * Context of a graphics target; it makes the transforms that drawing code works with.
 */
public interface DrawContext {

	/**
	 * A new identity transform.
	 */
	public Transform createTransform();
}
