package com.selnotia.ss;

/**
 * The cells of a sheet that a lookup finds.
 */
public abstract class CellSpan
{
}
