/*
 * Draws a text buffer into bounds using a held cell format and draw flags. The call may resize the
 * bounds, and renderShape can shrink them back to their original size. With no text, the bounds
 * collapse to zero size.
 */
package com.selnotia.chart;

import com.selnotia.format.Bounds;
import com.selnotia.format.CellFormat;
import com.selnotia.format.DrawContext;
import com.selnotia.util.TextBuffer;

public class ShapeDrawer
{
	private CellFormat format;

	private long flags;

	private boolean clipToBounds;

	CellFormat getFormat() {
		return this.format;
	}

	void setFlags(long flags, boolean clipToBounds) {
		this.flags = flags;
		this.clipToBounds = clipToBounds;
	}

	/**
	 * Reuses one owned format object, creating it only on first use, and copies the given format's
	 * content into it; setFormat instead keeps the caller's object.
	 */
	CellFormat copyFormat(CellFormat format) {
		if (this.format == null) {
			this.format = new CellFormat();
		}
		this.format.copy(format, null);
		return this.format;
	}

	void setFormat(CellFormat format) {
		this.format = format;
	}

	void renderShape(DrawContext g, final Bounds bounds, TextBuffer buf) {
		if (buf != null && buf.length() > 0) {
			// x_old holds the width and w_old the height before drawing.
			int x_old = bounds.width;
			int w_old = bounds.height;
			g.drawText(buf, bounds, this.format, this.flags);
			// the text grew the bounds: shrink back and redraw if needed
			if (this.clipToBounds && (bounds.width > x_old || bounds.height > w_old)) {
				bounds.width = Math.min(bounds.width, x_old);
				bounds.height = Math.min(bounds.height, w_old);
				if (this.format.isWrapText()) {
					// The redraw uses this fixed flag value in place of the held flags.
					g.drawText(buf, bounds, this.format, 67108864L);
				}
			}
		} else {
			// Zero size signals that nothing was drawn.
			bounds.height = 0;
			bounds.width = 0;
		}
	}
}
