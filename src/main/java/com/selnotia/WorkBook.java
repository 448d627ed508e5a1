/*
 * Wraps one SheetFacade engine behind a flat API of cell, sheet, shape, print, protection and file
 * calls, nearly all of which hand their arguments straight to the engine. Methods without a sheet
 * index work on the engine's active sheet, active cell or selection. Calls that build shapes,
 * pivot tables, tables or copied sheets run between beginOperation and endOperation, with
 * endOperation in a finally block. Most writers call flushCalc before saving. The image, PDF and
 * print paths build a Book view over the engine's workbook and point it at the sheet that getSheet
 * reports. The shape lookups walk the engine's shape chain with getFirstShape and getNextShape,
 * counting down a zero-based index over the shapes of one kind.
 */
package com.selnotia;

import com.selnotia.drawing.AutoShapeGeometry;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.drawing.TextShape;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeType;
import com.selnotia.data.SXQuery;
import com.selnotia.enums.ExcelSaveType;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableStyleElement;
import com.selnotia.enums.TableStyleType;
import com.selnotia.enums.ExcelVersion;
import com.selnotia.io.CsvReader;
import com.selnotia.io.CsvWriter;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.k.DocumentProperties;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.CellArea;
import com.selnotia.spreadsheet.TextRun;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.FormatProperties;
import com.selnotia.spreadsheet.RangeRef;
import com.selnotia.spreadsheet.FormatString;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.spreadsheet.SheetFacade;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetPrintJob;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.StyleSource;

import com.selnotia.spreadsheet.TableStyle;
import com.selnotia.spreadsheet.Value;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.pivot.PivotRangeApi;
import com.selnotia.ss.pivot.PivotSource;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.style.ElementIterator;
import com.selnotia.style.RgbColor;
import com.selnotia.util.XlsException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Public facade over one SheetFacade engine. Most calls without a sheet index act on the engine's
 * active sheet, active cell or selection, and several methods move those as a side effect.
 */
public class WorkBook
{
  /**
   * Cell type codes 0 to 4, as short values. The getType overloads return the engine's short
   * directly with no mapping, so these constants only help callers compare the result.
   */
  public static final short TypeEmpty = 0;
  public static final short TypeNumber = 1;
  public static final short TypeText = 2;
  public static final short TypeLogical = 3;
  public static final short TypeError = 4;
  
  /**
   * Shift codes 1 to 4, typed short like the action parameter of deleteRange and insertRange. Both
   * methods pass that action to the engine unchanged.
   */
  public static final short ShiftHorizontal = 1;
  public static final short ShiftVertical = 2;
  public static final short ShiftRows = 3;
  public static final short ShiftColumns = 4;
  /**
   * Each sheet protection flag is one bit, from 1 up to 16384, so flags combine with bitwise OR.
   * For example, format cells plus sort is 4 | 2048 = 2052. Zero sets no bit at all.
   */
  public static final int sheetProtectionAllowNone = 0;
  public static final int sheetProtectionAllowEditObjects = 1;
  public static final int sheetProtectionAllowEditScenarios = 2;
  public static final int sheetProtectionAllowFormatCells = 4;
  public static final int sheetProtectionAllowFormatColumns = 8;
  public static final int sheetProtectionAllowFormatRows = 16;
  public static final int sheetProtectionAllowInsertColumns = 32;
  public static final int sheetProtectionAllowInsertRows = 64;
  public static final int sheetProtectionAllowInsertHyperlinks = 128;
  public static final int sheetProtectionAllowDeleteColumns = 256;
  public static final int sheetProtectionAllowDeleteRows = 512;
  public static final int sheetProtectionAllowSelectLocked = 1024;
  public static final int sheetProtectionAllowSort = 2048;
  public static final int sheetProtectionAllowUseAutoFilter = 4096;
  public static final int sheetProtectionAllowUsePivotRanges = 8192;
  public static final int sheetProtectionAllowSelectUnlocked = 16384;
  /**
   * Equals sheetProtectionAllowSelectUnlocked | sheetProtectionAllowSelectLocked (16384 + 1024 =
   * 17408). It is the set used when setSheetProtected is called with true.
   */
  public static final int sheetProtectionAllowDefault = 17408;
  /**
   * The next flags are bits 26 to 30: 67108864 is bit 26, 134217728 bit 27, 268435456 bit 28,
   * 536870912 bit 29 and 1073741824 bit 30. Bits 15 to 25 are unused in this set, so these values
   * never overlap the flags above.
   */
  public static final int sheetProtectionAllowLockedInCellEdit = 134217728;

  public static final int sheetProtectionAllowLockedEditFocus = 67108864;
  public static final int sheetProtectionAllowChangeLocked = 268435456;
  public static final int sheetProtectionAllowChangeUnlocked = 536870912;
  public static final int sheetProtectionAllowUseOutlining = 1073741824;
  /**
   * Only bit 31 is set (Integer.MIN_VALUE). setSheetProtected(int, boolean, String) passes this
   * value when unprotecting.
   */
  public static final int sheetProtectionAllowEverything = -2147483648;
  /**
   * Book flags are a separate set from the sheet flags. This value shares bit 31 with
   * sheetProtectionAllowEverything, and bookProtectWindow shares bit 30 with
   * sheetProtectionAllowUseOutlining. Never mix the two sets in one mask.
   */
  public static final int bookProtectStructure = -2147483648;
  public static final int bookProtectWindow = 1073741824;
  /**
   * Tab position codes. They have the short type that setShowTabs takes and getShowTabs returns,
   * and both pass the value through unchanged.
   */
  public static final short TabsOff = 0;
  public static final short TabsBottom = 1;
  public static final short TabsTop = 2;
  /**
   * Three-way show codes. They share the short type of setShowVScrollBar and setShowHScrollBar,
   * whose flag goes to the engine unchanged.
   */
  public static final short ShowOff = 0;
  public static final short ShowOn = 1;
  public static final short ShowAutomatic = 2;
  /**
   * CopySheetFromBook rejects any hidden state above SheetStateShown, so a sheet in either hidden
   * state cannot be copied by it.
   */
  public static final short SheetStateShown = 0;
  public static final short SheetStateHidden = 1;
  public static final short SheetStateVeryHidden = 2;
  /**
   * One bit each, for the flags of the twelve-argument copyRange. That overload narrows the flags
   * to short, and every mix up to CopyAll fits.
   */
  public static final int CopyFormulas = 1;
  public static final int CopyValues = 2;
  public static final int CopyFormats = 4;
  /**
   * 7 = CopyFormulas | CopyValues | CopyFormats (1 + 2 + 4).
   */
  public static final int CopyAll = 7;
  /**
   * Sheet view codes 0 to 2. setSheetViewType hands its int to the engine's setGridMode unchanged.
   */
  public static final short SheetNormalView = 0;
  public static final short SheetPageLayoutView = 1;
  public static final short SheetPageBreakPreView = 2;
  /**
   * The only instance state. It is set once in the constructor and never reassigned, so the active
   * sheet, cell and selection that most methods depend on belong to this one engine.
   */
  private SheetFacade engine;
  
  /**
   * If creating or initializing the engine fails, construction throws an IllegalStateException
   * carrying the cause.
   */
  public WorkBook()
  {
    // applyLoad runs directly after the engine is created. Both steps sit in one try, so a failure
    // in either leaves no WorkBook, and the caller sees only the wrapping IllegalStateException.
    try {
      this.engine = SheetFacade.Factory.create();
      this.engine.applyLoad();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
  

  /**
   * Takes an explicit sheet index through getTextAt instead of using the active sheet. This is
   * unlike getText(row, col), which reads the active sheet.
   */
  public String getText(int sheetIndex, int row, int col)
    throws Exception
  {
    return this.engine.getTextAt(sheetIndex, row, col);
  }
  

  public void setText(int sheetIndex, int row, int col, String txt)
    throws Exception
  {
    this.engine.setTextAt(sheetIndex, row, col, txt);
  }
  

  public void setText(String cellName, String value)
    throws Exception
  {
    // Side effect: the selection and active cell move to cellName before the write.
    this.engine.selectReference(cellName);
    // Row and column are read back only after selectReference has run. Reading them before the
    // selection would write to whichever cell was active before the call.
    this.engine.setText(this.engine.getActiveRow(), this.engine.getActiveCol(), value);
  }
  

  public String getText(String cellName)
    throws Exception
  {
    // Side effect: reading by name moves the selection and active cell.
    this.engine.selectReference(cellName);
    return this.engine.getText(this.engine.getActiveRow(), this.engine.getActiveCol());
  }
  

  /**
   * Reads from the active sheet. No name is resolved here, so the selection is left alone, unlike
   * getText(String).
   */
  public String getText(int row, int col)
    throws Exception
  {
    return this.engine.getText(row, col);
  }
  

  /**
   * calc is handed to getCellTextWithFlag unchanged. The cell is on the active sheet.
   */
  public String getText(int row, int col, boolean calc)
    throws Exception
  {
    return this.engine.getCellTextWithFlag(row, col, calc);
  }
  

  public void setText(int row, int col, String value)
    throws Exception
  {
    this.engine.setText(row, col, value);
  }
  

  /**
   * Writes a number to the active sheet by row and column without selecting the cell first.
   */
  public void setNumber(int row, int col, double number)
    throws Exception
  {
    this.engine.setNumber(row, col, number);
  }
  

  public double getNumber(String cellName)
    throws Exception
  {
    // Side effect: the selection moves to cellName.
    this.engine.selectReference(cellName);
    // The number is read through the selection that selectReference has just set, not by row and
    // column.
    return this.engine.getSelectedNumber();
  }
  

  public void setNumber(String cellName, double number)
    throws Exception
  {
    // Side effect: the selection moves to cellName, and the number is written through the
    // selection.
    this.engine.selectReference(cellName);
    this.engine.setSelectedNumber(number);
  }
  

  public double getNumber(int row, int col)
    throws Exception
  {
    return this.engine.getNumber(row, col);
  }
  

  /**
   * The sheet is given by index through setNumberAt, so this overload does not go through the
   * selection.
   */
  public void setNumber(int sheetIndex, int row, int col, double number)
    throws Exception
  {
    this.engine.setNumberAt(sheetIndex, row, col, number);
  }
  

  public double getNumber(int sheetIndex, int row, int col)
    throws Exception
  {
    return this.engine.getNumberAt(sheetIndex, row, col);
  }
  

  public boolean isArrayFormula(int row, int col)
  {
    // Reads the active sheet's implementation directly. Unlike setArrayFormula, it is not
    // bracketed by beginOperation and endOperation.
    return this.engine.getSheetRefEx().isArrayFormula(row, col);
  }
  
  public void setArrayFormula(int row1, int col1, int row2, int col2, String strFormula) throws XlsException {
    // The cells of the range are written under the engine context, as the other edits are.
    this.engine.beginOperation();
    try {
      this.engine.getSheetRefEx().setArrayFormula(row1, col1, row2, col2, strFormula);
    } finally {
      this.engine.endOperation();
    }
  }
  
  public void setFormula(int r, int c, String strValue) throws Exception
  {
    // Writes on the active sheet. The sheet-indexed overload below uses setFormulaAt instead.
    this.engine.setFormula(r, c, strValue);
  }
  

  public String getFormula(int row, int col)
    throws Exception
  {
    return this.engine.getFormula(row, col);
  }
  

  public void setFormula(int sheetIndex, int row, int col, String strValue)
    throws Exception
  {
    this.engine.setFormulaAt(sheetIndex, row, col, strValue);
  }
  

  public String getFormula(int sheetIndex, int row, int col)
    throws Exception
  {
    return this.engine.getFormulaAt(sheetIndex, row, col);
  }
  

  public void setSheet(int sheet)
    throws Exception
  {
    this.engine.setActiveSheet(sheet);
    // Pending calculation is flushed after the active sheet changes.
    this.engine.flushCalc();
  }
  

  /**
   * Besides reading the index, every call flushes pending calculation. The image, PDF and print
   * methods call getSheet to pick the Book's active page, so each of them flushes as a side
   * effect.
   */
  public int getSheet()
  {
    try
    {
      // endOperation runs in the finally block, so the engine operation is closed even if reading
      // the index throws.
      this.engine.flushCalc();
      this.engine.beginOperation();
      return this.engine.getActiveSheetIndex();
    } finally {
      this.engine.endOperation();
    }
  }
  

  public void moveSheet(int insertAt)
    throws Exception
  {
    // Moves through insertViewAt and then flushes pending calculation, just as setSheet does after
    // changing the active sheet.
    this.engine.insertViewAt(insertAt);
    this.engine.flushCalc();
  }
  

  public void setNumSheets(int sheets)
    throws Exception
  {
    // The wanted sheet count is handed to setSheetCount as is. The method itself adds no check.
    this.engine.setSheetCount(sheets);
  }
  

  public int getNumSheets()
  {
    return this.engine.getSheetCount();
  }
  

  public void deleteSheets(int pos, int num)
    throws Exception
  {
    // pos is the first sheet position and num the count. Both go to the engine unchanged, as in
    // insertSheets.
    this.engine.deleteSheets(pos, num);
  }
  

  public void insertSheets(int pos, int num)
    throws Exception
  {
    this.engine.insertSheets(pos, num);
  }
  

  public void setSheetName(int pos, String name)
    throws Exception
  {
    this.engine.setSheetName(pos, name);
  }
  

  public int findSheetByName(String name)
  {
    // Searches by title on the workbook reference, not through the active sheet, so the active
    // sheet does not move.
    SheetImpl r = this.engine.getWorkBookRef().findSheetByTitle(name);
    // Returns -1 when no sheet has that name.
    if (r != null) return r.getSheetNumber();
    return -1;
  }
  

  public String getSheetName(int pos)
    throws Exception
  {
    return this.engine.getSheetName(pos);
  }
  

  public void copySheet(int pos)
    throws Exception
  {
    // Calls insertViews with the position only. The method itself names no source or destination
    // sheet.
    this.engine.insertViews(pos);
  }
  

  public int getHiddenState()
  {
    // Reads the active sheet. The result is compared against SheetState codes elsewhere, as
    // CopySheetFromBook does with getHiddenState.
    return this.engine.getSheetRef().getHiddenState();
  }
  

  /**
   * Takes one of the SheetState constants. The value is narrowed to short.
   */
  public void setSheetHidden(int hidden)
    throws Exception
  {
    // The check is made against bookProtectStructure, a flag from the book set, so it is the
    // book's structure protection, not a sheet's flags, that is checked before the hidden state is
    // written.
    this.engine.getBookRef().checkProtection(bookProtectStructure);
    this.engine.getSheetRef().setHiddenState((short)hidden);
  }
  
  public void copyRange(int destRow1, int destCol1, int destRow2, int destCol2, int srcRow1, int srcCol1, int srcRow2, int srcCol2)
    throws Exception
  {
    // Source and destination are both this book.
    this.engine.copyRange(destRow1, destCol1, destRow2, destCol2, this.engine, srcRow1, srcCol1, srcRow2, srcCol2);
  }
  
  public void copyRange(int destRow1, int destCol1, int destRow2, int destCol2, WorkBook srcBook, int srcRow1, int srcCol1, int srcRow2, int srcCol2) throws Exception
  {
    // Reads the private engine field of srcBook directly. srcBook may be this same book, which
    // makes it match the eight-argument overload.
    this.engine.copyRange(destRow1, destCol1, destRow2, destCol2, srcBook.engine, srcRow1, srcCol1, srcRow2, srcCol2);
  }
  
  public void copyRange(int destSheet, int destRow1, int destCol1, int destRow2, int destCol2, WorkBook srcBook, int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) throws Exception
  {
    // Both sheet indexes are explicit here, so neither book's active sheet chooses the cells.
    this.engine.copySheetRange(destSheet, destRow1, destCol1, destRow2, destCol2, srcBook.engine, srcSheet, srcRow1, srcCol1, srcRow2, srcCol2);
  }
  
  public void copyRange(int destSheet, int destRow1, int destCol1, int destRow2, int destCol2, WorkBook srcBook, int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, int flags) throws Exception
  {
    // flags is narrowed to short, so only the low 16 bits reach the engine. CopyAll, 7, and every
    // mix of the copy bits fit.
    this.engine.copySheetRangeWithTypes(destSheet, destRow1, destCol1, destRow2, destCol2, srcBook.engine, srcSheet, srcRow1, srcCol1, srcRow2, srcCol2, (short)flags);
  }
  

  public void clearRange(int row1, int col1, int row2, int col2)
    throws Exception
  {
    this.engine.setRangeStyle(row1, col1, row2, col2, (short)7);
  }
  

  public void deleteRange(int row1, int col1, int row2, int col2, short action)
    throws Exception
  {
    // Formulas are adjusted by default. Use the six-argument overload to skip that.
    this.engine.setRangeStyleFlag(row1, col1, row2, col2, action, true);
  }
  

  public void deleteRange(int row1, int col1, int row2, int col2, short action, boolean fixFormulas)
    throws Exception
  {
    // fixFormulas is passed through. The five-argument overload always passes true.
    this.engine.setRangeStyleFlag(row1, col1, row2, col2, action, fixFormulas);
  }
  

  public void insertRange(int row1, int col1, int row2, int col2, short action)
    throws Exception
  {
    // Unlike deleteRange, insertRange has no formula-adjustment flag. It passes only the corners
    // and the action code.
    this.engine.setRangeFormat(row1, col1, row2, col2, action);
  }
  

  /**
   * The no-argument style methods read and write the current selection. The four-corner overloads
   * name the range instead.
   */
  public RangeStyle getRangeStyle()
    throws Exception
  {
    return new RangeStyle(this.engine.getSelectionFormat());
  }
  

  public RangeStyle getRangeStyle(int row1, int col1, int row2, int col2)
    throws Exception
  {
    return new RangeStyle(this.engine.getRangeFormat(row1, col1, row2, col2));
  }
  

  /**
   * Reads the format of one cell on an explicit sheet through getCellFormat and wraps it in a
   * RangeStyle.
   */
  public RangeStyle getConditionalFormatAppliedCellStyle(int sheetIndex, int row, int col)
    throws Exception
  {
    return new RangeStyle(this.engine.getCellFormat(sheetIndex, row, col));
  }
  

  public void setRangeStyle(RangeStyle style)
    throws Exception
  {
    // Applies the style's CellFormat to the current selection through applyFormatToSelection.
    this.engine.applyFormatToSelection(style.getCellFormat());
  }
  

  public void setRangeStyle(RangeStyle style, int row1, int col1, int row2, int col2)
    throws Exception
  {
    this.engine.applyFormat(style.getCellFormat(), row1, col1, row2, col2);
  }
  

  public int[] getRowPageBreaks()
  {
    ArrayList list = new ArrayList();
    try {
      // Example: with breaks at rows 10 and 20, the searches start at 0, 11 and 21. They return
      // 10, 20 and then -1, so the result is {10, 20}.
      int row = 0;
      // walk from one page break to the next until none is left
      while (row != -1) {
        row = this.engine.findRowPageBreak(row);
        // The post-increment starts the next search one row past the break just found, so the same
        // break is not returned again. The loop ends when the engine reports -1.
        if (row != -1) list.add(new Integer(row++));
      }
      int size = list.size();
      int[] breaks = new int[size];
      for (int i = 0; i < size; i++) breaks[i] = ((Integer)list.get(i)).intValue();
      return breaks;
    } catch (XlsException e) {}
    // Reached only through the caught XlsException. Breaks found before the failure are dropped,
    // and an empty array, never null, is returned.
    return new int[0];
  }
  
  public void addRowPageBreak(int row) throws Exception
  {
    this.engine.addRowPageBreak(row);
  }
  
  public void removeRowPageBreak(int row) throws Exception
  {
    this.engine.removeRowPageBreak(row);
  }
  

  public int[] getColPageBreaks()
  {
    ArrayList list = new ArrayList();
    try {
      // Same walk as for rows. With breaks at columns 3 and 8, the searches start at 0, 4 and 9,
      // and the result is {3, 8}.
      int col = 0;
      // walk from one page break to the next until none is left
      while (col != -1) {
        col = this.engine.findColPageBreak(col);
        // The post-increment starts the next search one column past the break just found, so the
        // same break is not returned again.
        if (col != -1) list.add(new Integer(col++));
      }
      int size = list.size();
      int[] breaks = new int[size];
      for (int i = 0; i < size; i++) breaks[i] = ((Integer)list.get(i)).intValue();
      return breaks;
    } catch (XlsException e) {}
    // Reached only after an XlsException. Any partial list is discarded, and an empty array is
    // returned.
    return new int[0];
  }
  
  public void addColPageBreak(int col)
    throws Exception
  {
    this.engine.addColPageBreak(col);
  }
  
  public void removeColPageBreak(int col)
    throws Exception
  {
    this.engine.removeColPageBreak(col);
  }
  

  public String getDefinedName(String name)
    throws Exception
  {
    // The name is handed to evaluateFormula, so the result is the evaluated text, not the stored
    // definition that the index overload returns through getNameText.
    return this.engine.evaluateFormula(name);
  }
  

  public String getDefinedName(int index)
    throws Exception
  {
    // Reads the name text by index. getDefinedNameCount gives the count to walk with it.
    return this.engine.getNameText(index);
  }
  

  public int getDefinedNameCount()
  {
    return this.engine.getNameCount();
  }
  

  public void setDefinedName(String name, String refers)
    throws Exception
  {
    // name and refers go to defineName unchanged. deleteDefinedName below removes a name through
    // the workbook reference instead.
    this.engine.defineName(name, refers);
  }
  

  public void deleteDefinedName(String name)
    throws XlsException
  {
    // Bracketed, unlike setDefinedName. endOperation runs even when deleteDefinedName throws.
    this.engine.beginOperation();
    try {
      this.engine.getWorkBookRef().deleteDefinedName(name);
    } finally {
      this.engine.endOperation();
    }
  }
  

  /**
   * Sets the book-wide default. setDefaultRowHeight below sets it on the active sheet only.
   */
  public void setDefaultRowheight(int height)
    throws XlsException
  {
    this.engine.setBookDefaultRowHeight(height);
  }
  
  public void setRowHeight(int row, int height)
    throws Exception
  {
    // Sets the height of one row on the active sheet. The value is passed as given.
    this.engine.setRowHeight(row, height);
  }
  
  public int getRowHeight(int row) throws Exception
  {
    return this.engine.getRowHeight(row);
  }
  
  /**
   * Active sheet only. setDefaultRowheight above is the book-wide setting.
   */
  public void setDefaultRowHeight(int height) throws Exception {
    this.engine.getSheetRefEx().createFormatter().setDefaultRowHeight(height);
  }
  
  /**
   * Reads the active sheet's own default, which is the value setDefaultRowHeight writes. It does
   * not read the book-wide value from setDefaultRowheight.
   */
  public int getDefaultRowHeight() throws Exception {
    return this.engine.getSheetRefEx().getDefaultRowHeight();
  }
  

  public boolean isRowHeightAutoSize(int row)
    throws Exception
  {
    return this.engine.isRowHeightAutomatic(row);
  }
  

  public void setRowHeightAutoSize(int row, boolean autoSize)
    throws Exception
  {
    // Auto-sizing covers columns 0 to the last used column of that row only.
    int col2 = this.engine.getLastColForRow(row);
    // The range runs from column 0 to the column that getLastColForRow returns. The autoSize flag
    // goes to setRangeHidden as its boolean.
    this.engine.setRangeHidden(row, 0, row, col2, autoSize);
  }
  

  public void setRowHidden(int row, boolean hidden)
    throws Exception
  {
    this.engine.setRowHidden(row, hidden);
  }
  

  public boolean isRowHidden(int row)
    throws Exception
  {
    return this.engine.isRowHidden(row);
  }
  
  public void setRowOutlineLevel(int row1, int row2, int level, boolean additive) throws Exception
  {
    // additive is passed through with the row span. getRowOutlineLevel reads one row back.
    this.engine.setRowOutlineLevel(row1, row2, level, additive);
  }
  
  public int getRowOutlineLevel(int row) throws Exception
  {
    return this.engine.getRowOutlineLevel(row);
  }
  
  public void setSummaryRowsBeforeDetail(boolean summaryBeforeDetail)
  {
    // The setter goes through the engine, but the getter reads the flag on the active sheet's
    // reference. Both refer to the active sheet.
    this.engine.setSummaryRowsBeforeDetail(summaryBeforeDetail);
  }
  
  public boolean isSummaryRowsBeforeDetail() {
    return this.engine.getSheetRef().isRowOutlineSummaryBeforeDetail();
  }
  

  public void setColWidth(int col, int width)
    throws Exception
  {
    // Sets the width of one column on the active sheet. getColWidth reads it back through the
    // engine.
    this.engine.setColWidth(col, width);
  }
  

  public int getColWidth(int col)
    throws Exception
  {
    return this.engine.getColWidth(col);
  }
  
  public void setDefaultColWidth(int width)
    throws Exception
  {
    // A formatter is created on each call to set the default column width of the active sheet.
    // getDefaultColWidth reads the sheet directly.
    this.engine.getSheetRefEx().createFormatter().setDefaultColWidth(width);
  }
  
  public int getDefaultColWidth() throws Exception
  {
    return this.engine.getSheetRefEx().getDefaultColWidth();
  }
  

  public void setColWidthAutoSize(int col, boolean autoSize)
    throws Exception
  {
    // Spans every row, 0 to 1048575, of the single column.
    this.engine.setRangeFlag(0, col, 1048575, col, autoSize);
  }
  

  public void setColWidthAutoSize(int row1, int col1, int row2, int col2, boolean autoSize)
    throws Exception
  {
    // Applies the auto-size flag to any rectangle. The one-column overload is the same call with
    // rows 0 to 1048575.
    this.engine.setRangeFlag(row1, col1, row2, col2, autoSize);
  }
  

  public void setColHidden(int col, boolean hidden)
    throws Exception
  {
    // Hides or shows one column of the active sheet. isColHidden reads the state back.
    this.engine.setColHidden(col, hidden);
  }
  

  public boolean isColHidden(int col)
    throws Exception
  {
    return this.engine.isColHidden(col);
  }
  
  public void setColOutlineLevel(int col1, int col2, int level, boolean additive) throws Exception
  {
    this.engine.setColOutlineLevel(col1, col2, level, additive);
  }
  
  public int getColOutlineLevel(int col) throws Exception
  {
    return this.engine.getColOutlineLevel(col);
  }
  
  /**
   * As for rows, the setter goes through the engine and the getter reads the active sheet's
   * outline flag.
   */
  public void setSummaryColsBeforeDetail(boolean summaryBeforeDetail)
  {
    this.engine.setSummaryColsBeforeDetail(summaryBeforeDetail);
  }
  
  public boolean isSummaryColsBeforeDetail() {
    return this.engine.getSheetRef().isColOutlineSummaryBeforeDetail();
  }
  

  public int getViewScale()
  {
    // The int cast drops any fraction, so a zoom of 87.5 would read back as 87.
    return (int)this.engine.getZoom();

  }
  

  public void setViewScale(int scale)
    throws Exception
  {
    this.engine.setZoom(scale);
  }
  

  public void freezePanes(int topRow, int leftCol, int splitRows, int splitCols, boolean splitView)
    throws Exception
  {
    this.engine.setRangeEnabled(topRow, leftCol, splitRows, splitCols, splitView);
    // Pending calculation is flushed after the pane layout changes.
    this.engine.flushCalc();
  }
  
  public void unfreezePanes()
  {
    this.engine.autoFilterOff();
    this.engine.flushCalc();
  }
  

  public String formatRCNr(int row, int col, boolean abs)
    throws Exception
  {
    // abs is passed through to choose the reference style of the text that getCellRefText builds
    // for one cell.
    return this.engine.getCellRefText(row, col, abs);
  }
  

  public void setSelection(int row1, int col1, int row2, int col2)
    throws Exception
  {
    this.engine.selectRange(row1, col1, row2, col2);
  }
  

  public RangeArea getSelection()
    throws Exception
  {
    RangeRef format = this.engine.getSelectionRange(0);
    // Only the first selection range is reported. Sheet index stays -1 when the range carries no
    // sheet.
    int sheetIndex = -1;
    Sheet sheet = format.getSheet();
    if (sheet != null) sheetIndex = sheet.getSheetNumber();
    return new RangeArea(sheetIndex, format.getRow1(), format.getCol1(), format.getRow2(), format.getCol2());
  }
  

  public RangeArea[] getMergedRanges()
    throws Exception
  {
    SheetImpl sheet = this.engine.getSheetRefEx();
    java.util.ArrayList list = new java.util.ArrayList();
    // Each merged area comes from the active sheet's merge iterator as a Selection. Its top, left,
    // bottom and right become the corners of a RangeArea.
    ElementIterator.Cursor it = sheet.getMergeIterator();
    while (it.hasNext()) {
      Selection sr = (Selection)it.next();
      list.add(new RangeArea(-1, sr.getTop(), sr.getLeft(), sr.getBottom(), sr.getRight()));
    }
    int n = list.size();
    // Returns null, not an empty array, when the sheet has no merged cells. Sheet index is -1
    // because every range is on the active sheet.
    if (n == 0) return null;
    RangeArea[] ranges = new RangeArea[n];
    for (int i = 0; i < n; i++) ranges[i] = ((RangeArea)list.get(i));
    return ranges;
  }
  

  public void setSelection(String range)
    throws Exception
  {
    // The reference text is resolved by selectReference, which is the same call that the cellName
    // overloads use to move the selection.
    this.engine.selectReference(range);
  }
  

  public void editCopyRight()
    throws Exception
  {
    // Both fill calls act on the engine's current selection. No range is passed in.
    this.engine.editCopyRight();
  }
  

  public void editCopyDown()
    throws Exception
  {
    this.engine.editCopyDown();
  }
  

  public int getPaletteEntry(int entry)
    throws Exception
  {
    return this.engine.getFontIndex(entry);
  }
  

  public void recalc()
    throws Exception
  {
    // Recalculates the whole engine on request. flushCalc, which the writers call, is a separate
    // engine call.
    this.engine.recalculate();
  }
  

  public boolean isIterationEnabled()
  {
    return this.engine.isIterate();
  }
  

  public void setIterationEnabled(boolean enable)
  {
    // These three iteration settings go through the engine, except getIterationMaxChange, which
    // reads the workbook reference directly.
    this.engine.setIterate(enable);
  }
  

  public int getIterationMax()
  {
    return this.engine.getIterationCount();
  }
  

  public void setIterationMax(int iterationMax)
  {
    this.engine.setIterationCount(iterationMax);
  }
  

  public double getIterationMaxChange()
  {
    return this.engine.getWorkBookRef().getIterationDelta();
  }
  

  public void setIterationMaxChange(double iterationMaxChange)
  {
    this.engine.setIterationDelta(iterationMaxChange);
  }
  

  public PictureShape addPicture(double left1, double top1, double right2, double bottom2, String filename)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      // addShape is asked for kind 7, and the result is accepted only when its kind field reads 3.
      // The byte-array overload uses the same pair of codes.
      Shape image = this.engine.getSheetRefEx().addShape((short)7, left1, top1, right2, bottom2);
      // A shape of any other kind makes the call throw, and no picture wrapper is returned.
      if (image.kind != 3) {
        throw new XlsException((short)37);
      }
      // A missing file does not throw. The picture shape is kept with its image data set to null.
      try {
        ((TextShape)image).loadImage(new FileInputStream(filename));
      }
      catch (FileNotFoundException e)
      {
        ((TextShape)image).setImageData(null);
      }
      // The wrapper gets type 3, the same value as the kind checked above. endOperation runs in
      // the finally block after the return value is built.
      return new PictureShape(image, (short)3);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public PictureShape addPicture(double left1, double top1, double right2, double bottom2, byte[] image)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      Shape relImage = this.engine.getSheetRefEx().addShape((short)7, left1, top1, right2, bottom2);
      if (relImage.kind != 3) {
        throw new XlsException((short)37);
      }
      ((TextShape)relImage).setImageData(image);
      return new PictureShape(relImage, (short)3);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public PictureShape getPictureShape(int pic)
    throws Exception
  {
    // Example: for shapes [chart, image A, image B] and pic 1, image A turns pic from 1 to 0, and
    // image B meets 0 and is returned. Only TextShape instances are counted.
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      if ((shape instanceof TextShape)) {
        if (pic < 0) throw new Exception("No Picture found");
        // Zero-based index over image shapes only. pic counts down at each image, and the shape
        // that finds it at 0 is returned. A negative index throws at the first image. Running past
        // the last image throws.
        if (pic-- <= 0) return new PictureShape(shape, (short)3);
      }
    }
    throw new Exception("No chart found");
  }
  

  public void removePicture(int pic)
    throws Exception
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      if ((shape instanceof TextShape)) {
        if (pic < 0) throw new Exception("No image found");
        // Same counting as getPictureShape. Only the pic-th image, zero-based, is removed.
        if (pic-- <= 0) {
          // The walk returns right after removeShape, so getNextShape is never called on the
          // removed shape.
          this.engine.removeShape(shape);
          return;
        }
      }
    }
    throw new Exception("No image found");
  }
  

  public int getPictureCount()
  {
    // Counts with the same TextShape test that getPictureShape and removePicture use, so indexes 0
    // to count - 1 can be found.
    Shape shape = this.engine.getFirstShape();
    int count = 0;
    while (shape != null) {
      if ((shape instanceof TextShape)) ++count;
      shape = this.engine.getNextShape(shape);
    }
    return count;
  }
  

  public ChartShape addChart(double left1, double top1, double right2, double bottom2)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      // Kind 4 is requested and the result is cast to TextRun. Any other result throws
      // ClassCastException inside the bracket, and endOperation still runs.
      TextRun chart = (TextRun)this.engine.getSheetRefEx().addShape((short)4, left1, top1, right2, bottom2);
      return new ChartShape(chart);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public ChartShape addChartSheet(int sheetPosition)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      Sheet sheet = this.engine.getBook().getSheet(sheetPosition);
      // Side effect: sheetPosition becomes the active sheet, and its type changes before the chart
      // is added.
      this.engine.setActiveSheet(sheetPosition);
      sheet.setSheetType((short)1);
      // The chart is added through the drawing with kind 5 and fixed anchor numbers, unlike
      // addChart, which uses kind 4 on the sheet. The caller gives no position.
      TextRun shape = (TextRun)this.engine.getSheetRefEx().getDrawing().addShape(5, 0, 19, 6, 29);
      return new ChartShape(shape);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public ChartShape getChart(int chart)
    throws Exception
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      // Charts are the TextRun shapes, the same test that getChartCount and removeChart use.
      if ((shape instanceof TextRun)) {
        if (chart < 0) throw new Exception("No chart found");
        // Zero-based index over chart shapes only, counted down the same way as pictures.
        if (chart-- <= 0) return new ChartShape((TextRun)shape);
      }
    }
    throw new Exception("No chart found");
  }
  

  public void removeChart(int chart)
    throws Exception
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      if ((shape instanceof TextRun)) {
        if (chart < 0) throw new Exception("No chart found");
        // As with pictures, the method returns straight after removeShape, so the walk never
        // continues from the removed shape.
        if (chart-- <= 0) {
          this.engine.removeShape(shape);
          return;
        }
      }
    }
    throw new Exception("No chart found");
  }
  

  public int getChartCount()
  {
    Shape shape = this.engine.getFirstShape();
    int count = 0;
    while (shape != null) {
      // The count matches the TextRun test of getChart, so valid indexes run from 0 to count - 1.
      if ((shape instanceof TextRun)) ++count;
      shape = this.engine.getNextShape(shape);
    }
    return count;
  }
  

  public void copyChartTo(ChartShape srcChart, int left, int top, int right, int bottom)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      Shape shape = this.engine.getSheetRefEx().addShape((short)4, left, top, right, bottom);
      TextRun newChart = (TextRun)shape;
      // keep the z-order of the new shape while the chart content is replaced
      int zorder = shape.container.getZOrder();
      // setChart takes the source chart as getChart returns it. The anchor bounds are then set
      // again to the same left, top, right and bottom that were passed to addShape.
      newChart.setChart(srcChart.getChart());
      shape.container.setZOrder(zorder);
      ((ControlAnchor)newChart.getAnchor()).setBounds(left, top, right, bottom);
    } finally {
      this.engine.endOperation();
    }
  }
  
  public HyperLink addHyperlink(int row1, int col1, int row2, int col2, String URL, int type, String tooltip) throws Exception
  {
    // The link is added to the active sheet, whose index is read at the moment of the call. type
    // and tooltip are passed through.
    return new HyperLink(this.engine.addHyperlink(this.engine.getActiveSheetIndex(), row1, col1, row2, col2, URL, type, tooltip));
  }
  

  public HyperLink getHyperlink(int index)
    throws Exception
  {
    // Only the upper end of index is checked. A negative index reaches the array access and throws
    // ArrayIndexOutOfBoundsException.
    HyperLink[] links = this.engine.getHyperlinks(this.engine.getActiveSheetIndex());
    // Returns null when the active sheet has no links or the index is past the end.
    if ((links == null) || (index >= links.length)) return null;
    return links[index];
  }
  
  public HyperLink[] getHyperlinks() throws Exception
  {
    return this.engine.getHyperlinks(this.engine.getActiveSheetIndex());
  }
  

  public HyperLink getHyperlink(int row, int col)
    throws Exception
  {
    // Returns only the first link covering the cell, or null.
    HyperLink[] links = this.engine.getHyperlinksIn(row, col, row, col);
    if ((links == null) || (links.length == 0)) return null;
    return links[0];
  }
  
  public void removeHyperlink(HyperLink link) throws Exception
  {
    // Removes the link object it is given. It is meant for a link that getHyperlink or
    // getHyperlinks returned.
    this.engine.removeHyperlink(link);
  }
  
  public void addComment(int row, int col, String text, String author) throws Exception
  {
    this.engine.beginOperation();
    try {
      // The note box is placed relative to the cell, 1.5 columns right and 0.5 rows down, 2.5
      // columns wide and 4.5 rows tall. For row 2, col 3 the box spans 4.5, 2.5 to 7.0, 7.0.
      Shape shape = this.engine.getSheetRefEx().getDrawing().addShape(ShapeType.COMMENT, col + 1.5D, row + 0.5D, col + 4.0D, row + 5.0D);
      shape.setText(text);
      // setText runs before this cast. If addShape returns another type, ClassCastException stops
      // the steps before row, column and author are set, and endOperation still runs.
      ThreadedCommentThread comment = (ThreadedCommentThread)shape;
      comment.setRow(row);
      comment.setColumn((short)col);
      comment.setAuthor(author);

      // Called after the comment is attached. The result is discarded, so the call is kept only for
      // its effect on the cell at row, col.
      this.engine.getSheetRefEx().getCellWithDefaults(row, col, false, false, false);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public CommentShape getComment(int row, int col)
    throws Exception
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      Shape dObject = shape;
      // Only comment shapes with this category are counted, matched or indexed.
      if (((dObject instanceof ThreadedCommentThread)) && (dObject.category == 4)) {
        // The row is read as int and the column as short, and both are compared with the ints
        // passed in. The first match in shape order wins.
        int shapeRow = ((ThreadedCommentThread)dObject).getRow();
        short shapeCol = ((ThreadedCommentThread)dObject).getColumn();
        if ((row == shapeRow) && (col == shapeCol)) return new CommentShape(dObject);
      }
    }
    throw new Exception("No comment found");
  }
  

  public int getCommentCount()
  {
    int count = 0;
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      Shape dObject = shape;
      // Uses the same test as both getComment overloads, so indexes 0 to count - 1 are valid for
      // getComment(int).
      if (((dObject instanceof ThreadedCommentThread)) && (dObject.category == 4)) {
        count++;
      }
    }
    return count;
  }
  

  public CommentShape getComment(int comment)
    throws Exception
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      Shape dObject = shape;
      if (((dObject instanceof ThreadedCommentThread)) && (dObject.category == 4)) {
        if (comment < 0) throw new Exception("No comment found");
        // Zero-based index over comment shapes that pass the same test as getCommentCount.
        if (comment-- <= 0) { return new CommentShape(dObject);
        }
      }
    }
    throw new Exception("No comment found");
  }
  
  public void removeComment(CommentShape comment) throws Exception
  {
    // Removes the shape inside the wrapper as given. It does not look the comment up again.
    this.engine.removeShape(comment.getShapeImp());
  }
  

  public void autoFilter()
    throws Exception
  {
    // Applies the active autofilter of the engine. hasAutoFilter can be checked first.
    this.engine.getActiveAutoFilter().apply();
  }
  

  public ConditionFormat CreateConditionFormat()
  {
    // The rule is bound to whichever sheet is active when it is created.
    CellFormat rule = new CellFormat(this.engine.getBook().getSheet(this.engine.getActiveSheetIndex()));
    return new ConditionFormat(rule); }
  
  /**
   * Each wrapper is unwrapped to its CellFormat in order, and the whole array goes to the engine
   * in one call. A null element throws NullPointerException before the engine is reached.
   */
  public void setConditionalFormats(ConditionFormat[] conditionFormats) throws Exception { CellFormat[] conds = new CellFormat[conditionFormats.length];
    for (int i = 0; i < conditionFormats.length; i++) conds[i] = conditionFormats[i].getFormat();
    this.engine.setConditionalFormats(conds);
  }
  
  public ConditionFormat[] getConditionalFormats() throws Exception
  {
    CellFormat[] condformats = this.engine.getConditionalFormats();
    ConditionFormat[] rangeCondFormats = new ConditionFormat[condformats.length];
    // Each engine format is wrapped in a new ConditionFormat, so the returned array has the same
    // length and order as the engine's.
    for (int i = 0; i < condformats.length; i++) rangeCondFormats[i] = new ConditionFormat(condformats[i]);
    return rangeCondFormats;
  }
  
  public void setPaletteEntry(int xlsIndex, int iRed, int iGreen, int iBlue) {
    // The palette index and the three color parts go to formatRangeAt unchanged. getPaletteEntry
    // reads through getFontIndex instead.
    this.engine.getBook().formatRangeAt(xlsIndex, iRed, iGreen, iBlue);
  }
  

  public FormControlShape addFormControl(double left1, double top1, double right2, double bottom2, int type)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      // Kind 20 is requested from the drawing. The result is cast to CheckBoxObject whatever type
      // is asked for, because type only fills controlType.
      Shape shape = this.engine.getSheetRefEx().getDrawing().addShape(20, left1, top1, right2, bottom2);
      ((CheckBoxObject)shape).controlType = ((short)type);
      // The control type is set before the shape is registered, so registration sees the final type.
      shape.container.register(shape);
      return new FormControlShape(shape, (short)type);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public FormControlShape getFormControl(int type, int index)
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      Shape dObject = shape;
      if (((dObject instanceof CheckBoxObject)) && 
        (((CheckBoxObject)dObject).controlType == type)) {
        // Unlike removeFormControl, a missing match returns null instead of throwing. Only
        // controls of the given type are counted.
        if (index < 0) return null;
        // Example: for type 2 and index 1, the first control of type 2 moves index to 0, and the
        // second is returned. Controls of other types are skipped without counting.
        if (index-- <= 0) return new FormControlShape(dObject, ((CheckBoxObject)dObject).controlType);
      }
    }
    return null;
  }
  
  public void removeFormControl(int type, int index) throws Exception
  {
    for (Shape shape = this.engine.getFirstShape(); shape != null; 
        shape = this.engine.getNextShape(shape)) {
      Shape dObject = shape;
      if (((dObject instanceof CheckBoxObject)) && 
        (((CheckBoxObject)dObject).controlType == type)) {
        // A negative index throws at the first control of the type. Running past the last such
        // control throws after the walk.
        if (index < 0) throw new Exception("No shape found");
        if (index-- <= 0) {
          this.engine.removeShape(dObject);
          return;
        }
      }
    }
    throw new Exception("No shape found");
  }
  

  public AutoShape addAutoShape(double left1, double top1, double right2, double bottom2, short shapeType)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      // The geometry is built from shapeType, and the same shapeType is stored in the wrapper.
      Shape shape = this.engine.getSheetRefEx().getDrawing().addShape(new AutoShapeGeometry(shapeType), left1, top1, right2, bottom2);
      return new AutoShape(shape, shapeType);
    } finally {
      this.engine.endOperation();
    }
  }
  

  public void setCSVString(String rowtxt)
    throws Exception
  {
    // Text is written starting at the active cell.
    this.engine.addNamedRange(this.engine.getActiveRow(), this.engine.getActiveCol(), false, rowtxt);
  }
  

  public void readCSV(String filename)
    throws Exception
  {
    // A null charset is passed on to the reader, the same as the two-argument overload with null.
    loadCSV(filename, null);
  }
  

  public void readCSV(String filename, String charset)
    throws Exception
  {
    loadCSV(filename, charset);
  }
  
  private void loadCSV(String filename, String charset)
    throws XlsException, IOException
  {
    this.engine.beginOperation();
    try {
      FileInputStream fis = new FileInputStream(filename);
      try {
        CsvReader reader = new CsvReader();
        reader.open(fis, charset);
        // Import starts at the active cell. A null charset is passed through to the reader unchanged.
        this.engine.getSheetRefEx().importCsvData(new RangeRef(this.engine.getActiveRow(), this.engine.getActiveCol()), reader, 
          false, true, false);
        // reader.close runs only when the import succeeds. fis is closed in the finally either
        // way, and then endOperation runs.
        reader.close();
      } finally {
        fis.close();
      }
    } finally {
      this.engine.endOperation();
    }
  }
  

  public void read(InputStream is)
    throws Exception
  {
    // The read calls go straight to the engine. They neither flush nor bracket an operation.
    this.engine.readStream(is);
  }
  

  public void read(InputStream is, String password)
    throws Exception
  {
    this.engine.readStreamWithPassword(is, password);
  }
  

  public void read(String filename)
    throws Exception
  {
    this.engine.readFile(filename);
  }
  

  public void read(String filename, String password)
    throws Exception
  {
    this.engine.readFileWithPassword(filename, password);
  }
  

  public void write(String filename)
    throws Exception
  {
    // Pending calculations are flushed so saved values are current. The other writers do the same,
    // except writeXML and write(OutputStream, ExcelSaveType, String).
    this.engine.flushCalc();
    // 11 is passed as a short here and in write(OutputStream). The password overloads pass 11 as
    // an int together with a second value, 2.
    this.engine.saveFile(filename, (short)11);
  }
  

  public void writeCSV(String filename)
    throws Exception
  {
    this.engine.flushCalc();
    // FileOutputStream creates or truncates the file before anything is written. close runs in the
    // finally after writeCSVStream has flushed the writer.
    FileOutputStream output = new FileOutputStream(filename);
    // Defaults: comma separator, Unicode output on, hasValue off.
    try {
      writeCSVStream(output, ',', true, false);
    } finally {
      output.close();
    }
  }
  

  public void writeCSV(String filename, char separator, boolean hasUnicode, boolean hasValue)
    throws Exception
  {
    this.engine.flushCalc();
    // The same steps as the one-argument file form, but separator, hasUnicode and hasValue come
    // from the caller.
    FileOutputStream output = new FileOutputStream(filename);
    try {
      writeCSVStream(output, separator, hasUnicode, hasValue);
    } finally {
      output.close();
    }
  }
  

  public void write(String filename, String password)
    throws Exception
  {
    this.engine.flushCalc();
    // 11 and 2 are passed through unchanged to the engine.
    this.engine.saveFileFormat(filename, 11, password, 2);
  }
  

  public void write(OutputStream output)
    throws Exception
  {
    this.engine.flushCalc();
    // The stream is left open. As with the other stream writers, the caller closes it.
    this.engine.saveStream(output, (short)11);
  }
  

  public void writeCSV(OutputStream output)
    throws Exception
  {
    this.engine.flushCalc();
    // Same defaults as the file form, a comma with Unicode on and hasValue off. The stream stays
    // open.
    writeCSVStream(output, ',', true, false);
  }
  

  public void writeCSV(OutputStream output, char separator, boolean hasUnicode, boolean hasValue)
    throws Exception
  {
    this.engine.flushCalc();
    writeCSVStream(output, separator, hasUnicode, hasValue);
  }
  
  private void writeCSVStream(OutputStream output, char separator, boolean hasUnicode, boolean hasValue)
    throws Exception
  {
    SheetImpl sheet = this.engine.getSheetRefEx();
    CsvWriter writer = new CsvWriter(output, hasUnicode);
    // Writes the whole grid of the active sheet. 1048575 and 16383 are the last row and column
    // indexes of a 1,048,576 × 16,384 sheet. Other sheets are not written.
    sheet.writeRangeText(0, 0, 1048575, 16383, hasValue, writer, null, separator, hasUnicode);
    // The writer is flushed but the stream is not closed. The caller owns the output stream.
    writer.flush();
  }
  

  public void write(OutputStream output, String password)
    throws Exception
  {
    this.engine.flushCalc();
    // The stream form of the password save. It uses the same 11 and 2 as the file form, and the
    // stream is left open.
    this.engine.saveStreamFormat(output, 11, password, 2);
  }
  

  public void setTextSelection(int start, int end)
    throws Exception
  {
    this.engine.setSheetTabs(start, end);
  }
  
  public BookPivotRangeModel getPivotModel()
  {
    // The model belongs to the engine's current active position.
    PivotRangeApi model = this.engine.getValidation();
    // Each call builds a new BookPivotRangeModel over the engine and the model it gives.
    return new BookPivotRangeModel(this.engine, model);
  }
  

  public BookPivotRange addPivotRange(int srcSheet, int rowsrc1, int colsrc1, int rowsrc2, int colsrc2, int dstSheet, int row1, int col1)
    throws XlsException
  {
    this.engine.beginOperation();
    try {
      Workbook workbook = this.engine.getWorkBookRef();
      // Both sheets are fetched and cast to SheetImpl before the active sheet moves. The source
      // sheet is never made active.
      SheetImpl sheet = (SheetImpl)workbook.getSheet(srcSheet);
      SheetImpl mySheet = (SheetImpl)workbook.getSheet(dstSheet);
      // Side effect: the destination sheet and cell become active. The pivot model is taken from the
      // engine only after that.
      this.engine.setActiveSheet(dstSheet);
      this.engine.selectCell(row1, col1);
      PivotRangeApi model = this.engine.getValidation();
      PivotSource source = model.getSource();
      // The source rectangle goes to the pivot cache and the destination sheet and corner to the
      // source. createPivotRange then builds the table, and getPivotRange returns it for wrapping.
      source.getCache().setRange(sheet, rowsrc1, colsrc1, rowsrc2, colsrc2);
      source.setSheetPosition(mySheet, row1, col1);
      model.createPivotRange(source);
      PivotTable2 pivotRange = model.getPivotRange();
      return new BookPivotRange(pivotRange.getAccess());
    } finally {
      this.engine.endOperation();
    }
  }
  

  public BookPivotRange addPivotRange(SXQuery query, int dstSheet, int row, int col)
    throws XlsException
  {
    this.engine.beginOperation();
    try {
      SheetImpl mySheet = (SheetImpl)this.engine.getWorkBookRef().getSheet(dstSheet);
      // Side effect: the destination sheet and cell become active before the pivot model is read.
      this.engine.setActiveSheet(dstSheet);
      this.engine.selectCell(row, col);
      PivotRangeApi model = this.engine.getValidation();
      PivotSource source = model.getSource();
      // Same order as the range overload, but the cache is fed the query instead of a sheet
      // rectangle.
      source.getCache().setQuery(query);
      source.setSheetPosition(mySheet, row, col);
      model.createPivotRange(source);
      PivotTable2 pivotRange = model.getPivotRange();
      return new BookPivotRange(pivotRange.getAccess());
    } finally {
      this.engine.endOperation();
    }
  }
  

  public BookPivotRange addPivotRange(String linkRange, String destRange)
    throws XlsException
  {
    Workbook workbook = this.engine.getWorkBookRef();
    // Pivot edits are bracketed. releaseLock runs in the finally block, so it also runs on the
    // early null return and on parse errors.
    this.engine.beginOperation();
    workbook.incrementLock();
    try {
      SheetImpl sheet = this.engine.getSheetRefEx();
      // The same flag value configures both parses. Only the number passed after the 0, 0 start
      // differs between the source and the target.
      int flags = 536870912;
      Value source_value = sheet.parseFormula(linkRange, 0, 0, 1076887554, null, workbook
        .getContext().configFor(
flags));
      Value target_value = sheet.parseFormula(destRange, 0, 0, 1076887553, null, workbook
        .getContext().configFor(
flags));
      DrawObject source = source_value.formula;
      DrawObject target = target_value.formula;
      // Returns null when either string does not resolve to a cell area.
      if ((source == null) || (target == null)) return null;
      SheetImpl mySheet = target.getSheet();
      // A target written without a sheet name falls back to the active sheet.
      if (mySheet == null) { mySheet = sheet;
      }
      this.engine.setActiveSheet(mySheet.getSheetNumber());
      // The active sheet and cell must be on the target's top-left before getPivotModel. The model
      // is read from the engine at that position.
      this.engine.selectCell(target.getFirstRow(), target.getFirstCol());
      
      PivotRangeApi model = this.engine.getValidation();
      PivotSource pivotSource = model.getSource();
      
      // The cache takes the parsed source area, and applySource takes the parsed target. Both come
      // from the parses above.
      pivotSource.getCache().setSourceRange(source_value.formula);
      pivotSource.applySource(target);
      model.createPivotRange(pivotSource);
      PivotTable2 pivotRange = model.getPivotRange();
      return new BookPivotRange(pivotRange.getAccess());
    } finally { workbook.releaseLock();
      this.engine.endOperation();
    }
  }
  
  public BookPivotRange getActivePivotRange(int row, int col) throws XlsException {
    // Side effect: moves the active cell. Returns null when no pivot table covers that cell.
    this.engine.selectCell(row, col);
    PivotTable2 pivotRange = this.engine.getValidation().getPivotRange();
    if (pivotRange == null) return null;
    return new BookPivotRange(pivotRange.getAccess());
  }
  

  public void setActiveCell(int row, int col)
    throws Exception
  {
    // Moves only the active cell. The pivot and find methods depend on this position.
    this.engine.selectCell(row, col);
  }
  
  public int getActiveRow() {
    return this.engine.getActiveRow();
  }
  
  public int getActiveCol() {
    return this.engine.getActiveCol();
  }
  
  public int getLastCol() {
    // The last used column and row of the active sheet. findFrom and the replace overloads use
    // them as the far corner of their search.
    return this.engine.getLastCol();
  }
  
  public int getLastColForRow(int rowNum) throws Exception {
    return this.engine.getLastColForRow(rowNum);
  }
  
  public int getLastRow() {
    return this.engine.getLastRow();
  }
  
  public short getType(int row, int col)
    throws Exception
  {
    // Active sheet. The sheet-indexed form uses getTypeAt, and the no-argument form reads the
    // selection.
    return this.engine.getType(row, col);
  }
  

  public short getType(int sheetIndex, int row, int col)
    throws Exception
  {
    return this.engine.getTypeAt(sheetIndex, row, col);
  }
  

  public short getType()
    throws Exception
  {
    return this.engine.getSelectionType();
  }
  

  public String getPrintHeader()
  {
    return this.engine.getPrintHeader();
  }
  

  public void setPrintHeader(String text)
  {
    // Header and footer text go through the engine as given.
    this.engine.setPrintHeader(text);
  }
  

  public String getPrintFooter()
  {
    return this.engine.getPrintFooter();
  }
  

  public void setPrintFooter(String text)
  {
    this.engine.setPrintFooter(text);
  }
  

  public double getPrintHeaderMargin()
  {
    // The header and footer margins live on the PrintInfo object, while the page margins below go
    // through the engine's own accessors.
    return this.engine.getPrintInfo().getHeaderMargin();
  }
  

  public void setPrintHeaderMargin(double headerMargin)
  {
    this.engine.getPrintInfo().setHeaderMargin(headerMargin);
  }
  

  public double getPrintFooterMargin()
  {
    return this.engine.getPrintInfo().getFooterMargin();
  }
  

  public void setPrintFooterMargin(double footerMargin)
  {
    this.engine.getPrintInfo().setFooterMargin(footerMargin);
  }
  

  public double getPrintTopMargin()
  {
    return this.engine.getPrintMargin();
  }
  

  public void setPrintTopMargin(double topMargin)
  {
    this.engine.setPrintMargin(topMargin);
  }
  

  public double getPrintBottomMargin()
  {
    return this.engine.getPrintMarginBottom();
  }
  

  public void setPrintBottomMargin(double bottomMargin)
  {
    this.engine.setPrintMarginBottom(bottomMargin);
  }
  

  public double getPrintLeftMargin()
  {
    return this.engine.getPrintMarginLeft();
  }
  

  public void setPrintLeftMargin(double leftMargin)
  {
    this.engine.setPrintMarginLeft(leftMargin);
  }
  

  public double getPrintRightMargin()
  {
    return this.engine.getPrintMarginRight();
  }
  

  public void setPrintRightMargin(double rightMargin)
  {
    this.engine.setPrintMarginRight(rightMargin);
  }
  

  public short getPrintPaperSize()
  {
    return this.engine.getPrintPaperSize();
  }
  

  public void setPrintPaperSize(short size)
    throws Exception
  {
    this.engine.setPrintPaperSize(size);
  }
  

  public int getPrintPaperHeight()
  {
    // The height reads the landscape edge and the width the portrait edge, each cast to int, so
    // any fraction is dropped.
    return (int)this.engine.getPrintInfo().getLandscapeEdge();
  }
  

  public int getPrintPaperWidth()
  {
    return (int)this.engine.getPrintInfo().getPortraitEdge();
  }
  

  public void setPrintPaperSize(int width, int height)
    throws Exception
  {
    // setPaperSize reports failure by returning false, which becomes an XlsException carrying
    // InvalidArgument. On success nothing more happens.
    if (!this.engine.getPrintInfo().setPaperSize(width, height)) throw new XlsException("InvalidArgument");

  }
  

  public int getPrintScale()
  {
    return (int)this.engine.getPrintScale();
  }
  

  public void setPrintScale(int scale)
    throws Exception
  {
    // The scale percent is set through the engine. getPrintScale casts the engine's value to int.
    this.engine.setPrintScalePercent(scale);
  }
  

  public boolean isPrintScaleFitToPage()
  {
    return this.engine.isPrintFitPage();
  }
  

  public void setPrintScaleFitToPage(boolean sfit)
  {
    this.engine.setPrintFitPage(sfit);
  }
  

  public int getPrintScaleFitHPages()
  {
    return this.engine.getPrintFitWidth();
  }
  

  public void setPrintScaleFitHPages(int hp)
    throws Exception
  {
    // The setter writes PrintInfo, but getPrintScaleFitHPages reads the engine's getPrintFitWidth.
    // The vertical pair uses PrintInfo for both.
    this.engine.getPrintInfo().setFitToWidth(hp);
  }
  

  public int getPrintScaleFitVPages()
  {
    return this.engine.getPrintInfo().getFitHeight();
  }
  

  public void setPrintScaleFitVPages(int vp)
    throws Exception
  {
    this.engine.getPrintInfo().setFitHeight(vp);
  }
  

  public boolean isPrintAutoPageNumbering()
  {
    return this.engine.getPrintInfo().isAutoFirstPage();
  }
  

  public void setPrintAutoPageNumbering(boolean auto)
  {
    // true stores 0 and false stores 1 through setUsePage. The getter reads isAutoFirstPage
    // instead of that number.
    this.engine.getPrintInfo().setUsePage(auto ? 0 : 1);
  }
  

  public int getPrintStartPageNumber()
  {
    return this.engine.getPrintFirstPage();
  }
  

  public void setPrintStartPageNumber(int start)
    throws Exception
  {
    this.engine.setPrintFirstPage(start);
  }
  

  public String getPrintTitles()
    throws Exception
  {
    // Titles are read and written through the engine's selection-formula accessors.
    return this.engine.getSelectionFormula();
  }
  

  public void setPrintTitles(String titles)
    throws Exception
  {
    this.engine.setSelectionFormula(titles);
  }
  

  public boolean isPrintRowColHeading()
  {
    return this.engine.isPrintHeadings();
  }
  

  public void setPrintRowColHeading(boolean p)
  {
    // Both heading flags are kept in step. isPrintRowColHeading reads only the first.
    this.engine.setPrintHeadings(p);
    this.engine.setPrintHeadings(p);
  }
  

  public boolean isPrintGridLines()
  {
    return this.engine.isPrintGridlines();
  }
  

  public void setPrintGridLines(boolean p)
  {
    this.engine.setPrintGridlines(p);
  }
  

  public boolean isPrintVCenter()
  {
    // The getter reads PrintInfo, while the setter goes through the engine's
    // setPrintCenteredVertically.
    return this.engine.getPrintInfo().isCenteredVertically();
  }
  

  public void setPrintVCenter(boolean p)
  {
    this.engine.setPrintCenteredVertically(p);
  }
  

  public boolean isPrintHCenter()
  {
    return this.engine.isPrintCentered();
  }
  

  public void setPrintHCenter(boolean p)
  {
    this.engine.setPrintCenteredHorizontally(p);
  }
  

  public boolean isPrintLandscape()
  {
    return this.engine.isPrintLandscape();
  }
  

  public void setPrintLandscape(boolean p)
  {
    this.engine.setPrintLandscape(p);
  }
  

  public boolean isPrintLeftToRight()
  {
    return this.engine.getPrintInfo().isLeftToRight();
  }
  

  public void setPrintLeftToRight(boolean p)
  {
    // Writes the overThenDown field directly. The getter reads isLeftToRight on the same
    // PrintInfo.
    this.engine.getPrintInfo().overThenDown = p;
  }
  

  public boolean isPrintNoColor()
  {
    return this.engine.isPrintBlackWhite();
  }
  

  public void setPrintNoColor(boolean p)
  {
    this.engine.setPrintBlackWhite(p);
  }
  

  public int getPrintNumberOfCopies()
    throws Exception
  {
    return this.engine.getPrintCopies();
  }
  

  public void setPrintNumberOfCopies(int copies)
    throws Exception
  {
    this.engine.setPrintCopies(copies);
  }
  

  public String getPrintArea()
    throws Exception
  {
    // The print area is read and written through the engine's selection-text accessors.
    return this.engine.getSelectionText();
  }
  

  public void setPrintArea(String area)
    throws Exception
  {
    this.engine.setSelectionText(area);
  }
  
  public boolean isPrintHFScaleDoc() {
    // Both header and footer flags are public fields on the active sheet's print settings. They
    // are read and written with no engine call.
    return this.engine.getSheetRefEx().getPrintInfo().getHeaderFooter().scaleWithDoc;
  }
  
  public void setPrintHFScaleDoc(boolean bScale) {
    this.engine.getSheetRefEx().getPrintInfo().getHeaderFooter().scaleWithDoc = bScale;
  }
  
  public boolean isPrintHFAlignMargin() {
    return this.engine.getSheetRefEx().getPrintInfo().getHeaderFooter().alignWithMargin;
  }
  
  public void setPrintHFAlignMargin(boolean bAlign) {
    this.engine.getSheetRefEx().getPrintInfo().getHeaderFooter().alignWithMargin = bAlign;
  }
  
  public boolean isShowRowColHeader() {
    // Reports shown if either of the two heading flags is set. The setter writes both.
    return (this.engine.isRowHeaderVisible()) || (this.engine.isColHeaderVisible());
  }
  
  public void setShowRowColHeader(boolean show) {
    // Both flags are written, so after a setter call the either-or getter reports the value just
    // set.
    this.engine.setRowHeaderVisible(show);
    this.engine.setColHeaderVisible(show);
  }
  
  public boolean isShowGridLines() {
    // Gridline display belongs to the active view of the engine's context, not to the sheet's
    // print settings.
    return this.engine.getContext().getActiveView().isGridlinesShown();
  }
  
  public void setShowGridLines(boolean show) {
    this.engine.getContext().getActiveView().setGridlinesShown(show);
  }
  
  public void setDataValidation(DataValidation dataValidation) throws Exception {
    // The validation's record goes to setConditionalFormat. The cell overload names a row and
    // column instead.
    this.engine.setConditionalFormat(dataValidation.getRecord());
  }
  
  public void setDataValidationForCell(int row, int col, DataValidation dataValidation) throws Exception
  {
    this.engine.setConditionalFormatAt(row, col, dataValidation.getRecord());
  }
  
  public DataValidation CreateDataValidation() {
    // The new record is not attached to any cell until it is passed to setDataValidation or
    // setDataValidationForCell.
    return new DataValidation(this.engine.newConditionalFormat());
  }
  
  /**
   * The data validation of the cell; for a cell with none, an empty one that allows any value.
   */
  public DataValidation getValidation(int row, int col) {
    com.selnotia.spreadsheet.ConditionalFormat rule = this.engine.getConditionalFormat(row, col);
    return new DataValidation(rule != null ? rule : this.engine.newConditionalFormat());
  }
  
  public void setXMLStaxMode(boolean mode) {
    this.engine.setRecalcEnabled(mode);
  }
  

  public void setInlineCellTextMode(boolean inlineString)
  {
    this.engine.setKeepCalcChain(inlineString);
  }
  
  public void setIgnoreEmptyCellsInParsing(boolean ignoreEmptyCells)
  {
    // Stored as a plain field on the workbook reference. No engine call applies it.
    this.engine.getWorkBookRef().skipRecords = ignoreEmptyCells;
  }
  
  public void readXLSX(String filename) throws Exception
  {
    this.engine.readXlsx(filename);
  }
  
  public void readXLSX(InputStream inputstream) throws Exception
  {
    this.engine.readXlsxStream(inputstream);
  }
  
	public void readXML(InputStream inputstream) throws Exception {
		this.engine.readXmlStream(inputstream);
	}

  public void readXLSX(String filename, String password) throws Exception {
    // The password forms of readXLSX call the engine's encrypted readers.
    this.engine.readEncrypted(filename, password);
  }
  
  public void readXLSX(InputStream is, String password) throws Exception {
    this.engine.readEncryptedStream(is, password);
  }
  
  public void readXLSB(String filename) throws Exception {
    // The XLSB readers call the engine's headless XLSX readers, and their password forms call the
    // headless encrypted ones.
    this.engine.readXlsxHeadless(filename);
  }
  
  public void readXLSB(InputStream inputstream) throws Exception {
    this.engine.readXlsxStreamHeadless(inputstream);
  }
  
  public void readXLSB(String filename, String password) throws Exception {
    this.engine.readEncryptedHeadless(filename, password);
  }
  
  public void readXLSB(InputStream inputstream, String password) throws Exception {
    this.engine.readEncryptedStreamHeadless(inputstream, password);
  }
  
  public void writeXLSX(String filename) throws Exception {
    this.engine.flushCalc();
    // Flushes pending calculation, then writes. Every XLSX and XLSB writer follows that order.
    this.engine.writeXlsx(filename);
  }
  
  public void writeXLSX(OutputStream output) throws Exception {
    this.engine.flushCalc();
    this.engine.writeXlsxStream(output);
  }

	/**
	 * Saves without flushCalc first.
	 */
	public void writeXML(OutputStream output) throws Exception {
		this.engine.writeXml(output);
	}


	/**
	 * Saves without flushCalc first.
	 */
	public void write(OutputStream output, ExcelSaveType excelSaveType, String password) throws Exception {
		this.engine.writeStream(output, excelSaveType, password);
	}
  
  public void writeXLSX(String filename, String password) throws Exception {
    this.engine.flushCalc();
    this.engine.writeEncrypted(filename, password);
  }
  
  public void writeXLSX(OutputStream output, String password) throws Exception {
    this.engine.flushCalc();
    this.engine.writeEncryptedStream(output, password);
  }
  
  public void writeXLSB(String filename) throws Exception {
    this.engine.flushCalc();
    File file = new File(filename);
    // The file stream is closed once saveXlsb returns or fails.
    FileOutputStream fis = new FileOutputStream(file);
    try {
      this.engine.writeXlsbStream(fis);
    } finally {
      fis.close();
    }
  }
  
  public void writeXLSB(String filename, String password) throws Exception {
    this.engine.flushCalc();
    File file = new File(filename);
    // Like the one-argument file form, the file is created before the engine writes, and the
    // stream is closed in the finally.
    FileOutputStream fis = new FileOutputStream(file);
    try {
      this.engine.writeEncryptedXlsb(fis, password);
    } finally {
      fis.close();
    }
  }
  
  public void writeXLSB(OutputStream output) throws Exception {
    this.engine.flushCalc();
    // Stream forms of XLSB leave the stream open for the caller.
    this.engine.writeXlsbStream(output);
  }
  
  public void writeXLSB(OutputStream output, String password) throws Exception {
    this.engine.flushCalc();
    this.engine.writeEncryptedXlsb(output, password);
  }
  
  public void setAutoRecalc(boolean auto) {
    this.engine.setAutoRecalc(auto);
  }
  
  /**
   * Must be paired with releaseLock. Each beginOperation needs a matching endOperation.
   */
  public void getLock() {
    this.engine.beginOperation();
  }
  
  public void releaseLock() {
    this.engine.endOperation();
  }
  
  public void setEntry(int row, int col, String value) throws Exception {
    // Writes an entry as text through setCellEntry. The sheet overload uses setCellEntryAt.
    this.engine.setCellEntry(row, col, value);
  }
  
  public void setEntry(int sheetIndex, int row, int col, String value) throws Exception {
    this.engine.setCellEntryAt(sheetIndex, row, col, value);
  }
  
  public String getFormattedText(int row, int col) throws Exception {
    // Formatted text through the engine, for the active sheet or a given sheet index.
    return this.engine.getFormattedText(row, col);
  }
  
  public String getFormattedText(int sheetIndex, int row, int col) throws Exception {
    return this.engine.getFormattedTextAt(sheetIndex, row, col);
  }
  
  /**
   * Exports the used area of the active sheet, from cell 0,0 to the last used row and column, as
   * PNG. A chart sheet is written as its chart image instead.
   */
  public void sheetRangeToImage(String fileName) throws Exception {
    this.engine.flushCalc();
    BufferedImage chartImage = chartSheetImage();
    if (chartImage != null) {
      ImageIO.write(chartImage, "png", new File(fileName));
      return;
    }
    // A new Book view is built over the engine's workbook and context on each call, and its active
    // page is set from getSheet.
    Book book = new Book(this.engine.getWorkBookRef(), this.engine.getWorkBookRef().getContext());
    book.setActivePage(getSheet());
    int height = this.engine.getLastRow();
    int width = this.engine.getLastCol();
    java.awt.Rectangle info = new java.awt.Rectangle();
    // height and width hold the last used row and column indexes here, and computeBounds fills
    // info with the pixel size of that area. For last row 9 and column 4 the area is 0,0 to 9,4.
    book.computeBounds(0, 0, height, width, info);
    int imageWidth = (int)info.getWidth();
    int imageHeight = (int)info.getHeight();
    // With no drawable area, the method returns without writing any file.
    if ((imageWidth <= 0) || (imageHeight == 0)) return;
    // Type 1 is BufferedImage.TYPE_INT_RGB. It has no alpha and starts as all-black pixels, which
    // is why the white fill follows.
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(imageWidth, imageHeight, 1);
    java.awt.Graphics2D g2 = image.createGraphics();
    // These arrays hold counts, not pixel sizes. The last row index 9 gives 10 rows.
    int[] rowHeights = { height + 1 };
    int[] colWidths = { width + 1 };
    g2.setColor(java.awt.Color.white);
    g2.fillRect(0, 0, imageWidth, imageHeight);
    book.drawRange(g2, 0, 0, imageWidth, imageHeight, 0, 0, rowHeights, colWidths, 0, 0, 0, 0);
    
    ImageIO.write(image, "png", new File(fileName));
  }
  
  public void sheetRangeToImage(int row1, int col1, int row2, int col2, String fileName) throws Exception
  {
    BufferedImage image = sheetRangeToImage(row1, col1, row2, col2);
    if (image == null) return;
    ImageIO.write(image, "png", new File(fileName));
  }
  
  public BufferedImage sheetRangeToImage(int row1, int col1, int row2, int col2) throws Exception {
    // Unlike the file-name overload without coordinates, this one does not call flushCalc before
    // drawing.
    BufferedImage chartImage = chartSheetImage();
    if (chartImage != null) return chartImage;
    Book book = new Book(this.engine.getWorkBookRef(), this.engine.getWorkBookRef().getContext());
    book.setActivePage(getSheet());
    java.awt.Rectangle info = new java.awt.Rectangle();
    book.computeBounds(row1, col1, row2, col2, info);
    int imageWidth = (int)info.getWidth();
    int imageHeight = (int)info.getHeight();
    // Returns null when the computed bounds are empty. Callers that write the result must handle
    // that.
    if ((imageWidth <= 0) || (imageHeight == 0)) return null;
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(imageWidth, imageHeight, 1);
    java.awt.Graphics2D g2 = image.createGraphics();
    
    // Bilinear, quality and antialiasing hints are set only in this overload. The whole-sheet
    // export draws with default hints.
    g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
    
    // The counts include both end rows and columns. For rows 3..7 the count is 7 + 1 - 3 = 5.
    int[] rowHeights = { row2 + 1 - row1 };
    int[] colWidths = { col2 + 1 - col1 };
    g2.setColor(java.awt.Color.white);
    g2.fillRect(0, 0, imageWidth, imageHeight);
    book.drawRange(g2, 0, 0, imageWidth, imageHeight, row1, col1, rowHeights, colWidths, 0, 0, 0, 0);
    
    return image;
  }
  
  /**
   * The image of the active sheet when it is a chart sheet: its chart, as writeChartAsPNG paints
   * it; null for a worksheet.
   */
  private BufferedImage chartSheetImage() throws Exception {
    // The chart is painted to PNG bytes in memory and read back with ImageIO.
    TextRun chart = this.engine.getSheetRefEx().getChartSheetChart();
    if (chart == null) return null;
    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
    new ChartShape(chart).writeChartAsPNG(this, png);
    return ImageIO.read(new java.io.ByteArrayInputStream(png.toByteArray()));
  }
  
  public void exportPDF(String filename) throws Exception {
    // Delegates with no font map and sheetOnly true.
    exportPDF(filename, null, true);
  }
  
  public void exportPDF(String filename, Map fontEncodeMap, boolean sheetOnly) throws Exception
  {
    Book book = new Book(this.engine.getBook(), this.engine.getBook().getContext());
    book.setActivePage(getSheet());
    PrintTask task = new PrintTask();
    // The file is opened before the Book is printed to it, and it is closed in the finally even
    // when printing fails.
    FileOutputStream output = new FileOutputStream(filename);
    try {
      PdfWriter pdf = new PdfWriter(output, task, fontEncodeMap);
      // sheetOnly true selects mode 0, false selects mode 1.
      SheetPrintJob job = new SheetPrintJob(book, pdf, sheetOnly ? 0 : 1);
      job.print((PrintRequestAttributeSet)null);
    } finally {
      output.close();
    }
  }
  
  public void exportPDF(OutputStream output) throws Exception {
    exportPDF(output, null, true);
  }
  
  public void exportPDF(OutputStream output, Map fontEncodeMap, boolean sheetOnly) throws Exception
  {
    Book book = new Book(this.engine.getBook(), this.engine.getBook().getContext());
    book.setActivePage(getSheet());
    PrintTask task = new PrintTask();
    PdfWriter pdf = new PdfWriter(output, task, fontEncodeMap);
    SheetPrintJob job = new SheetPrintJob(book, pdf, sheetOnly ? 0 : 1);
    // The output stream is not closed here. The caller owns it.
    job.print((PrintRequestAttributeSet)null);
  }
  
  public void print() throws Exception {
    Book book = new Book(this.engine.getBook(), this.engine.getBook().getContext());
    book.setActivePage(getSheet());
    // No printer job is given, only the mode.
    SheetPrintJob job = new SheetPrintJob(book, null, 0);
    job.print((PrintRequestAttributeSet)null);
  }
  
  public void print(PrinterJob job, PrintRequestAttributeSet attrs) throws Exception {
    Book book = new Book(this.engine.getBook(), this.engine.getBook().getContext());
    book.setActivePage(getSheet());
    // The caller's PrinterJob and attributes are used. The mode is 0, as in print().
    SheetPrintJob sjob = new SheetPrintJob(book, job, 0);
    sjob.print(attrs);
  }
  
  public void setEnableProtection(boolean bProtected) {
    // Changes the protected state of the selection through the engine, not of a whole sheet.
    this.engine.setSelectionProtected(bProtected);
  }
  

  public boolean isSheetProtected(int positionIndex)
    throws Exception
  {
    return this.engine.isSheetProtected(positionIndex);
  }
  

  public void setSheetProtected(int positionIndex, boolean bProtected, String password)
    throws Exception
  {
    // Protecting passes 17408, which is sheetProtectionAllowDefault (16384 + 1024, select unlocked
    // plus select locked). Unprotecting passes Integer.MIN_VALUE, the same bit as
    // sheetProtectionAllowEverything.
    int protectFlags = bProtected ? 17408 : Integer.MIN_VALUE;
    this.engine.setSheetProtection(positionIndex, bProtected, password, protectFlags);
  }
  

  public void setBookProtection(boolean bProtected, int protect, String password)
    throws Exception
  {
    // The engine takes password before flags, the reverse of this method's parameter order. Keep
    // that in mind when editing either side.
    this.engine.setPassword(bProtected, password, protect);
  }
  

  public int getBookProtection()
  {
    // The returned flags are from the book set, so compare them with bookProtectStructure and
    // bookProtectWindow, not the sheet constants.
    return this.engine.getWorkBookRef().getProtectionFlags();
  }
  

  public boolean isBookProtected()
  {
    return this.engine.isBookProtected();
  }
  

  public void setSheetProtected(int positionIndex, int protectFlags, String password)
    throws Exception
  {
    // The protected state comes only from the flags. Any nonzero set protects the sheet. A value
    // of 0, which equals sheetProtectionAllowNone, passes protected = false, so that value
    // unprotects the sheet rather than locking everything.
    this.engine.setSheetProtection(positionIndex, protectFlags != 0, password, protectFlags);
  }
  

  public int getSheetProtection(int positionIndex)
    throws XlsException
  {
    // Reads the flags of the sheet at that position, with no change to the active sheet.
    return this.engine.getSheetAt(positionIndex).getProtectionFlags();
  }
  
  public void setFileShareProtection(String password) {
    // Stores the password on the workbook reference. isFileShareProtected reads its result back.
    this.engine.getWorkBookRef().setModifyPassword(password);
  }

  /**
   * Whether the book holds a password for writing to it, as setFileShareProtection sets it.
   */
  public boolean isFileShareProtected() {
    com.selnotia.ss.Workbook.SecurityInfo info = this.engine.getWorkBookRef().docInfo;
    // docInfo may be null when nothing has been set. A zero hash also reads as not protected.
    return info != null && info.hash != 0;
  }
  

  public void setTabbedText(int row1, int col1, boolean valuesOnly, String text)
    throws Exception
  {
    // valuesOnly and text are passed with the corner to addNamedRange. setCSVString is the same
    // call at the active cell.
    this.engine.addNamedRange(row1, col1, valuesOnly, text);
  }
  
  public void CopySheetFromBook(WorkBook m_SrcBook, int srcSheetIndex, int destSheetIndex)
    throws Exception
  {
    this.engine.beginOperation();
    try {
      // Reads the source book's private engine. Only this book's operation is bracketed, not the
      // source's.
      SheetFacade srcBookEngine = m_SrcBook.engine;
      // Side effect: the source book's active sheet becomes srcSheetIndex.
      srcBookEngine.setActiveSheet(srcSheetIndex);
      SheetImpl sheetSrc = srcBookEngine.getSheetRefEx();
      // Any nonzero hidden state, hidden or very hidden, rejects the copy.
      if (sheetSrc.getHiddenState() > 0) {
        throw new IllegalArgumentException("Hidden sheet can't be copied! source sheet index " + srcSheetIndex);
      }
    
      // Side effect: destSheetIndex becomes this book's active sheet. Its content and name are
      // replaced by the source sheet.
      this.engine.setActiveSheet(destSheetIndex);
      SheetImpl sheetDest = this.engine.getSheetRefEx();
      sheetDest.setName(sheetSrc.getName());
      sheetDest.copyFrom(sheetSrc, true);
    
      // After the copy, rows from the last used row through 1048575 are reset to this book's default
      // style.
      sheetDest.setRowStyleRange(sheetDest.getLastRow(), 1048575, true, true, 0, this.engine.getWorkBookRef().getDefaultStyle()
, 0, false, false, 0.0D);
    
      // The _FilterDatabase lookup uses the source workbook and sheet, and its formula text is
      // rendered with the source workbook's context.
      Workbook wbSrc = srcBookEngine.getWorkBookRef();
      // The source's _FilterDatabase name for that sheet is carried over only when it exists.
      DefinedName name = wbSrc.findRef("_FilterDatabase", sheetSrc);
      if (name != null) {
        sheetDest.writeRecordString(13, name.formatFormula(wbSrc, 0, 0, wbSrc.getContext().configFor(
1073741825)));
      }
    } finally {
      this.engine.endOperation();
    }
  }
  

  public void copyAllBookFrom(WorkBook wb)
    throws Exception
  {
    // The direction is from this book into wb. wb's engine is the one whose content changes, and
    // this book is only read.
    this.engine.attachBook(wb.engine.getBook());
  }
  
  public void resetRowInfo(int row1, int row2) throws Exception
  {
    // Same reset that CopySheetFromBook applies after a copy, but over the rows given, on the
    // active sheet.
    this.engine.getSheetRefEx().setRowStyleRange(row1, row2, true, true, 0, this.engine.getWorkBookRef().getDefaultStyle()
, 0, false, false, 0.0D);
  }
  

  public RangeArea getFormulaRange(String formula)
  {
    try
    {
      RangeRef format = this.engine.getNamedRange(formula);
      int sheetIndex = -1;
      Sheet sheet = format.getSheet();
      // Any failure, including a parse error, gives null instead of an exception.
      if (sheet != null) sheetIndex = sheet.getSheetNumber();
      return new RangeArea(sheetIndex, format.getRow1(), format.getCol1(), format.getRow2(), format.getCol2());
    }
    catch (Exception e) {}
    
    return null;
  }
  

  public void sort(int row1, int col1, int row2, int col2, boolean byRows, int key1, int key2, int key3)
  {
    try
    {
      // Exceptions are printed to standard error and swallowed, so a failed sort gives the caller
      // no signal. subTotal and the replace overloads behave the same way.
      this.engine.sortByKeys(row1, col1, row2, col2, byRows, key1, key2, key3);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  

  public void sort(int row1, int col1, int row2, int col2, boolean byRows, int[] keys)
  {
    try
    {
      this.engine.sort(row1, col1, row2, col2, byRows, keys);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  

  public boolean hasAutoFilter()
  {
    // Both autofilter calls read the engine's current state. autoFilter applies the active filter.
    return this.engine.hasAutoFilter();
  }
  

  public AutoFilter getAutoFilter()
  {
    return this.engine.getAutoFilter();
  }
  

  public void subTotal(int row1, int col1, int row2, int col2, int changeCol, int[] subs)
  {
    try
    {
      this.engine.addSubtotals(row1, col1, row2, col2, changeCol, subs);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  

  public RangeArea find(int row1, int col1, String what)
  {
    FormatString match = null;
    try {
      // Passes flag 1, the same bit the other overload sets for matchCase. The search runs from
      // row1, col1 to the last used row and column. Exceptions are printed and give null.
      match = findFrom(row1, col1, what, 1);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    if (match == null) return null;
    return new RangeArea(match.getSheetNumber(), match.getRow(), match.getCol(), match.getRow(), match.getCol());
  }
  

  public RangeArea find(int row1, int col1, String what, boolean matchCase, boolean matchEntireCellContent, boolean lookInFormulas)
  {
    FormatString match = null;
    try
    {
      int sFlags = 0;
      // Search option bits: 0x1 match case, 0x2 match entire cell, 0x8 look in formulas.
      if (matchCase) sFlags |= 0x1;
      // Example: matchCase with lookInFormulas gives 1 | 8 = 9, and adding whole-cell matching
      // gives 11.
      if (matchEntireCellContent) sFlags |= 0x2;
      if (lookInFormulas) sFlags |= 0x8;
      match = findFrom(row1, col1, what, sFlags);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    if (match == null) return null;
    return new RangeArea(match.getSheetNumber(), match.getRow(), match.getCol(), match.getRow(), match.getCol());
  }
  
  /**
   * The first cell whose text matches, from row1, col1 on: the rest of that row, then the rows
   * below it whole, up to the last used row and column of the active sheet.
   */
  private FormatString findFrom(int row1, int col1, String what, int sFlags)
    throws XlsException
  {
    int lastRow = this.engine.getLastRow();
    int lastCol = this.engine.getLastCol();
    FormatString match = null;
    // Example: from 2,3 with last row 10 and last column 5, the first search covers 2,3 to 2,5 and
    // the second 3,0 to 10,5. If col1 is past the last column, only the rows below are searched.
    if (col1 <= lastCol)
      match = this.engine.searchActiveSheet(row1, col1, row1, lastCol, what, sFlags);
    if (match == null && row1 < lastRow && lastCol >= 0)
      match = this.engine.searchActiveSheet(row1 + 1, 0, lastRow, lastCol, what, sFlags);
    return match;
  }
  
  public void replace(String what, String replace)
  {
    FormatString match = null;
    try {
      // 17 includes the 0x1 case bit used by find. Only the first match found is replaced.
      int sFlags = 17;
      // The search covers the whole used area from 0,0, and the same flags and the match found go
      // to replace.
      match = this.engine.searchActiveSheet(
0, 0, this.engine.getLastRow(), this.engine.getLastCol(), what, sFlags);
      if (match != null) this.engine.replace(what, replace, sFlags, match);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public void replace(int row1, int col1, int row2, int col2, String what, String replace)
  {
    FormatString match = null;
    try {
      int sFlags = 17;
      // Only the first match inside the given range is replaced.
      match = this.engine.searchActiveSheet(row1, col1, row2, col2, what, sFlags);
      if (match != null) this.engine.replace(what, replace, sFlags, match);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public void replace(String what, String replace, boolean matchEntireCellContent)
  {
    FormatString match = null;
    try {
      int sFlags = 17;
      // The whole-cell bit is added to the flags of both the search and the replacement.
      if (matchEntireCellContent) sFlags |= 0x2;
      // With the whole-cell bit, the flags are 17 | 2 = 19 for both the search and the
      // replacement.
      match = this.engine.searchActiveSheet(
0, 0, this.engine.getLastRow(), this.engine.getLastCol(), what, sFlags);
      if (match != null) this.engine.replace(what, replace, sFlags, match);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  protected void objectPosToPixels(double left, double top, double right, double bottom, java.awt.Rectangle result) throws Exception
  {
    // Protected. measureBounds fills result with the pixel rectangle for the four object
    // positions.
    this.engine.measureBounds(left, top, right, bottom, result);
  }
  
  public short getShowTabs() {
    return this.engine.getShowTabs();
  }
  
  public void setShowTabs(short flag) throws Exception
  {
    // The tab and scroll-bar show flags go to the engine as given, as shorts.
    this.engine.setShowTabs(flag);
  }
  
  public short getShowVScrollBar()
  {
    return this.engine.getShowVScrollBar();
  }
  
  public void setShowVScrollBar(short flag) throws Exception
  {
    this.engine.setShowVScrollBar(flag);
  }
  
  public short getShowHScrollBar()
  {
    return this.engine.getShowHScrollBar();
  }
  
  public void setShowHScrollBar(short flag) throws Exception
  {
    this.engine.setShowHScrollBar(flag);
  }
  
  public boolean isShowZeroValues()
  {
    return this.engine.isShowZeroValues();
  }
  
  public void setShowZeroValues(boolean flag)
  {
    this.engine.setShowZeroValues(flag);
  }
  
  public void setWorkbookName(String newName) {
    this.engine.setBookName(newName);
  }
  
  public void setGroup(String path) throws Exception {
    this.engine.setCodeName(path);
  }
  
  public void setDefaultFontName(String fontname) {
    // The font name goes through the engine. setDefaultFont writes name, size and charset on the
    // workbook reference instead.
    this.engine.setDefaultFontName(fontname);
  }
  
  public void setDefaultFont(String fontName, int size, int charset) {
    this.engine.getWorkBookRef().setFontAtWithStyle(fontName, size, charset);
  }
  
  public void quitGroup() throws Exception {
    this.engine.quitGroup();
  }
  
  public void dispose() {
    // Only the engine's context is disposed. The engine field stays set.
    this.engine.getContext().dispose();
  }
  
  public int getSheetTabColor() {
    // Returns the RGB part of the active sheet's stored tab color.
    return this.engine.getSheetRefEx().getPrintSettings().getRgb();
  }
  
  public void setSheetTabColor(Color color) {
    // The tab color keeps both the exact RGB and the palette index found for it.
    int index = this.engine.getWorkBookRef().getPalette().findNearestIndex(color.getRGB(), 8);
    RgbColor rgb = new RgbColor(color.getRGB(), index);
    this.engine.getSheetRefEx().setPrintSettings(rgb);
  }
  
  public int getSheetViewType() {
    return this.engine.getAutoFilterMode();
  }
  
  public void setSheetViewType(int viewType) {
    this.engine.setGridMode(viewType);
  }
  
  public void clearCell(int row, int col)
    throws Exception
  {
    this.engine.clearCell(row, col);
  }
  
  public void setCSVSeparator(char separator) {
    // A plain field on the workbook. The writeCSV overloads pass a comma or their own separator
    // argument and never read this field.
    this.engine.getWorkBookRef().separator = separator;
  }
  
  public char getCSVSeparator() {
    return this.engine.getWorkBookRef().separator;
  }
  
  public void setShowOutlines(boolean t) {
    this.engine.setShowOutlines(t);
  }
  
  public void setDocPropParsing(boolean b) {
    this.engine.getWorkBookRef().docPropParsing = b;
  }
  
  public DocumentProperties getBuiltInDocumentProperties() {
    return this.engine.getWorkBookRef().getEncryptionInfo();
  }
  
  public CustomPropertySet getCustomDocumentProperties() {
    return this.engine.getWorkBookRef().getExtraInfo();
  }
  
  public Table addTable(String name, int row1, int col1, int row2, int col2, TableBuiltInStyles tableStyle) {
    this.engine.beginOperation();
    try {
      SheetImpl sheetImpl = this.engine.getSheetRefEx();
      // The table is added to the active sheet.
      SpreadsheetTable tableImpl = sheetImpl.getTables().createTable(name, new StyleSource(row1, col1, row2, col2, sheetImpl));
      // The built-in style is set after the table is created. The SpreadsheetTable is returned as
      // a Table.
      tableImpl.setTableBuiltInStyles(tableStyle);
      return tableImpl;
    } finally {
      this.engine.endOperation();
    }
  }
  
  public Table getTable(int row1, int col1) {
    // Searches the active sheet's tables for one at row1, col1.
    return this.engine.getSheetRefEx().getTables().findTable(row1, col1);
  }
  
  public void CreateTableStyle(String tableStyleName, HashMap<TableStyleElement, RangeStyle> elements) {
    Workbook book = this.engine.getWorkBookRef();
    SheetImpl sheet = this.engine.getSheetRefEx();
    TableStyle style = new TableStyle();
    HashMap<TableStyleType, FormatProperties> tableElements = new HashMap();
    // A failure converting any element stops the loop and is thrown. No style is registered then.
    try {
      for (TableStyleElement element : elements.keySet()) {
        RangeStyle elementStyle = elements.get(element);
        FormatProperties prop = new FormatProperties(sheet);
        prop.fromXfRecord(elementStyle.getCellFormat());
        // Element names map to TableStyleType by name. A name with no matching constant makes
        // valueOf throw, and that exception is wrapped like the others.
        tableElements.put(TableStyleType.valueOf(element.name()), prop);
      }
    }
    catch (Exception e) { throw new IllegalArgumentException(e); }
    style.setName(tableStyleName);
    style.setElements(tableElements);
    // Registered in stylesByName under the name given.
    book.stylesByName.put(tableStyleName, style);
  }
  
  public Object getSheetProperty(SheetVarType key) {
    // Reads a sheet variable of the active sheet by key.
    return this.engine.getSheetRefEx().getSheetVar(key);
  }
  
  public boolean isSheetRightToLeft() {
    return this.engine.getContext().getActiveView().isRightToLeft();
  }
  
  public void setSheetRightToLeft(boolean flag) {
    this.engine.getContext().getActiveView().setRightToLeft(flag);

  }
  
  public boolean isCalcOnSave() {
    return this.engine.isCalcEnabled();
  }
  
  public void setCalcOnSave(boolean flag) {
    this.engine.setCalcEnabled(flag);
  }
  
  public ExcelVersion getWorkBookVersion() {
    // fileFormat is a public field on the workbook. It is read and written with no engine call.
    return this.engine.getWorkBookRef().fileFormat;
  }
  
  public void setWorkBookVersion(ExcelVersion fileFormat) {
    this.engine.getWorkBookRef().fileFormat = fileFormat;
  }
  
  public boolean isDate1904()
  {
    // The 1904 date flag is read and written through the workbook reference.
    return this.engine.getWorkBookRef().isDate1904();
  }
  
  public void setDate1904(boolean date1904) {
    this.engine.getWorkBookRef().setDate1904(date1904);
  }
  

  public String getVersionString()
  {
    // Returns a fixed string. It does not query the engine.
    return "SelnoTia For Java7.8.1,Build 20251109";
  }
}
