package com.selnotia;

import com.selnotia.drawing.Canvas;
import com.selnotia.style.IntRect;

/**
 * The canvas of a print device: besides what a canvas draws, it draws pictures, such as those
 * of page headers and footers.
 */
public abstract class PrintGraphics extends Canvas
{
	/**
	 * @param resolution pixels per inch of the device
	 */
	protected PrintGraphics(int resolution)
	{
		super(resolution);
	}

	/**
	 * Draws the picture scaled into bounds.
	 */
	public abstract void drawImage(PictureImage image, IntRect bounds);
}
