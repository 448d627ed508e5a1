package com.selnotia;

import com.selnotia.drawing.Shape;
import com.selnotia.style.IntRect;

/**
 * The key that the cached layout of a shape is found by: the shape, the group it is laid out
 * with (for shapes kept together with their group) and the bounds it is laid out in. Two keys
 * are equal when they name the same shape and group and equal bounds.
 */
public class ShapeKey {

	protected Shape group;

	protected Shape shape;

	protected IntRect bounds;

	public void set(Shape group, Shape shape, IntRect bounds) {
		this.group = group;
		this.shape = shape;
		this.bounds = bounds;
	}

	public void set(Shape shape, IntRect bounds) {
		set(null, shape, bounds);
	}

	/**
	 * Forgets the shape, group and bounds, so that the key keeps none of them alive.
	 */
	public void reset() {
		set(null, null, null);
	}

	public Shape getShape() {
		return shape;
	}

	public Shape getGroup() {
		return group;
	}

	public IntRect getBounds() {
		return bounds;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ShapeKey))
			return false;
		ShapeKey key = (ShapeKey) other;
		if (key.shape != shape || key.group != group)
			return false;
		if (bounds == null || key.bounds == null)
			return bounds == key.bounds;
		return bounds.sameAs(key.bounds);
	}

	@Override
	public int hashCode() {
		int hash = System.identityHashCode(shape) * 31 + System.identityHashCode(group);
		if (bounds != null)
			hash = hash * 31 + ((bounds.left * 31 + bounds.top) * 31 + bounds.right) * 31 + bounds.bottom;
		return hash;
	}
}
