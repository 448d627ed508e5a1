/*
 * Abstract base whose copy constructor takes a source instance but copies nothing from it.
 */
package com.selnotia.chart;

public abstract class AbstractLabelCopy
{
    protected AbstractLabelCopy(AbstractLabelCopy src) {
    }
}
