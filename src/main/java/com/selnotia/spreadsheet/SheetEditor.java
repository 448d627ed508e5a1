/*
 * Declares range-editing operations on a sheet on top of Selection. Every method takes the
 * starting column before the starting row, and any of them may throw XlsException.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.XlsException;

public interface SheetEditor
   extends Selection
{
   void setCellFormatting(int col, int firstRow, int lastCol, int lastRow, boolean flag) throws XlsException;

   void clearRange2(int col, int firstRow, int lastCol, int lastRow) throws XlsException;

   void mergeRange(int col, int firstRow, int lastCol, int lastRow) throws XlsException;

   boolean setCellBorder(int col, int firstRow, Value value, boolean flag) throws XlsException;

   boolean setRangeStyle(int col, int firstRow, int lastCol, int lastRow, StyleOptions options) throws XlsException;
}
