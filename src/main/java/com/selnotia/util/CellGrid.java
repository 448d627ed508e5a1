package com.selnotia.util;

/**
 * Rows are separate arrays and are never shortened, so a row can be longer than the column count.
 * Row lengths never grow from one row to the next, which resize relies on and keeps.
 */
public class CellGrid
{
  /**
   * The cells.
   */

  public CellValue cells[][];

  /**
   * The size of the grid.
   */

  int rows, columns;

  /**
   * Clear out the grid.
   */

  public void clear()
  {
    cells = null;
    rows = columns = 0;
  }

  /**
   * Copy from another grid.
   */

  public void copyFrom(CellGrid g)
  {
    // Resizing first makes every row here at least as long as g's column count. Each cell is then
    // assigned in place, so no CellValue object is shared between the two grids.
    int totalRows = g.rows, totalColumns = g.columns;
    resize(totalRows,totalColumns);
    for (int r = 0; r < totalRows; r++)
    {
      CellValue g_r[] = g.getRow(r);
      CellValue r_r[] = getRow(r);

      for (int col = 0; col < totalColumns; col++)
        r_r[col].assign(g_r[col]);
    }
  }

  /**
   * Determines whether two grids have the same cells only.
   */

  public boolean sameCells(CellGrid g)
  {
    if (rows != g.rows || columns != g.columns)
      return false;
    // Only the rows by columns area is compared; extra cells in longer rows are ignored.
    for (int r = rows; --r >= 0;)
      for (int c = columns; --c >= 0;)
        if (!getCell(r,c).sameAs(g.getCell(r,c)))
          return false;
    return true;
  }

  /**
   * Set the dimensions without reallocating the cells.
   */

  public void setDimensions(int rows, int columns)
  {
    // Nothing is allocated, so the caller must make sure the arrays already cover the new size.
    this.rows = rows;
    this.columns = columns;
  }

  /**
   * Get a row length.
   */

  public int getRowLength(int row)
  {
    // Gives the allocated length, which can exceed getColumns; a row at or past getRows reads as
    // 0.
    return row < rows ? cells[row].length : 0;
  }

  /**
   * Get the number of columns.
   */

  public int getColumns()
  {
    return columns;
  }

  /**
   * Get a row.
   */

  public CellValue[] getRow(int row)
  {
    return cells[row];
  }

  /**
   * Get the number of rows.
   */

  public int getRows()
  {
    return rows;
  }

  /**
   * Get the specified cell.
   */

  public CellValue getCell(int row, int column)
  {
    return cells[row][column];
  }

  /**
   * Indicates whether the grid holds no cells: no rows or no columns.
   */

  public boolean isDefault()
  {
    return getRows() == 0 || getColumns() == 0;
  }

  /**
   * Indicates whether there is more than one row and more than one column.
   */

  public boolean isMultiCell()
  {
    return getRows() > 1 && getColumns() > 1;
  }

  /**
   * Used internally to resize things.
   */

  public void resize(int newRows, int newColumns)
  {
    // Number of rows already allocated.
    int rowsBefore = cells == null ? 0 : cells.length;
    // Never shrinks. Example: two rows of 3 cells resized to 4 by 5 gives rows 2 and 3 with 5
    // fresh cells each, and rows 0 and 1 widened to 5 with their 3 old cells kept.
    int r = newRows;

    if (rowsBefore < newRows)
    {
      // Create more rows.
      CellValue newcells[][] = new CellValue[newRows][];
      // initialize each row.
      while (r-- > rowsBefore)
      {
        // initialize each cell.
        CellValue row_r[] = newcells[r] = new CellValue[newColumns];
        for (int c = 0; c < newColumns; c++)
        {
          row_r[c] = new CellValue();
        }
      }

      // copy the previous cells.
      if (cells != null)
      {
        System.arraycopy(cells,0,newcells,0,rowsBefore);
        // copy pre-existing rows.
        p: for (r++; r-- > 0;)
        {
          CellValue cc[] = cells[r];
          int newRowColumns = cc.length;
          if (newRowColumns >= newColumns)
            break p;
          // expand each row, too.
          CellValue newCC[] = newcells[r] = new CellValue[newColumns];
          System.arraycopy(cc,0,newCC,0,newRowColumns);

          for (int c = newRowColumns; c < newColumns; c++)
          {
            newCC[c] = new CellValue();
          }
        }
      }

      // remember the new cells.
      cells = newcells;
    }
    else
    {
      // find the last row that already has enough columns.
      while (r > 0)
      {
        // Same scan from the bottom; if no row is wide enough, r ends at 0 and every row up to
        // newRows is widened.
        if (cells[--r].length >= newColumns)
          break;
      }

      // resize the columns.
      while (r < newRows)
      {
        CellValue row[] = cells[r];
        int oldColumns = row.length;

        if (oldColumns < newColumns)
        {
          CellValue newRow[] = new CellValue[newColumns];
          System.arraycopy(row,0,newRow,0,oldColumns);

          // create more cells.
          for (int c = oldColumns; c < newColumns; c++)
          {
            newRow[c] = new CellValue();
          }
          cells[r] = newRow;
        }

        r++;
      }
    }

    rows = newRows;
    columns = newColumns;
  }

  public int getRowCount()
  {
    return getRows();
  }

  public int getColCount()
  {
    return getColumns();
  }

  public int getColumnCount()
  {
    return getColumns();
  }

  public CellValue cellAt(int row, int column)
  {
    return getCell(row, column);
  }

  public CellValue get(int row, int column)
  {
    return getCell(row, column);
  }

  public CellValue[] row(int row)
  {
    return getRow(row);
  }

  public CellValue[] rowAt(int row)
  {
    return getRow(row);
  }

  /**
   * Sets the size, making cells for any that are not there yet.
   */

  public void setSize(int newRows, int newColumns)
  {
    resize(newRows, newColumns);
  }

  /**
   * Grows the grid to at least the given rows and columns, keeping its cells.
   */

  public void ensureCapacity(int minRows, int minColumns)
  {
    resize(Math.max(minRows, rows), Math.max(minColumns, columns));
  }

  /**
   * The number of cells made for a row, which may exceed the column count; 0 for a row not made.
   */

  public int getCapacity(int row)
  {
    return cells == null || row >= cells.length ? 0 : cells[row].length;
  }

  /**
   * Debugging.
   */

  @Override
  public String toString()
  {
    return super.toString();
  }
}
