package com.selnotia.border;

import java.util.ArrayList;

/**
 * The handle rectangles drawn over a view, in the order they were added.
 */
public class Overlay {

	private final ArrayList<Rect> rects = new ArrayList<Rect>();

	public int size() {
		return rects.size();
	}

	public Rect get(int index) {
		return rects.get(index);
	}

	/**
	 * Adds the rectangle with the given edges; right and bottom are exclusive.
	 */
	public void add(int left, int top, int right, int bottom) {
		Rect rect = new Rect();
		rect.setEdges(left, top, right, bottom);
		rects.add(rect);
	}

	public void clear() {
		rects.clear();
	}

	/**
	 * Makes this overlay hold copies of the rectangles of other.
	 */
	public void copyFrom(Overlay other) {
		rects.clear();
		merge(other);
	}

	/**
	 * Adds copies of the rectangles of other after those of this overlay.
	 */
	public void merge(Overlay other) {
		for (int i = 0; i < other.size(); i++) {
			Rect source = other.get(i);
			add(source.left, source.top, source.right, source.bottom);
		}
	}

	/**
	 * Marks the rectangles of region as needing a repaint: they are added to this overlay.
	 */
	public void invalidate(Overlay region) {
		merge(region);
	}
}
