package com.selnotia.layout;

/**
 * The cells of a sheet as a range reads them.
 */
public interface CellSource
{
}
