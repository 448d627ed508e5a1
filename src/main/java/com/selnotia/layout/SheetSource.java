package com.selnotia.layout;

import com.selnotia.border.Graphics2;
import com.selnotia.util.FormatEnv;

/**
 * A sheet that an image view shows: its format environment, and the painting of its cells.
 */
public interface SheetSource
{
	FormatEnv getFormatEnv();

	/**
	 * Paints the sheet from its first cell into the area x, y, width, height of the surface at
	 * zoom percent, with the background, the grid lines and the headings where asked.
	 */
	void paint(Graphics2 g2, int x, int y, int width, int height, int zoom, boolean background, boolean gridLines,
			boolean headings);
}
