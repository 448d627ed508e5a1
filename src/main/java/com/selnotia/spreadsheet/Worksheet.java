package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;

/**
 * A worksheet embedded in a drawing: a shape whose object wrapper reports the worksheet type.
 */
public class Worksheet extends Shape
{
}
