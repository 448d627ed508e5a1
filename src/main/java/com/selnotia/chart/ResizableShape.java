package com.selnotia.chart;

import com.selnotia.style.IntRect;
import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

/**
 * Bounded shape that, when autoScale is on, moves its far corner to match the scaled size.
 */
public class ResizableShape extends IntRect implements ShapeAnchor {
    public boolean autoScale;

    public ResizableShape(ChartOptions chartOptions) {
        this();
        initFrom(chartOptions);
    }

    public ResizableShape() {
    }

    @Override
    public Mutable newInstance(CopyInfo copyinfo) {
        return new ResizableShape();
    }

    @Override
    public void copy(Const child, CopyInfo copyinfo) {
        ResizableShape other = (ResizableShape) child;
        super.assign(other);
        autoScale = other.autoScale;
    }

    public void initFrom(ChartOptions chartOptions) {
        super.setFromDoubleRectClamped(chartOptions);
        // autoScale is taken from the chart options' enabled flag.
        autoScale = chartOptions.enabled;
    }

    public boolean isMovable() {
        return true;
    }

    public void scaleBy(double scaleX, double scaleY) {
        if (autoScale) {
            // Sizes are divided by the factors and truncated toward zero. For example, width 200
            // with scaleX 2.0 gives 100, so right becomes left + 100. Nothing changes when
            // autoScale is false.
            int newWidth = (int) (getWidth() / scaleX);
            int newHeight = (int) (getHeight() / scaleY);
            right = left + newWidth;
            bottom = top + newHeight;
        }
    }
}
