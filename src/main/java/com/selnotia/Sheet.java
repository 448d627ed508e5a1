/*
 * Declares a worksheet contract that addresses cells by integer row and column. It covers typed
 * values, formulas and entries, protection, outlines, hiding, sizing and page breaks, merged and
 * array-formula ranges, copy, clear and sort, autofilter, drawing and conditional formats. Block
 * operations take row1, col1, row2, col2 bounds. Many mutators declare the checked XlsException;
 * among the get methods, only getLogical, getFormula, getFormattedText and both getCellFormat
 * overloads do.
 */
package com.selnotia;

import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.spreadsheet.CellStyle;
import com.selnotia.spreadsheet.PrintInfo;
import com.selnotia.spreadsheet.RowInfo;
import com.selnotia.spreadsheet.SheetViewInfo;
import com.selnotia.spreadsheet.StyleSource;
import com.selnotia.util.XlsException;

public interface Sheet {
   String getText(int row, int col);

   com.selnotia.spreadsheet.Book getBook();

   void setText(int row, int col, String text) throws XlsException;

   double getNumber(int row, int col);

   void setNumber(int row, int col, double number) throws XlsException;

   /**
    * Unlike getText and getNumber, this typed read declares XlsException, so callers must catch or
    * propagate it.
    */
   boolean getLogical(int row, int col) throws XlsException;

   void setLogical(int row, int col, boolean value) throws XlsException;

   boolean isProtected();

   boolean isEnableProtection();

   boolean isAllowed(int flag);

   /**
    * This overload declares no checked exception, while the overload that also takes a password
    * declares XlsException.
    */
   void setEnableProtection(boolean enable);

   void setEntry(int row, int col, String entry) throws XlsException;

   String getEntry(int row, int col);

   int getLastCol();

   int getLastRow();

   String getFormula(int row, int col) throws XlsException;

   String getFormattedText(int row, int col) throws XlsException;

   StyleSource getArrayFormulaRange(int row, int col);

   StyleSource getActiveRange();

   void setArrayFormula(int row1, int col1, int row2, int col2, String formula) throws XlsException;

   short getType(int row, int col);

   boolean isDefaultRowHeightAutomatic();

   int getDefaultColWidth();

   int getColOutlineLevel(int col);

   boolean isHyperlink(int row, int col);

   void setColOutlineCollapsed(int col, boolean collapsed) throws XlsException;

   void setColWidthAuto(int row1, int col1, int row2, int col2, boolean option) throws XlsException;

   void addColPageBreak(int col);

   boolean isPasswordProtected();

   void setProtection(boolean protect, String password, int flags) throws XlsException;

   int getProtectionFlags();

   boolean isArrayFormula(int row, int col);

   int getDefaultRowHeight();

   int getRowOutlineLevel(int row);

   void setRowOutlineCollapsed(int row, boolean collapsed) throws XlsException;

   void setEnableProtection(boolean enable, String password) throws XlsException;

   /**
    * clear takes the same bounds and clear type plus shift, shiftType and checkLocked.
    */
   void clearRange(int row1, int col1, int row2, int col2, short clearType) throws XlsException;

   int getHeaderWidth();

   int getHeaderHeight();

   int getLastColForRow(int row);

   void setColHidden(int col1, int col2, boolean hidden) throws XlsException;

   boolean isColHidden(int col);

   int getRowHeight(int row);

   boolean isRowHeightAutomatic(int row);

   void addRowPageBreak(int row);

   boolean hasMergedCells();

   boolean isRowHidden(int row);

   String getName();

   String getCodeName();

   int getSheetNumber();

   void setFormula(int row, int col, String formula) throws XlsException;

   short getHiddenState();

   /**
    * The returned AutoFilter's apply recalculates the book, then refreshes its row group while
    * holding the book's engine context lock.
    */
   AutoFilter getAutoFilter();

   boolean isFiltering();

   boolean hasAutoFilter();

   void showAllData() throws XlsException;

   int getLastDataCol();

   int getLastDataRow();

   int getLastDataColForRow(int row);

   int getColWidth(int col);

   void sort(int row1, int col1, int row2, int col2, boolean sortByRows, int[] keys) throws XlsException;

   int getPivotRangeCount();

   void clear(int row1, int col1, int row2, int col2, boolean shift, short clearType, short shiftType, boolean checkLocked) throws XlsException;

   void setHiddenState(short state) throws XlsException;

   short getSheetType();

   void setSheetType(short type);

   void checkLocked(int row1, int col1, int row2, int col2, short type) throws XlsException;

   /**
    * Target bounds come first, then the source sheet and its bounds; the CellRange2 overload adds
    * adjust, shiftType and checkLocked.
    */
   void copyRange(int targetRow1, int targetCol1, int targetRow2, int targetCol2, Sheet sourceSheet, int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2, short copyType) throws XlsException;

   /**
    * Both array methods take a caller-supplied double[][] alongside the block bounds, and both
    * declare XlsException.
    */
   void copyDataToArray(int row1, int col1, int row2, int col2, double[][] data) throws XlsException;

   void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] data) throws XlsException;

   void copyRange(CellRange2 range1, Sheet sheet1, CellRange2 range2, Sheet sheet2, short copyType, boolean adjust, short shiftType, boolean checkLocked) throws XlsException;

   /**
    * Declares XlsException, while isAllowed takes the same int flag parameter and returns a
    * boolean.
    */
   void checkAllowed(int flag) throws XlsException;

   CellRecord getCell(int row, int col);

   /**
    * Column information comes back as the RowInfo type, the same as getRowInfo.
    */
   RowInfo getColInfo(int col);

   RowInfo getRowInfo(int row);

   /**
    * One overload takes a CellRecord of the kind getCell returns, together with its position; the
    * other takes only the position.
    */
   CellData getTmpFormat(CellRecord cell, int row, int col, int flags);

   CellData getTmpFormat(int row, int col, int flags);

   PrintInfo getPrintInfo();

   boolean hasDrawing();

   int getRowCount();

   HyperLink[] getHyperlinks();

   void setSizingInfo(int colWidth, int rowHeight, int mode);

   CellRange2 getMergedCell(int row, int col);

   boolean isCellLocked(int row, int col);

   void setColWidth(int col1, int col2, int width, boolean defaultWidth) throws XlsException;

   String getNextAvailableSheetName(boolean forChart, boolean skipExisting);

   boolean isChartSheet();

   ShapeGroup getDrawing();

   /**
    * Parameters run first column, level, last column, then relative, unlike the corner order of
    * block methods; the row form follows the same order.
    */
   void setColOutlineLevel(int col1, int level, int col2, boolean relative) throws XlsException;

   void setRowOutlineLevel(int row1, int level, int row2, boolean relative) throws XlsException;

   void setHeadlessSheetViewInfo(SheetViewInfo info);

   /**
    * The overloads take either four bounds or a CellRange2, and both declare XlsException.
    */
   CellStyle getCellFormat(int row1, int col1, int row2, int col2) throws XlsException;

   CellStyle getCellFormat(CellRange2 range) throws XlsException;

   short getColOutlineType(int col);

   short getRowOutlineType(int row);

   boolean isRowOutlineSummaryBeforeDetail();

   boolean isColOutlineSummaryBeforeDetail();

   void setCodeName(String codeName) throws XlsException;

   boolean isLotusEvaluation();

   void setLotusEvaluation(boolean enabled);

   void setName(String name) throws XlsException;

   /**
    * The array forms pass formats beside a CellRange2 array; the other pair addresses a single
    * cell by row and column.
    */
   void setConditionalFormats(CellFormat[] formats, CellRange2[] ranges);

   CellFormat[] getConditionalFormats(CellRange2[] ranges);

   void setConditionalFormats(CellFormat[] formats, int row, int col);

   CellFormat[] getConditionalFormats(int row, int col);
}
