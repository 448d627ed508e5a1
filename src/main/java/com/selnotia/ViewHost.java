package com.selnotia;

import com.selnotia.border.Graphics2;

/**
 * A view that renders its content into a drawing surface of a given size, as an image exporter
 * asks it to.
 */
public interface ViewHost
{
	boolean renderTo(Graphics2 g2, int width, int height);
}
