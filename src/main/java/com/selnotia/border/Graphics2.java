package com.selnotia.border;

import com.selnotia.render.ImageOptions;
import com.selnotia.util.FormatEnv;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A drawing surface over a java.awt Graphics, as the spreadsheet component paints with it.
 * Surfaces are pooled: init binds one to the component and the graphics it paints on, reset
 * unbinds it, and next links the free surfaces of a pool.
 */
public abstract class Graphics2
{
	/** The next free surface of the pool that holds this one, or null. */
	public Graphics2 next;

	protected Component component;
	protected Graphics graphics;
	protected ImageOptions imageOptions;
	protected boolean snap;
	protected FormatEnv env;

	/**
	 * Binds the surface to the component and graphics it paints on; snap puts coordinates on
	 * whole device pixels.
	 */
	public void init(Component component, Graphics graphics, ImageOptions imageOptions, boolean snap, FormatEnv env)
	{
		this.component = component;
		this.graphics = graphics;
		this.imageOptions = imageOptions;
		this.snap = snap;
		this.env = env;
	}

	/**
	 * Unbinds the surface, so that the pool can hand it out again.
	 */
	public void reset()
	{
		component = null;
		graphics = null;
		imageOptions = null;
		snap = false;
		env = null;
	}

	public Component getComponent()
	{
		return component;
	}

	public Graphics getGraphics()
	{
		return graphics;
	}

	public FormatEnv getFormatEnv()
	{
		return env;
	}

	/**
	 * Fills the handle rectangles of the overlay, placed at x, y of the surface; handles outside the
	 * area of the given width and height are left out.
	 */
	public void drawHandles(Overlay overlay, int x, int y, int width, int height)
	{
		if (graphics == null)
			return;
		for (int i = 0; i < overlay.size(); i++)
		{
			Rect handle = overlay.get(i);
			if (handle.intersects(0, 0, width, height))
				graphics.fillRect(x + handle.left, y + handle.top, handle.width, handle.height);
		}
	}
}
