package com.selnotia.chart;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The area format of the up or down bars that join the first and last series of a chart group.
 */
public class ChartSeriesLink extends ChartFormat {

	ChartSeriesLink(ChartSettings settings) {
		super(settings.getChartSheet());
	}

	protected ChartSeriesLink(ChartSeriesLink source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable createCopy(CopyInfo copyInfo) {
		return new ChartSeriesLink(this, copyInfo);
	}
}
