package com.selnotia.chart;

import com.selnotia.format.BoundedBase;
import com.selnotia.registry.Scalable;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

/**
 * Bounded shape that, when autoScale is on, moves its far corner to match the scaled size.
 */
public class ResizableShape extends BoundedBase implements Scalable {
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
        super.copyFrom(other);
        autoScale = other.autoScale;
    }

    public void initFrom(ChartOptions chartOptions) {
        super.copyFrom(chartOptions);
        // autoScale is taken from the chart options' visible flag.
        autoScale = chartOptions.visible;
    }

    public boolean isMovable() {
        return true;
    }

    public void scaleBy(double scaleX, double scaleY) {
        if (autoScale) {
            // Sizes are divided by the factors and truncated toward zero. For example, width 200
            // with scaleX 2.0 gives 100, so positionX becomes originX + 100. Nothing changes when
            // autoScale is false.
            int newWidth = (int) (getWidth() / scaleX);
            int newHeight = (int) (getHeight() / scaleY);
            positionX = originX + newWidth;
            positionY = originY + newHeight;
        }
    }
}
