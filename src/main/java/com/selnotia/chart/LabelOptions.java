/*
 * Point options for bars, adding a flag that marks bars drawn backward.
 */
package com.selnotia.chart;

public class LabelOptions extends PointOptions {
    public boolean reversed;

    public LabelOptions(LabelSeries model) {
        super(model);
    }
}
