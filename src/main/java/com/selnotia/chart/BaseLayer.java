package com.selnotia.chart;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The value axis of an axis group: its bounds are the lowest and highest values of the series of
 * the group's chart types.
 */
public class BaseLayer extends Chart {

	BaseLayer(ChartSeriesGroup group) {
		super(group);
	}

	protected BaseLayer(BaseLayer source, CopyInfo info) {
		super(source, info);
	}

	@Override
	public Mutable createCopy(CopyInfo info) {
		return new BaseLayer(this, info);
	}

	/**
	 * A body that is not a value scale is replaced with a new one.
	 */
	@Override
	public void setupDefaults() {
		if (body == null || !isMarkerType()) {
			body = new ValueAxisScale(this);
		}
	}

	@Override
	public boolean isConfigured() {
		return true;
	}

	/**
	 * A value axis has no categories.
	 */
	@Override
	public int getCategory() {
		return 0;
	}

	/**
	 * The highest value of the group's series; positive counts only the positive values.
	 */
	@Override
	public double getUpperBound(boolean positive) {
		ChartSeriesGroup group = getParentChart();
		double limit = FormatUtil.initialLimit(false);
		for (int i = 0; i < group.getSeriesCount(); i++) {
			limit = Math.max(limit, group.getSeries(i).getValueLimit(false, positive));
		}
		return limit;
	}

	/**
	 * The lowest value of the group's series; positive counts only the positive values.
	 */
	@Override
	public double getLowerBound(boolean positive) {
		ChartSeriesGroup group = getParentChart();
		double limit = FormatUtil.initialLimit(true);
		for (int i = 0; i < group.getSeriesCount(); i++) {
			limit = Math.min(limit, group.getSeries(i).getValueLimit(true, positive));
		}
		return limit;
	}

	@Override
	public short getStyleCode() {
		return 1;
	}

	@Override
	public boolean isPlotted() {
		return isVertical();
	}
}
