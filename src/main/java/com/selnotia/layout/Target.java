package com.selnotia.layout;

import com.selnotia.border.Overlay;

/**
 * What a selection tracker selects: an object of a type, with a value and a name, that draws its
 * selection handles.
 */
public interface Target {

	short getType();

	Object getValue();

	String getName();

	/**
	 * Writes the anchor point of the target into the first two entries of bounds; a target without
	 * one leaves them as they are.
	 */
	void applyBounds(int[] bounds);

	/**
	 * Whether the target has items to draw handles for.
	 */
	boolean hasItems();

	/**
	 * Whether the target selects nothing.
	 */
	boolean isEmpty();

	/**
	 * The style the target has under the key, or null when it has none.
	 */
	Style getStyleFor(StyleKey key);

	/**
	 * Adds the handle rectangles of the target to the overlay.
	 */
	void drawAll(Overlay overlay);
}
