package com.selnotia.chart;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The category axis of an axis group: its categories are the points of the series, and its
 * bounds are the lowest and highest category positions of the group's chart types.
 */
public class PrimaryLayer extends Chart {

	PrimaryLayer(ChartSeriesGroup group) {
		super(group);
	}

	protected PrimaryLayer(PrimaryLayer source, CopyInfo info) {
		super(source, info);
	}

	@Override
	public Mutable createCopy(CopyInfo info) {
		return new PrimaryLayer(this, info);
	}

	/**
	 * A body that is not a category scale is replaced with a new one.
	 */
	@Override
	public void setupDefaults() {
		if (body == null || !isAxisFormatType()) {
			body = new AxisFormat(this);
		}
	}

	/**
	 * The axis of a scatter or bubble chart (8, 9) spreads the x values of the points over a value
	 * scale; changed to another type, it takes a category scale again.
	 */
	@Override
	void updateMarkersForType(short oldType, short newType, boolean i) {
		super.updateMarkersForType(oldType, newType, i);
		if (newType == 8 || newType == 9)
			changeChartType((short) 1);
		else if (oldType == 8 || oldType == 9)
			changeChartType((short) 0);
	}

	@Override
	public boolean isConfigured() {
		return true;
	}

	/**
	 * The number of categories: the most points any series of the group has.
	 */
	@Override
	public int getCategory() {
		ChartSeriesGroup group = getParentChart();
		int count = 0;
		for (int i = 0; i < group.getSeriesCount(); i++) {
			ChartSettings settings = group.getSeries(i);
			for (int j = 0; j < settings.getSeriesCount(); j++) {
				count = Math.max(count, settings.getSeries(j).getPointCount());
			}
		}
		return count;
	}

	@Override
	public double getUpperBound(boolean positive) {
		ChartSeriesGroup group = getParentChart();
		double limit = FormatUtil.initialLimit(false);
		for (int i = 0; i < group.getSeriesCount(); i++) {
			limit = Math.max(limit, group.getSeries(i).getCategoryLimit(false));
		}
		return limit;
	}

	@Override
	public double getLowerBound(boolean positive) {
		ChartSeriesGroup group = getParentChart();
		double limit = FormatUtil.initialLimit(true);
		for (int i = 0; i < group.getSeriesCount(); i++) {
			limit = Math.min(limit, group.getSeries(i).getCategoryLimit(true));
		}
		return limit;
	}

	@Override
	public short getStyleCode() {
		return 0;
	}

	@Override
	public boolean isPlotted() {
		return isVertical();
	}
}
