package com.selnotia.util;

/**
 * The workbook or text that the fonts it uses belong to.
 */
public interface FontOwner {
}
