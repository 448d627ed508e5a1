/*
 * Validation state that keeps a chart template. changed marks that template dirty, and the chart
 * sheet is read from the template's chart. copy takes the source's template through
 * FormatUtil.copyShared with the copy context rather than assigning it directly.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class ChartLabelState extends ValidationException
{
    private ChartTemplate chartData;

    ChartLabelState(ChartTemplate chart) {
	this.chartData = chart;
    }

    protected ChartLabelState(ChartLabelState src, CopyInfo ctx) {
	super(src, ctx);
    }

    @Override
    public Mutable newInstance(CopyInfo ctx) {
	return new ChartLabelState(this, ctx);
    }

    @Override
    public void copy(Const src, CopyInfo ctx) {
	ChartLabelState s = (ChartLabelState) src;
	super.copy(src, ctx);
	this.chartData = ((ChartTemplate) FormatUtil.copyShared((SharedConst) s.chartData, ctx));
    }

    @Override
    ChartSheet getChartSheet() {
	return this.chartData.chart;
    }

    @Override
    void changed() {
	this.chartData.setDirty(true);
    }
}
