package com.selnotia.ss;

import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.format.RGBColor;

/**
 * A fill of the style sheet: a pattern with its colors, or a gradient.
 */
public class Fill {
    public int pattern;
    public RGBColor foreground;
    public RGBColor background;
    public ExcelGradientStyle gradientStyle;
    public int gradientVariant;
}
