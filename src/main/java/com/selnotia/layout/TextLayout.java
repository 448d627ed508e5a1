package com.selnotia.layout;

/**
 * Lays out the text of the cells of a sheet.
 */
public class TextLayout
{
}
