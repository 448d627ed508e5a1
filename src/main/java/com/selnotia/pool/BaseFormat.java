package com.selnotia.pool;

/**
 * The format a sheet of a view is made with.
 */
public class BaseFormat
{
}
