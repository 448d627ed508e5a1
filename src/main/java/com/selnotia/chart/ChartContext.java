package com.selnotia.chart;

import com.selnotia.format.Bounds;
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

	/**
	 * Axis titles are laid out and drawn while set.
	 */
	public boolean visible = true;

	/**
	 * Space kept between an axis title and the labels of its axis: across for a vertical axis,
	 * down for a horizontal one.
	 */
	public int compactGap;

	public int normalGap;

	private final Layout layout = new Layout();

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
	 * Makes a size no larger than the chart: x is cut to its width and y to its height.
	 */
	public void clampTo(com.selnotia.style.Point size)
	{
		size.x = Math.min(size.x, width);
		size.y = Math.min(size.y, height);
	}

	/**
	 * The area of the chart as Bounds, for the layouts that draw on a Canvas.
	 */
	public Bounds getBounds()
	{
		Bounds bounds = new Bounds();
		bounds.setBounds(originX, originY, width, height);
		return bounds;
	}

	/**
	 * The settings the labels and titles of the axes are laid out with.
	 */
	public Layout getLayout()
	{
		return layout;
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

	/**
	 * How the labels and titles of the axes are laid out: the turning of labels that overlap, and
	 * the gap titles keep from the labels.
	 */
	public static class Layout
	{
		private final Options options = new Options();

		private final Style style = new Style();

		public Options getOptions()
		{
			return options;
		}

		public Style getStyle()
		{
			return style;
		}
	}

	/**
	 * Labels that overlap are turned while enabled is set, by step degrees at a time up to 90
	 * (45 turns them first to 45 degrees, then upright, as spreadsheet charts do); a step must
	 * divide 90.
	 */
	public static class Options
	{
		private boolean enabled = true;

		private int step = 45;

		public boolean isEnabled()
		{
			return enabled;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public int getStep()
		{
			return step;
		}

		public void setStep(int step)
		{
			this.step = step;
		}
	}

	/**
	 * Whether a title keeps the gap of its axis (compactGap or normalGap) from the labels.
	 */
	public static class Style
	{
		private boolean gap = true;

		public boolean hasGap()
		{
			return gap;
		}

		public void setGap(boolean gap)
		{
			this.gap = gap;
		}
	}
}
