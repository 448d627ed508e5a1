package com.selnotia.layout;

/**
 * Sheet content that can be read as records.
 */
public interface AsRecord extends CellSource
{
}
