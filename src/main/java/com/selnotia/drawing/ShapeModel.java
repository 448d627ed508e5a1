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
	 * The shapes of a model, each registered once.
	 */
	public static class Registry {

		private final ArrayList<Shape> shapes = new ArrayList<Shape>();

		public void register(Shape shape) {
			if (!shapes.contains(shape))
				shapes.add(shape);
		}

		public void unregister(Shape shape) {
			shapes.remove(shape);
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
