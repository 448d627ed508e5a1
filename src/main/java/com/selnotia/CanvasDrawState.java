package com.selnotia;

import com.selnotia.format.DrawState;

/**
 * The state of a paint of a sheet canvas.
 */
public class CanvasDrawState extends DrawState
{
    private final SheetCanvas canvas;

    public CanvasDrawState ( SheetCanvas canvas )
    {
        this.canvas = canvas;
    }
}
