package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * The area format of the up or down bars that join the first and last series of a chart group.
 */
public class ChartSeriesLink extends ChartFormat {

	private ChartSettings settings;

	ChartSeriesLink(ChartSettings settings) {
		super(settings.getChartSheet());
		this.settings = settings;
	}

	protected ChartSeriesLink(ChartSeriesLink source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable createCopy(CopyInfo copyInfo) {
		return new ChartSeriesLink(this, copyInfo);
	}

	@Override
	public void copyState(Const copyFrom, CopyInfo copyInfo) {
		super.copyState(copyFrom, copyInfo);
		settings = (ChartSettings) FormatUtil.copyShared((SharedConst) ((ChartSeriesLink) copyFrom).settings, copyInfo);
	}

	/**
	 * Shows or hides the up and down bars of the chart group.
	 */
	public void setVisible(boolean visible) {
		settings.setUpDownBarsVisible(visible);
	}
}
