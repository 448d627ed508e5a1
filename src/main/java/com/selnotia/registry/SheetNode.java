package com.selnotia.registry;

/**
 * A node of the sheets that a sheet callback walks, such as the graphics of a printed page.
 */
public interface SheetNode
{
}
