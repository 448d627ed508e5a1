package com.selnotia.chart;

import com.selnotia.format.Canvas;
import com.selnotia.format.Size;
import com.selnotia.style.FontFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

/**
 * The drawing of one chart sheet for the layouts that draw on a Canvas: besides the state of the
 * plot renderer it lends sizes to the layouts while they place labels and tick marks (each
 * obtainSize is paired with a releaseSizes in the same call).
 */
public class ChartContext extends PlotRenderer
{
	/**
	 * The smallest gap between neighbouring labels of an axis; labels closer than this are turned.
	 */
	public int limit;

	private final ArrayList<Size> sizes = new ArrayList<Size>();
	private int sizesUsed;

	public ChartContext(ChartSheet chart, FormatSettings host)
	{
		super(chart, host);
	}

	/**
	 * Takes a size from the pool, set to zero; releaseSizes gives it back.
	 */
	public Size obtainSize()
	{
		if (sizesUsed == sizes.size())
			sizes.add(new Size());
		Size size = sizes.get(sizesUsed++);
		size.set(0, 0);
		return size;
	}

	/**
	 * Gives back the last count sizes obtained.
	 */
	public void releaseSizes(int count)
	{
		sizesUsed = Math.max(0, sizesUsed - count);
	}

	/**
	 * Sets the font of the text state on the canvas, for the labels drawn next.
	 */
	public void applyLayout(Canvas canvas, LayoutState state)
	{
		if (canvas != null && state != null)
		{
			FontFormat font = state.getMetrics();
			int style = (font.isBold() ? Font.BOLD : 0) | (font.isItalic() ? Font.ITALIC : 0);
			canvas.getGraphics().setFont(new Font(font.getFontName(), style, canvas.toPixels(font.getHeight())));
		}
	}

	/**
	 * Sets the line of the page setup on the canvas; an automatic line takes the automatic colour
	 * of colorIndex and the width of weight twips.
	 */
	public void highlight(Canvas canvas, PageSetup page, int colorIndex, int weight)
	{
		canvas.setLine(page);
		if (page.isAutomatic())
		{
			canvas.setColor(new Color(autoColor(colorIndex)));
			canvas.getGraphics().setStroke(new BasicStroke(canvas.scale(weight)));
		}
	}
}
