package com.selnotia.chart;

/**
 * The label shapes of the slices of a pie plot, as the label ring lays them out: the shapes in
 * slice order, the gap between the circle and a column of labels beside it, and the area the
 * labels must stay in.
 */
class ShapeList
{
	private final SeriesPlot plot;

	/**
	 * The gap between the circle and the labels set beside it.
	 */
	int gap;

	ShapeList(SeriesPlot plot)
	{
		this.plot = plot;
		gap = plot.renderer.gapX;
	}

	int size()
	{
		return plot.getSliceCount();
	}

	int count()
	{
		return size();
	}

	ChartShape get(int index)
	{
		return plot.getPointLabel(index);
	}

	/**
	 * The number of labels that are drawn.
	 */
	int total()
	{
		return plot.countVisiblePoints();
	}

	/**
	 * Draws every label that is drawn again where it now stands.
	 */
	void refreshAll()
	{
		for (int i = 0; i < size(); i++)
			if (get(i).isPrintable())
				get(i).redraw();
	}

	/**
	 * The room kept around the circle for the labels: the widest label that is drawn, or none
	 * when the labels are left out.
	 */
	double computeMargin(boolean excludeLabels)
	{
		int margin = 0;
		if (!excludeLabels)
			for (int i = 0; i < size(); i++)
				if (get(i).isPrintable())
					margin = Math.max(margin, get(i).width);
		return margin;
	}

	/**
	 * The largest scale a label is drawn at.
	 */
	int getLimit()
	{
		return SheetObject.DEFAULT_SCALE;
	}

	/**
	 * Whether the label lies inside the area of the plot.
	 */
	boolean isValid(ChartShape shape)
	{
		return plot.getBounds().containsPoint(shape.originX, shape.originY)
				&& plot.getBounds().containsPoint(shape.getRight(), shape.getBottom());
	}

	/**
	 * How far the slice of the label is moved out from the centre, in percent of the radius.
	 */
	int getDepth(int index)
	{
		return plot.getPointAt(index).getExplosion();
	}
}
