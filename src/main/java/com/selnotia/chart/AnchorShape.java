/*
 * Holds integer bounds for a chart shape anchor plus an auto-size switch, seeded from chart
 * options, and can rescale its size by two ratios while that switch is on.
 */
package com.selnotia.chart;

import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.style.IntRect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class AnchorShape extends IntRect implements ShapeAnchor
{

	public boolean autoSize;

	public AnchorShape()
	{
		super();
	}

	public AnchorShape(ChartOptions options)
	{
		this();
		initFrom(options);
	}

	public Mutable newInstance(CopyInfo cci)
	{
		return new AnchorShape();
	}

	/**
	 * The cast throws ClassCastException unless from is an AnchorShape; bounds go through assign,
	 * then the auto-size switch is copied.
	 */
	public void copy(Const from, CopyInfo cci)
	{
		AnchorShape i = (AnchorShape) from;
		super.assign(i);
		this.autoSize = i.autoSize;
	}

	public void initFrom(ChartOptions d)
	{
		super.setFromDoubleRectClamped(d);
		this.autoSize = d.enabled;
	}

	/**
	 * Only when autoSize is set, each side is divided by its own ratio and truncated, with the
	 * top-left corner kept; e.g. width 100 and r1 2.0 give right = left + 50.
	 */
	public void scaleTo(double r1, double r2)
	{
		if (autoSize)
		{
			int width = (int) (getWidth() / r1);
			int height = (int) (getHeight() / r2);
			right = left + width;
			bottom = top + height;
		}
	}

	public boolean isResizable()
	{
		return true;
	}

}
