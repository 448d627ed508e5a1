/*
 * Holds one external sheet name of an external book, with an optional cache of cells kept row by
 * row. Cells are written through getOrCreateRow and read back by fillRange or getRange, which clip
 * the requested block to the limits stored by setSize. clearCells empties both the cache and those
 * limits. Copies made through newInstance and copy keep only the name and never the cells.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/* an external name, optionally holding a grid of cached cells */
public class ExternName extends HitFlagged {
  String name;
  RecalcEngine book;

  public CellRow.CellRowList cells; // cell data, by row
  /**
   * These cap how many rows and columns fillRange returns, not the last index read. They start at
   * zero, so a range read before setSize comes back empty.
   */
  private int rowCount, colCount;// size limits used when reading a range

  @Override
  public Mutable newInstance(CopyInfo ctx) {
    RecalcEngine book;
    // A copy into another workbook binds the new name to the target book's engine, so later name
    // comparisons go through that engine's context.
    if (ctx instanceof CopyContext) {
      CopyContext copyContext = (CopyContext) ctx;
      book = copyContext.getTargetBook().calcEngine();
    } else {
      book = this.book;
    }

    return new ExternName(book, this.name);
  }

  @Override
  public int compare(Const r) {
    // Only equality is reported, 0 when the engine deems the names equal and 1 otherwise, so this
    // gives no ordering.
    return this.book.ctx.namesEqual(this.name, ((ExternName)r).name) ? 0 : 1;
  }

  @Override
  public void copy(Const r, CopyInfo ctx) {
    this.name = ((ExternName)r).name;
  }

  ExternName(RecalcEngine book, String name) {
    this.book = book;
    this.name = name;
  }

  public void setName(String s) {
    this.name = s;
  }

  public String getName() {
    return name;
  }

  public void clearCells() {
    cells = new CellRow.CellRowList();
    rowCount = 0;
    colCount = 0;
  }

  public void setSize(int rowCount, int colCount) {
    this.rowCount = rowCount;
    this.colCount = colCount;
  }

  /**
   * Counts the allocated rows of the cache, which can differ from the row limit set by setSize.
   */
  public int getRowCount() {
    return cells.size();
  }

  public CellRow getRow(int r) {
    if (r >= cells.size())
      return null;
    return cells.getRow(r);
  }

  public CellRow getOrCreateRow(int r, SheetImpl sheet) {
    // Grows the list so index r exists; a slot without a row then gets a new CellRow bound to the
    // given sheet.
    if (cells.size() <= r) {
      cells.reallocate(r + 1, true);
    }
    CellRow row = cells.getRow(r);
    if (row == null) {
      row = new CellRow(sheet);
      cells.setElement(r, row);
    }
    return row;
  }

  public CellGrid getRange(int row1, int col1, int row2, int col2) {
    CellGrid range = new CellGrid();
    fillRange(row1, col1, row2, col2, range);
    return range;
  }

  public void fillRange(int row1, int col1, int row2, int col2, CellGrid range) {
    // Without a cache the target grid is left as the caller passed it and is not resized.
    if (cells == null)
      return;

    int rowCount = row2 - row1 + 1;
    int colCount = col2 - col1 + 1;
    // Example: rows 2 to 5 ask for 4 rows; with a row limit of 3, only rows 2, 3 and 4 are read.
    rowCount = Math.min(rowCount, this.rowCount);
    colCount = Math.min(colCount, this.colCount);
    range.resize(rowCount, colCount);

    for (int r = 0; r < rowCount; r++) {
      CellRow row = getRow(row1 + r);
      CellValue[] rangerow = range.getRow(r);
      for (int c = 0; c < colCount; c++) {
        // Missing rows and cells reset the grid slot, so no value from an earlier use of the grid
        // survives.
        CellRecord cr = row == null ? null : row.getCell(col1 + c);
        if (cr != null) {
          cr.copyTo(rangerow[c]);
        } else {
          rangerow[c].reset();
        }
      }
    }
  }
}
