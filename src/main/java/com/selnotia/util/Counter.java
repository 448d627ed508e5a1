package com.selnotia.util;

/**
 * A count.
 */
public class Counter
{
}
