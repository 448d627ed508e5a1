package com.selnotia.util;

/**
 * An object that a SharedHolder creates on first use and then holds for its owner, such as the
 * drawing or the view of a sheet.
 */
public interface SharedItem
{
}
