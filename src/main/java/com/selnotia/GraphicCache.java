package com.selnotia;

import java.util.HashMap;
import java.util.Map;

/**
 * The drawing objects, such as strokes and images, that a sheet canvas made, kept by key so that
 * the next paint uses them again.
 */
public class GraphicCache
{
    private final SheetCanvas canvas;
    private final Map<Object, Object> entries = new HashMap<Object, Object>();

    public GraphicCache ( SheetCanvas canvas )
    {
        this.canvas = canvas;
    }

    public void clear ()
    {
        entries.clear ();
    }
}
