/*
 * Model object that accepts a visibility flag and a style index.
 */
package com.selnotia.chart;

import com.selnotia.model.ModelObject;

public interface LabelSink extends ModelObject
{
    void setVisible(boolean visible);

    void setStyleIndex(short styleIndex);
}
