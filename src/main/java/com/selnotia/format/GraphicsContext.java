package com.selnotia.format;

import java.awt.Graphics;

/**
 * The graphics that a surface is painted with, and whether its drawing is left unscaled.
 */
public class GraphicsContext {
	private Graphics graphics;
	private boolean unscaled;

	public GraphicsContext(Graphics graphics, boolean unscaled) {
		this.graphics = graphics;
		this.unscaled = unscaled;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public boolean isUnscaled() {
		return unscaled;
	}

	/**
	 * Lets the context paint with other graphics, so a recycled context is used again.
	 */
	public void reset(Graphics graphics, boolean unscaled) {
		this.graphics = graphics;
		this.unscaled = unscaled;
	}
}
