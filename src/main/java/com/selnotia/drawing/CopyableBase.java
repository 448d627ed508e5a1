package com.selnotia.drawing;

import com.selnotia.ShapeKey;
import com.selnotia.style.IntRect;

/**
 * A cell of the layout cache of a painter: the layout of one shape in given bounds, kept under
 * the key of that shape and those bounds. Shapes of kind 1 are kept together with their group.
 */
public class CopyableBase extends ShapeKey {

	public CopyableBase(Shape shape, IntRect bounds) {
		set(shape.kind == 1 ? shape.group : null, shape, new IntRect(bounds));
	}
}
