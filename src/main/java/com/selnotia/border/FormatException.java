package com.selnotia.border;

/**
 * The formats a sheet layout uses.
 */
public class FormatException
{
}
