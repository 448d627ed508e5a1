package com.selnotia.util;

/**
 * Marks a class that loads a workbook from a file of one format. Each loader has its own way
 * in, as the format asks, so the type holds no members.
 */
public interface BookLoader
{
}
