/*
 * A SeriesView built with its superclass's arguments that also keeps a ChartHost set through
 * setSeries.
 */
package com.selnotia.ss.pivot;

import com.selnotia.border.AsRecord;
import com.selnotia.layout.LayoutSpec;
import com.selnotia.ss.SeriesView;

public class PivotSeriesView extends SeriesView {
    private ChartHost series;

    public PivotSeriesView(Object obj, LayoutSpec.Anchor anchor, LayoutSpec.Placement placement, int first, int second, AsRecord record)
    {
        super(obj, anchor, placement, first, second, record);
    }
    protected void setSeries(ChartHost host)
    {
        series = host;
    }
}
