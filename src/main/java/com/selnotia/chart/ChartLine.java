package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * A line that a chart draws besides its series, such as drop lines, high-low lines, series lines
 * or the leader lines of data labels. It is shown while its page setup is not set to none.
 */
public class ChartLine extends ValidationException {

	private final ChartSheet chart;

	/**
	 * A line of the chart, hidden until it is shown.
	 */
	public ChartLine(ChartSheet chart) {
		this.chart = chart;
		pageSetup.setNone();
	}

	/**
	 * A copy of source on the copy of its chart in copyInfo; copyFrom takes its page setup.
	 */
	protected ChartLine(ChartLine source, CopyInfo copyInfo) {
		super(source, copyInfo);
		chart = (ChartSheet) FormatUtil.share((SharedConst) source.chart, copyInfo);
	}

	@Override
	public Mutable createCopy(CopyInfo copyInfo) {
		return new ChartLine(this, copyInfo);
	}

	@Override
	ChartSheet getChartSheet() {
		return chart;
	}

	/**
	 * The shape properties of the line: its line format and no fill.
	 */
	public ShapeProperties getShapeFormat() {
		return new ShapeFormatImpl(chart, pageSetup, null);
	}
}
