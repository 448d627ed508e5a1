package com.selnotia.chart;

import com.selnotia.style.Box;
import com.selnotia.style.RenderContext;

/**
 * Places and draws the marker of a data point: drawPattern sizes the marker box around the point,
 * renderPattern draws the marker symbol of the format in its box, in the marker's line and fill.
 * The renderer of a chart keeps one, whose point arrays the polygon symbols are built in.
 */
public class PatternRenderer
{
	/**
	 * The size of a marker whose format sets none (the smallest size a format can set is 2).
	 */
	static final int DEFAULT_SIZE = 5;

	private final int[] xs = new int[5];

	private final int[] ys = new int[5];

	/**
	 * Puts the box at the point, without size: a blank point has no marker.
	 */
	public static void setOrigin(Box box, int x, int y)
	{
		box.setBounds(x, y, 0, 0);
	}

	/**
	 * Sizes the box to the marker of the format with the index, centred on (x, y); a size of -1
	 * takes the size of the marker format.
	 */
	public static void drawPattern(RenderContext g, CellFormat format, Box box, int index, int x, int y, int size)
	{
		if (size < 0)
		{
			size = format.createHandle(index).getSize();
			if (size <= 0)
				size = DEFAULT_SIZE;
		}
		box.setBounds(x - size / 2, y - size / 2, size, size);
	}

	/**
	 * Draws the marker symbol of the format with the index in the box. An automatic marker is drawn
	 * as a square; symbol 0 draws nothing.
	 */
	public void renderPattern(RenderContext g, CellFormat format, Box box, int index)
	{
		CellFormat.FormatHandle handle = format.createHandle(index);
		short symbol = handle.isAutomatic() ? 1 : handle.getSymbol();
		if (symbol == 0 || box.isEmpty())
			return;
		PlotRenderer.applyLine(g, handle.getLine());
		PlotRenderer.applyFill(g, handle.getFill(), index);
		int left = box.originX;
		int top = box.originY;
		int right = box.getRight();
		int bottom = box.getBottom();
		int cx = box.getCenterX();
		int cy = box.getCenterY();
		switch (symbol)
		{
		case 1:
			g.fillRect(left, top, box.width, box.height);
			g.drawRect(left, top, box.width, box.height);
			break;
		case 2:
			xs[0] = cx; ys[0] = top;
			xs[1] = right; ys[1] = cy;
			xs[2] = cx; ys[2] = bottom;
			xs[3] = left; ys[3] = cy;
			drawPolygon(g, 4);
			break;
		case 3:
		case 10:
			xs[0] = cx; ys[0] = top;
			xs[1] = right; ys[1] = bottom;
			xs[2] = left; ys[2] = bottom;
			drawPolygon(g, 3);
			break;
		case 4:
			g.drawArc(left, top, right, bottom);
			g.drawArc(left, bottom, right, top);
			break;
		case 5:
			g.drawArc(left, top, right, bottom);
			g.drawArc(left, bottom, right, top);
			g.drawArc(cx, top, cx, bottom);
			break;
		case 6:
			g.drawLine(cx - box.width / 4, cy - box.height / 4, box.width / 2, box.height / 2);
			break;
		case 7:
		case 11:
			g.drawArc(left, cy, right, cy);
			break;
		case 8:
			g.drawLine(left, top, box.width, box.height);
			g.drawSegment(left, top, box.width, box.height);
			break;
		case 9:
			g.drawArc(left, cy, right, cy);
			g.drawArc(cx, top, cx, bottom);
			break;
		}
	}

	private void drawPolygon(RenderContext g, int count)
	{
		g.fillPolygon(xs, ys, 0, count);
		xs[count] = xs[0];
		ys[count] = ys[0];
		g.drawPolyPoints(xs, ys, count + 1);
	}
}
