package com.selnotia.layout;

/**
 * Measures the text of the cells of a sheet.
 */
public class TextMeasurer
{
}
