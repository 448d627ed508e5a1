package com.selnotia.tool;

/**
 * A tool that works on the drawing objects of a sheet rather than on its cells.
 */
public interface ObjectTool
{
}
