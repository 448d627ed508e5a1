package com.selnotia.border;

import java.awt.Graphics2D;
import java.util.ArrayDeque;

/**
 * Drawing target of layout groups, drawn through java.awt.Graphics2D. Layout sizes in pixels
 * are turned into model units (twips, 1/1440 inch) with the resolution and the zoom.
 */
public class DrawContext {

	private Graphics2D graphics;

	private final ArrayDeque<Graphics2D> saved = new ArrayDeque<Graphics2D>();

	private final int resolution;

	private final double zoom;

	/**
	 * @param resolution pixels per inch
	 * @param zoom scale, 1 for 100%
	 */
	public DrawContext(Graphics2D graphics, int resolution, double zoom) {
		this.graphics = graphics;
		this.resolution = resolution;
		this.zoom = zoom;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public void saveState() {
		saved.push(graphics);
		graphics = (Graphics2D) graphics.create();
	}

	public void restoreState() {
		if (saved.isEmpty())
			return;
		graphics.dispose();
		graphics = saved.pop();
	}

	/**
	 * Narrows the clip to the bounds; restoreState brings the previous clip back.
	 */
	public void clipTo(Bounds bounds) {
		graphics.clipRect(bounds.left, bounds.top, bounds.width, bounds.height);
	}

	public int toUnitsX(int pixels) {
		return (int) Math.round(pixels * 1440.0 / (resolution * zoom));
	}

	public int toUnitsY(int pixels) {
		return toUnitsX(pixels);
	}
}
