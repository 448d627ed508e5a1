package com.selnotia;

import java.util.HashMap;
import java.util.Map;

/**
 * The font metrics that a sheet canvas measured text with, kept by font so that the next layout
 * uses them again.
 */
public class MetricCache
{
    private final SheetCanvas canvas;
    private final Map<Object, Object> entries = new HashMap<Object, Object>();

    public MetricCache ( SheetCanvas canvas )
    {
        this.canvas = canvas;
    }

    public void clear ()
    {
        entries.clear ();
    }
}
