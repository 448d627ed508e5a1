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
        return (PointQuad)items.get(i);
    }

    @Override
    void drawAll(RenderContext rc)
    {
        // Nothing is drawn without a render context or when the list is inactive.
        if(rc == null || !isActive())
            return;
        begin(rc);
        int size = size();
        for(int i = 0; i < size; i++)
        {
            PointQuad label = getLabel(i);
            rc.drawLabel(label.formulaText, label.displayText, label.visible);
        }

    }

    @Override
    void resize(int size)
    {
        int oldSize = size();
        if(oldSize == size)
            return;
        // Growing fills new slots with fresh quads. Shrinking only truncates.
        items.setSize(size, true);
        for(int i = oldSize; i < size; i++)
            items.set(i, new PointQuad());

    }

    void loadFrom(AbstractLabelGroup group)
    {
        int count = group.getLabelCount();
        // The list is sized to the group's label count, but only shapes with a shown label fill
        // slots. pos advances just for those.
        items.setSize(count, true);
        if(count > 0)
        {
            int pos = 0;
            for(int i = 0, len = group.getSeriesCount(); i < len; i++)
            {
                SeriesView series = group.getSeries(i);
                int j = 0;
                for(int count2 = series.getShapeCount(); j < count2; j++)
                {
                    PointQuad label = series.getShape(j).getLabelView();
                    if(label != null)
                        items.set(pos++, label);
                }

            }

        }
    }

}
