/*
 * Collects the outline quads of a label group's data label shapes and draws each as polygon points
 * after the list's own paint. loadFrom fills the list from the labels' views in series order.
 * setCount adds fresh quads in new slots when it grows the list.
 */
package com.selnotia.chart;

import com.selnotia.style.PointQuad;
import com.selnotia.style.RenderContext;

public class DataLabelList extends LineSegment
{

    public DataLabelList(PlotRenderer formatBlock, String name, short dir, boolean level, boolean totalRowInShowLevel)
    {
        super(formatBlock, com.selnotia.style.PointQuad.class);
    }

    public PointQuad getLabel(int i)
    {
        return (PointQuad)points.get(i);
    }

    @Override
    void draw(RenderContext rc)
    {
        if(rc == null || !isVisible())
            return;
        paintTo(rc);
        int size = size();
        for(int i = 0; i < size; i++)
        {
            PointQuad label = getLabel(i);
            if(label != null)
                rc.drawPolyPoints(label.xs, label.ys, label.count);
        }

    }

    /**
     * The same size returns at once. Growing puts a new empty quad in each new slot; shrinking
     * only reallocates.
     */
    @Override
    void setCount(int size)
    {
        int oldSize = size();
        if(oldSize == size)
            return;
        points.reallocate(size, true);
        for(int i = oldSize; i < size; i++)
            points.putElement(i, new PointQuad());

    }

    void loadFrom(AbstractLabelGroup group)
    {
        // Slots are sized by countLabelPoints. Hidden labels and labels without a drawable are
        // skipped, so the filled slots stay packed at the front.
        int count = group.countLabelPoints();
        points.reallocate(count, true);
        if(count > 0)
        {
            int pos = 0;
            for(int i = 0, len = group.getSeriesCount(); i < len; i++)
            {
                LabelSeries series = group.getSeries(i);
                int j = 0;
                for(int count2 = series.getLabelCount(); j < count2; j++)
                {
                    PointQuad label = series.getLabel(j).getLabelView();
                    if(label != null)
                        points.putElement(pos++, label);
                }

            }

        }
    }

}
