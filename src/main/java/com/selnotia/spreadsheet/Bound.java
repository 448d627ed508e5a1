package com.selnotia.spreadsheet;

/**
 * A calculation node bound to the cells whose values it depends on.
 */
public interface Bound
{
}
