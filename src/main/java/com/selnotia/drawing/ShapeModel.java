package com.selnotia.drawing;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The drawing objects of a sheet as one model: the group that holds the top-level shapes, the
 * registry of the shapes in it, the source of new shape ids, and whether it changed since it
 * was last written.
 */
public class ShapeModel {

	/**
	 * The group that holds the top-level shapes.
	 */
	public ShapeGroup content;

	private final Registry registry = new Registry();

	private final IdSource idSource = new IdSource();

	private boolean modified;

	public Registry getRegistry() {
		return registry;
	}

	public IdSource getIdSource() {
		return idSource;
	}

	public void markModified() {
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Takes the id counter and the modified state of source; the shapes come with its content.
	 */
	public void copyFrom(ShapeModel source, CopyInfo copyInfo) {
		idSource.next = source.idSource.next;
		modified = source.modified;
	}

	/**
	 * The shapes of a model, each registered once. A shape registered in a model whose content
	 * belongs to a sheet joins the sheet's layer: the sheet gives it its object and lists it, and
	 * drops it again when it is unregistered.
	 */
	public class Registry {

		private final ArrayList<Shape> shapes = new ArrayList<Shape>();

		public void register(Shape shape) {
			if (shapes.contains(shape))
				return;
			shapes.add(shape);
			DrawingOwner owner = content != null ? content.sheet : null;
			if (owner == null)
				return;
			if (content instanceof ShapeLayer)
				shape.layer = (ShapeLayer) content;
			if (shape.sheet == null)
				shape.sheet = owner;
			owner.register(shape);
			shape.shapeObject = shape.object;
			shape.content = shape.object;
			shape.owner = shape.object;
			shape.setIndexed(shape.parent == content);
			owner.attach(shape);
		}

		public void unregister(Shape shape) {
			if (!shapes.remove(shape))
				return;
			DrawingOwner owner = content != null ? content.sheet : null;
			if (owner != null && shape.object != null)
				owner.detach(shape);
		}
	}

	/**
	 * Hands out shape ids in ascending order, starting at 1.
	 */
	public static class IdSource {

		private int next = 1;

		public int nextId() {
			return next++;
		}
	}
}
