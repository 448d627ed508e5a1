package com.selnotia.util;

/**
 * A table of indexes.
 */
public class IndexTable
{
}
