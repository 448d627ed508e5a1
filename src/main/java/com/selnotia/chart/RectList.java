package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;

import java.util.ArrayList;

/**
 * The up bars (kind 17) or the down bars (kind 18) of the line series of a group: boxes filled and
 * framed in the format of their kind. reset empties the list for a new layout and keeps its
 * boxes for reuse; clear drops them.
 */
class RectList
{
	private final short kind;

	private ChartFormat format;

	private final ArrayList<Box> boxes = new ArrayList<Box>();

	private int count;

	RectList(BarLayoutHelper owner, short kind)
	{
		this.kind = kind;
	}

	void setFormat(ChartFormat format)
	{
		this.format = format;
	}

	void clear()
	{
		boxes.clear();
		count = 0;
	}

	void reset()
	{
		count = 0;
	}

	/**
	 * Adds a box, at x, y, width by height, and gives it for its caller to trim.
	 */
	Box addRect(int x, int y, int width, int height)
	{
		if (count == boxes.size())
			boxes.add(new Box());
		Box box = boxes.get(count++);
		box.setBounds(x, y, width, height);
		return box;
	}

	/**
	 * Fills and frames the boxes; an automatic fill takes the automatic colour of the kind's
	 * place, up bars first.
	 */
	void draw(RenderContext ctx)
	{
		if (ctx == null || format == null)
			return;
		for (int i = 0; i < count; i++)
		{
			Box box = boxes.get(i);
			PlotRenderer.applyFill(ctx, format.getFill(), kind - 17);
			PlotRenderer.drawBox(ctx, box, true);
			PlotRenderer.applyLine(ctx, format.getFrame());
			PlotRenderer.drawBox(ctx, box, false);
		}
	}
}
