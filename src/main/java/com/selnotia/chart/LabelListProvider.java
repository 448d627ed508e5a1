package com.selnotia.chart;

import java.util.ArrayList;

public interface LabelListProvider extends LabelLayer, TextFormat
{
    /**
     * Raw list, so the element type is not fixed here.
     */
    ArrayList getLabels();

    void setStyleIndex(short styleIndex);

    void setVisible(boolean visible);

    /**
     * Back to the labels as the chart makes them, without settings of their own.
     */
    void reset();
}
