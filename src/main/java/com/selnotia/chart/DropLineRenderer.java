/*
 * Lays out series of data kind 3. For each series, its label vector gives an x range on the
 * primary axis and a y range from value0 to value2 on the secondary axis. These ranges fill
 * sizes.xs and sizes.ys as one outline, and each segment is drawn at the centre of its range.
 */
package com.selnotia.chart;

import com.selnotia.style.RenderContext;

class DropLineRenderer extends SeriesSizeLayout {
    DropLineRenderer(PlotRenderer model)
    { super(model); }


    @Override
    public boolean acceptsType(SeriesData series)
    { return series.getKind() == 3; }

    @Override
    public void layoutDropLines(RenderContext ctx) {
        int place, mark, marker, reversePosition, pointCount;
        int start, end, midX, low, high, midY;
        GroupLayout primary, secondary;
        LabelVector node;
        LabelVectorList list;
        double first;
        boolean flipped;
        primary= getPrimaryAxis();
        secondary= getSecondaryAxis();
        list= getLabelVectors();
        // The loop advances mark by 2, so it runs once per series; reversePosition starts at the
        // end of a 4-per-series array. With 2 series, mark starts at 0 and reversePosition at 7.
        pointCount= this.getSeriesCount() * 2;
        marker= 0;
        reversePosition= (pointCount * 2) - 1;
        place= 0;
        flipped= getOwnerSettings().isFlipped();
        mark= 0;
        while (mark < pointCount) {
            node= list.getVector(marker);
            first= node.getValue1();
            if (flipped) {
                // Only the first segment takes its start from the axis; each later one starts at
                // the previous end, so the segments touch.
                start= marker != 0? place: primary.toPixel(0.0);
                end= primary.toPixels(first, false);
            }
            else {
                start= marker != 0? place: primary.toPixel(first);
                end= primary.toPixel(first + 1.0);
            }
            // Integer midpoint: start 10 and end 31 give 20.
            midX= (start + end) * 50 / 100;
            low= secondary.toPixels(node.getValue0(), false);
            high= secondary.toPixels(node.getValue2(), false);
            midY= (low + high) * 50 / 100;
            // Lower corners fill the arrays forward and upper corners fill them backward. With 2
            // series, the first pass sets xs[0], xs[1], xs[6] and xs[7], and the second sets xs[2]
            // to xs[5]. The arrays then trace the low edge left to right and the high edge back.
            this.sizes.xs[mark]= start;
            this.sizes.xs[reversePosition]= start;
            this.sizes.xs[mark + 1]= end;
            this.sizes.xs[reversePosition - 1]= end;
            this.sizes.ys[mark]= low;
            this.sizes.ys[mark + 1]= low;
            this.sizes.ys[reversePosition]= high;
            this.sizes.ys[reversePosition - 1]= high;
            this.segmentAt(marker).drawAt(ctx, midX, midY);
            place= end;
            mark+= 2;
            reversePosition-= 2;
            marker++;
        }
    }

    @Override
    short getLayoutKind() { return 4; }
}
