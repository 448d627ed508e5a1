/*
 * Chart component and model object that can refresh its layer.
 */
package com.selnotia.chart;

import com.selnotia.model.ModelObject;

public interface LabelLayer extends ChartComponent, ModelObject
{
    void refreshLayer();
}
