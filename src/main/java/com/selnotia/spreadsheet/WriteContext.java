package com.selnotia.spreadsheet;

/**
 * The writer of a drawing part that a shape writer writes its shapes for.
 */
public interface WriteContext
{
}
