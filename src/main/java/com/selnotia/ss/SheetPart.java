package com.selnotia.ss;

/**
 * A part of a workbook that the sheets' pivot tables share, such as the source of a pivot cache.
 */
public interface SheetPart {
}
