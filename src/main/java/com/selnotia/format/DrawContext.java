package com.selnotia.format;

import com.selnotia.util.TextBuffer;

/**
 * Drawing target of chart shapes: clipping, saved states and text output.
 */
public interface DrawContext {

	/**
	 * Narrows the clip to the bounds; restoreState brings the previous clip back.
	 */
	public void clip(Bounds bounds);

	public void saveState();

	public void restoreState();

	/**
	 * Draws the text inside the bounds with the format's font; flags select the layout options.
	 */
	public void drawText(TextBuffer text, Bounds bounds, CellFormat format, long flags);
}
