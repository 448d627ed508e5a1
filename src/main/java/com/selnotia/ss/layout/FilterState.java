package com.selnotia.ss.layout;

/**
 * The filter state a row collection keeps for the first row of its range.
 */
public class FilterState
{
}
