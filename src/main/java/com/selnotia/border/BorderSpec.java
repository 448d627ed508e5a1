package com.selnotia.border;

import com.selnotia.b.a.curve.PathPainter;

/**
 * The outline of a path: a line style and a colour. A spec with no style of its own takes the one
 * of its base.
 */
public class BorderSpec {
	public int style;
	public int color;
	public BorderSpec base;

	/**
	 * The spec in effect: this one when it has a style, else that of the base.
	 */
	public BorderSpec resolve() {
		if (style == 0 && base != null)
			return base.resolve();
		return this;
	}

	/**
	 * True when no line is drawn.
	 */
	public boolean isEmpty() {
		return style == 0;
	}

	/**
	 * Hands the painter the spec in effect to finish the outline of a side with.
	 */
	public void finish(PathPainter painter) {
		painter.paint(resolve());
	}

	public void copyFrom(BorderSpec other) {
		style = other.style;
		color = other.color;
		base = other.base;
	}
}
