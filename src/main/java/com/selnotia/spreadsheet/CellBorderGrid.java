/*
 * Builds, for the visible block of a sheet view, a flag grid and per-row format caches that
 * painting code reads, and asks the view to repaint what changed since the last build.
 * updateBorders is the entry point: it sizes and resets borderFlags, marks pivot ranges, runs
 * computeEdges for the primary and then the secondary ranges, marks the active cell, then loads a
 * FormatCell for every visible cell and finds text overflowing in from either side. The accessors
 * only read borderFlags, so their answers hold only for the rows and columns of the latest
 * updateBorders call. The previous ranges, active cell, grid and header settings and focused pivot
 * are kept in fields so each call can repaint just the differences.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.pivot.PivotTable;
import com.selnotia.util.FormatContext;
import java.util.Arrays;

public class CellBorderGrid {
   /**
    * One cache per visible row, indexed like rows; the array grows but never shrinks, so entries
    * past the current row count keep data from earlier calls.
    */
   CellEdgeCache[] cellEdges;
   // Per cell: low six bits are selection edges, 0x40-0x300 header marks,
   // 0x400 set for every cell when showFormulas, 0x800 the active cell, 0x1000 inside a pivot range.
   int[] borderFlags;
   /**
    * Width of the flag grid: cell (r, c) lives at borderFlags[r * columnCount + c], where r and c
    * are positions in the visible rows and cols arrays, not sheet indexes.
    */
   int columnCount;
   /**
    * Bit 2 is set when the selection or any primary range is marked; it is reset on each
    * updateBorders.
    */
   int borderState;
   /**
    * Grid and header settings seen on the previous call; a change triggers a repaint of the
    * visible rows or columns.
    */
   boolean lastShowGrid;
   boolean lastShowHeader;
   boolean lastMarked;
   /**
    * Sheet position of the last painted active cell, -1 before the first call.
    */
   int activeRow = -1;
   int activeCol = -1;
   /**
    * Scratch range reused by computeEdges to hold the union of a range and its predecessor.
    */
   CellRange3 mergedHint = new CellRange3();
   /**
    * Pivot table that had focus on the previous call, so its area can be repainted when focus
    * moves.
    */
   PivotTable pivotOwner = null;
   /**
    * Ranges that both computeEdges passes draw while the selection is not active; created lazily
    * by updateBorders.
    */
   RangeList topBorderLine;
   /**
    * Primary ranges saved by the previous computeEdges pass, used to work out what to repaint.
    */
   RangeList bottomBorderLine;
   /**
    * Secondary ranges saved by the previous computeEdges pass, for the same diff.
    */
   RangeList thirdBorderLine;
   /**
    * Range counts returned by the primary and secondary computeEdges passes.
    */
   int topEdgeFlags;
   int bottomEdgeFlags;

   final boolean isHighlighted(int row, int col) {
      // True for every cell when updateBorders ran with showFormulas, because that bit is part of
      // the fill value.
      return (this.borderFlags[row * this.columnCount + col] & 1024) != 0;
   }

   final int getBorderStyle(int row, int col, boolean skipActive) {
      int flags = this.borderFlags[row * this.columnCount + col];
      // Low six bits of the cell, or 0 for the active cell when skipActive is set.
      return skipActive && (flags & 2048) != 0?0:this.borderFlags[row * this.columnCount + col] & 63;
   }

   final boolean isInPivotRange(int row, int col) {
      return (this.borderFlags[row * this.columnCount + col] & 4096) != 0;
   }

   final int getColumnFlags(int col) {
      // Column header marks are written only into the first grid row, so col indexes that row
      // directly. The result ranges from 0 to 3: computeEdges adds 1 for a range touching the
      // column and 2 for a whole-column range, and updateBorders may preset 2 on every cell.
      return (this.borderFlags[col] & 768) >>> 8;
   }

   final int getRowFlags(int row) {
      // Row header marks live in the first grid column and follow the same 0 to 3 scheme as
      // getColumnFlags, taken from bits 0x40 and 0x80.
      return (this.borderFlags[row * this.columnCount] & 192) >>> 6;
   }

   // Marks the edges of the given ranges in borderFlags, repaints what changed
   // since the previous call and returns the number of ranges.
   private int computeEdges(RangeList ranges, int rowCount, int[] rows, int colCount, int[] cols, boolean secondary, SheetContext view) {
      // Bit 32 tags every edge written in the secondary pass, so both passes can share one grid.
      byte secondaryBit = (byte)(secondary?32:0);
      // Each pass diffs against its own saved list.
      RangeList previous = secondary?this.thirdBorderLine:this.bottomBorderLine;
      int count = ranges.size();

      int index;
      int k;
      int col;
      CellRange3 range;
      // Ranges are walked from last to first; every write is an OR, so the order does not change
      // the flags.
      for(index = count; index-- > 0; ) {
         range = ranges.get(index);
         if(range.isMarked() && !secondary) {
            this.borderState |= 2;
         }

         // rows and cols must be ascending, since overlap is tested against their first and last
         // entries; an empty axis counts as no overlap.
         int inRows = rowCount > 0 && range.getRow1() <= rows[rowCount - 1] && range.getRow2() >= rows[0]?1:0;
         int inCols = colCount > 0 && range.getCol1() <= cols[colCount - 1] && range.getCol2() >= cols[0]?1:0;
         if(inRows != 0 || inCols != 0) {
            int headerFlag;
            int firstCol = 0;
            int lastCol = -1;
            if(inCols != 0) {
               // The scan needs no bound because inCols guarantees that some visible column is at
               // or past col1. For example, cols {3,4,7} with range columns 4..6 give firstCol 1
               // and lastCol 1, while columns 5..6 give firstCol 2 and lastCol 1, an empty span
               // that is rejected further down.
               for(k = 0; cols[k] < range.getCol1(); ++k) {
                  ;
               }

               firstCol = k;

               for(lastCol = k - 1; k < colCount && cols[k] <= range.getCol2(); ++lastCol) {
                  ++k;
               }

               // Secondary ranges leave header marks alone; primary ones set 0x100, or 0x200 for
               // whole columns.
               headerFlag = secondary?0:(range.isEntireColumns()?2:1) << 8;

               for(k = firstCol; k <= lastCol; ++k) {
                  this.borderFlags[k] |= headerFlag;
               }
            }

            int firstRow = 0;
            int lastRow = -1;
            if(inRows != 0) {
               for(k = 0; rows[k] < range.getRow1(); ++k) {
                  ;
               }

               firstRow = k;

               for(lastRow = k - 1; k < rowCount && rows[k] <= range.getRow2(); ++lastRow) {
                  ++k;
               }

               // Same as for columns, with 0x40 or 0x80 set in the first grid column of each
               // covered row.
               headerFlag = secondary?0:(range.isEntireRows()?2:1) << 6;

               for(k = firstRow; k <= lastRow; ++k) {
                  this.borderFlags[k * colCount] |= headerFlag;
               }
            }

            // Edge bits: 1 means inside a range, and 2, 4, 8 and 16 mean the range continues up,
            // left, down and right. A side whose bound lies outside the view counts as continuing,
            // so no edge is drawn there. For example, the top-left cell of a block gets 17 | 8 =
            // 25 in the left-column step.
            if(inRows != 0 && inCols != 0 && lastRow >= firstRow && lastCol >= firstCol) {
               if(range.getRow1() == range.getRow2()) {
                  if(range.getCol1() == range.getCol2()) {
                     // A single cell gets only bit 1, since it continues in no direction.
                     this.borderFlags[firstRow * colCount + firstCol] |= 1 | secondaryBit;
                  } else {
                     if(cols[firstCol] == range.getCol1()) {
                        this.borderFlags[firstRow * colCount + firstCol++] |= 17 | secondaryBit;
                     }

                     if(cols[lastCol] == range.getCol2()) {
                        this.borderFlags[firstRow * colCount + lastCol--] |= 5 | secondaryBit;
                     }

                     for(k = firstCol; k <= lastCol; ++k) {
                        this.borderFlags[firstRow * colCount + k] |= 21 | secondaryBit;
                     }
                  }
               } else if(range.getCol1() == range.getCol2()) {
                  if(rows[firstRow] == range.getRow1()) {
                     this.borderFlags[firstRow++ * colCount + firstCol] |= 9 | secondaryBit;
                  }

                  if(rows[lastRow] == range.getRow2()) {
                     this.borderFlags[lastRow-- * colCount + firstCol] |= 3 | secondaryBit;
                  }

                  for(k = firstRow; k <= lastRow; ++k) {
                     this.borderFlags[k * colCount + firstCol] |= 11 | secondaryBit;
                  }
               } else {
                  int rowValue;
                  // The left column, right column, top row and bottom row are each written and
                  // then trimmed off, so every corner is written once and the remaining interior
                  // gets 31.
                  if(cols[firstCol] == range.getCol1()) {
                     for(k = firstRow; k <= lastRow; ++k) {
                        rowValue = rows[k];
                        this.borderFlags[k * colCount + firstCol] |= 17 | (rowValue != range.getRow1()?2:0) | (rowValue != range.getRow2()?8:0) | secondaryBit;
                     }

                     ++firstCol;
                  }

                  if(cols[lastCol] == range.getCol2()) {
                     for(k = firstRow; k <= lastRow; ++k) {
                        rowValue = rows[k];
                        this.borderFlags[k * colCount + lastCol] |= 5 | (rowValue != range.getRow1()?2:0) | (rowValue != range.getRow2()?8:0) | secondaryBit;
                     }

                     --lastCol;
                  }

                  if(rows[firstRow] == range.getRow1()) {
                     for(k = firstCol; k <= lastCol; ++k) {
                        this.borderFlags[firstRow * colCount + k] |= 29 | secondaryBit;
                     }

                     ++firstRow;
                  }

                  if(rows[lastRow] == range.getRow2()) {
                     for(k = firstCol; k <= lastCol; ++k) {
                        this.borderFlags[lastRow * colCount + k] |= 23 | secondaryBit;
                     }

                     --lastRow;
                  }

                  for(k = firstRow; k <= lastRow; ++k) {
                     for(col = firstCol; col <= lastCol; ++col) {
                        this.borderFlags[k * colCount + col] |= 31 | secondaryBit;
                     }
                  }
               }
            }
         }
      }

      // Ranges are paired with the previous pass by index, and only pairs that differ cause
      // repaints.
      int min = Math.min(ranges.size(), previous.size());

      for(index = 0; index < min; ++index) {
         range = ranges.get(index);
         CellRange3 prior = previous.get(index);
         if(!range.sameAs(prior)) {
            if(range.intersects(prior.getRow1(), prior.getCol1(), prior.getRow2(), prior.getCol2())) {
               this.mergedHint.setUnion(range, prior);
               // Each side that moved repaints a strip of the union. For example, a top edge
               // moving from row 5 to row 3 repaints rows 3 to 4 across the union's columns.
               if(range.getRow1() != prior.getRow1()) {
                  view.repaintRange(this.mergedHint.getRow1(), this.mergedHint.getCol1(), Math.max(range.getRow1(), prior.getRow1()) - 1, this.mergedHint.getCol2(), true, true);
               }

               if(range.getCol1() != prior.getCol1()) {
                  view.repaintRange(this.mergedHint.getRow1(), this.mergedHint.getCol1(), this.mergedHint.getRow2(), Math.max(range.getCol1(), prior.getCol2()) - 1, true, true);
               }

               if(range.getRow2() != prior.getRow2()) {
                  view.repaintRange(Math.min(range.getRow2(), prior.getRow2()) + 1, this.mergedHint.getCol1(), this.mergedHint.getRow2(), this.mergedHint.getCol2(), true, true);
               }

               if(range.getCol2() != prior.getCol2()) {
                  view.repaintRange(this.mergedHint.getRow1(), Math.min(range.getCol2(), prior.getCol2()) + 1, this.mergedHint.getRow2(), this.mergedHint.getCol2(), true, true);
               }

               // Headers over the whole union are repainted too, so their marks follow the range.
               view.repaintRows(this.mergedHint.getRow1(), this.mergedHint.getRow2());
               view.repaintColumns(this.mergedHint.getCol1(), this.mergedHint.getCol2());
            } else {
               // For disjoint ranges, both the new and the old areas and their headers are
               // repainted in full.
               view.repaintRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, true);
               view.repaintRows(range.getRow1(), range.getRow2());
               view.repaintColumns(range.getCol1(), range.getCol2());
               view.repaintRange(prior.getRow1(), prior.getCol1(), prior.getRow2(), prior.getCol2(), true, true);
               view.repaintRows(prior.getRow1(), prior.getRow2());
               view.repaintColumns(prior.getCol1(), prior.getCol2());
            }
         }
      }

      if(previous.size() != ranges.size()) {
         // Ranges with no partner in the other list, whether added or removed, are repainted in
         // full.
         RangeList longer = previous.size() <= ranges.size()?ranges:previous;

         for(k = longer.size(); k > min; --k) {
            range = longer.get(k - 1);
            view.repaintRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, true);
            view.repaintRows(range.getRow1(), range.getRow2());
            view.repaintColumns(range.getCol1(), range.getCol2());
         }

         // When the previous list held exactly one range, the four border strips of the first
         // range of the longer list are also repainted.
         if(previous.size() == 1) {
            range = longer.get(0);
            view.repaintRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol1(), true, true);
            if(range.getColumnCount() > 1) {
               view.repaintRange(range.getRow1(), range.getCol2(), range.getRow2(), range.getCol2(), true, true);
            }

            view.repaintRange(range.getRow1(), range.getCol1(), range.getRow1(), range.getCol2(), true, true);
            if(range.getRowCount() > 1) {
               view.repaintRange(range.getRow2(), range.getCol1(), range.getRow2(), range.getCol2(), true, true);
            }
         }
      }

      // Saves this pass's ranges for the next diff; this must come after the repaint loops, which
      // read the old contents.
      previous.copy(ranges, view.getWorkbook().getCopyInfo());
      return count;
   }

   protected boolean hasBorders() {
      return this.borderFlags != null;
   }

   /**
    * rows and cols hold the sheet indexes of the visible rows and columns in ascending order. Both
    * must be non-empty, because the toggle repaints and the pivot test read their first and last
    * entries without checks.
    */
   void updateBorders(int[] rows, int[] cols, boolean ignoredFirst, boolean ignoredSecond, boolean showFormulas, SheetContext view) {
      BookHolder book = view.getBookHolder();
      FormatContext formatContext = book.getWorkbook().getFormatContext();
      // The saved range lists are created on first use and reused from then on.
      if(this.topBorderLine == null) {
         this.topBorderLine = new RangeList(book.owner.getRangeContext());
      }

      if(this.bottomBorderLine == null) {
         this.bottomBorderLine = new RangeList(book.owner.getRangeContext());
      }

      if(this.thirdBorderLine == null) {
         this.thirdBorderLine = new RangeList(book.owner.getRangeContext());
      }

      int rowCount = rows.length;
      this.columnCount = cols.length;
      // The grid only grows: a larger old array is kept, and the fill below clears all of it.
      if(this.borderFlags == null || this.borderFlags.length < rowCount * this.columnCount) {
         this.borderFlags = new int[rowCount * this.columnCount];
      }

      SheetContext.Selection selection = view.getSelection();
      // A change of the grid or header setting since the last call repaints the visible rows or
      // columns once.
      if(this.lastShowGrid != selection.isShowGrid()) {
         view.repaintRows(rows[0], rows[rowCount - 1]);
         this.lastShowGrid = selection.isShowGrid();
      }

      if(this.lastShowHeader != selection.isShowHeader()) {
         view.repaintColumns(cols[0], cols[this.columnCount - 1]);
         this.lastShowHeader = selection.isShowHeader();
      }

      this.lastMarked = selection.isMarked();
      if(this.lastMarked) {
         view.repaintSelection();
         this.lastMarked = selection.isMarked();
      }

      // Starting value for every cell: 0x400 when showing formulas, plus 0x80 and 0x200 while the
      // selection is active with grid or header shown.
      int initialFlags = showFormulas?1024:0;
      if(selection.isActive()) {
         if(selection.isShowGrid()) {
            initialFlags |= 128;
         }

         if(selection.isShowHeader()) {
            initialFlags |= 512;
         }
      }

      Arrays.fill(this.borderFlags, initialFlags);

      int r;
      int c;
      // Pivot areas that overlap the view get bit 0x1000 on each visible cell they cover; as in
      // computeEdges, the inner scans are bounded by the overlap test.
      int pivotIndex = book.getPivotRangeCount();
      while(pivotIndex-- > 0) {
         CellRange2 area = book.getPivotRange(pivotIndex).getArea();
         if(area.getRow1() <= rows[rowCount - 1] && area.getRow2() >= rows[0] && area.getCol1() <= cols[this.columnCount - 1] && area.getCol2() >= cols[0]) {
            for(r = 0; rows[r] < area.getRow1(); ++r) {
               ;
            }

            for(; r < rowCount && rows[r] <= area.getRow2(); ++r) {
               for(c = 0; cols[c] < area.getCol1(); ++c) {
                  ;
               }

               for(; c < this.columnCount && cols[c] <= area.getCol2(); ++c) {
                  this.borderFlags[r * this.columnCount + c] |= 4096;
               }
            }
         }
      }

      // borderState is reset here, before computeEdges may add bit 2 for marked ranges.
      this.borderState = selection.isMarked()?2:0;
      // The primary pass runs first, then the secondary; both draw the selection's ranges while it
      // is active, and topBorderLine otherwise.
      this.topEdgeFlags = this.computeEdges(selection.isActive()?selection:this.topBorderLine, rowCount, rows, this.columnCount, cols, false, view);
      this.bottomEdgeFlags = this.computeEdges(selection.isActive()?selection.getSecondaryRanges():this.topBorderLine, rowCount, rows, this.columnCount, cols, true, view);
      // The old active cell is repainted before the position is updated, and then the new one.
      if(this.activeRow != selection.getActiveRow() || this.activeCol != selection.getActiveCol()) {
         view.repaintRange(this.activeRow, this.activeCol, this.activeRow, this.activeCol, true, true);
         this.activeRow = selection.getActiveRow();
         this.activeCol = selection.getActiveCol();
         view.repaintRange(this.activeRow, this.activeCol, this.activeRow, this.activeCol, true, true);
      }

      // Marks the active cell with 0x800. The search stops at the first row matching activeRow,
      // whether or not the active column is visible.
      search:
      for(r = 0; r < rowCount; ++r) {
         if(rows[r] == this.activeRow) {
            for(c = 0; c < this.columnCount; ++c) {
               if(cols[c] == this.activeCol) {
                  this.borderFlags[r * this.columnCount + c] |= 2048;
                  break search;
               }
            }
            break;
         }
      }

      // Existing caches are carried over so their FormatCell objects are reused; new slots start
      // null and are filled lazily below.
      if(this.cellEdges == null || this.cellEdges.length < rowCount) {
         CellEdgeCache[] grown = new CellEdgeCache[rowCount];
         if(this.cellEdges != null) {
            System.arraycopy(this.cellEdges, 0, grown, 0, this.cellEdges.length);
         }

         this.cellEdges = grown;
      }

      for(r = 0; r < rowCount; ++r) {
         CellEdgeCache edge = this.cellEdges[r];
         int rowIndex = rows[r];
         if(edge == null) {
            edge = this.cellEdges[r] = new CellEdgeCache();
            edge.leftEdge = new FormatCell();
            edge.rightEdge = new FormatCell();
         }

         FormatCell[] cells = edge.cells;
         // Each row's cell array grows to columnCount, keeping old FormatCells and creating only
         // the missing ones.
         int have = cells == null?0:cells.length;
         if(have < this.columnCount) {
            FormatCell[] grownCells = new FormatCell[this.columnCount];
            if(have > 0) {
               System.arraycopy(cells, 0, grownCells, 0, have);
            }

            while(have < this.columnCount) {
               grownCells[have] = new FormatCell();
               ++have;
            }

            edge.cells = grownCells;
            cells = grownCells;
         }

         SheetRow sheetRow = book.getRow(rowIndex);
         // Index of the last stored cell in the row, or -1 for a row that does not exist; it
         // bounds the overflow search.
         edge.lastColumn = (short)(sheetRow == null?-1:sheetRow.getCellCount() - 1);
         edge.leftEdge.clear();
         edge.rightEdge.clear();

         for(c = 0; c < this.columnCount; ++c) {
            int colIndex = cols[c];
            FormatCell cell = cells[c];
            // Per-cell fields from the previous build are reset before loading.
            cell.range = null;
            cell.comment = null;
            cell.styled = false;
            cell.hidden = false;
            Cell cellData = sheetRow == null?null:sheetRow.getCell(colIndex);
            if(cellData != null) {
               cell.defaultFormat = false;
               // Formula cells are marked styled. With showFormulas every cell has 0x400, so their
               // formula text is loaded instead of the value.
               if(cellData.isFormula()) {
                  cell.styled = true;
                  if(this.isHighlighted(r, c)) {
                     cell.loadWithFormat(cellData, book.getFormulaText(cellData, rowIndex, colIndex, formatContext));
                  } else {
                     cell.loadFormat(cellData);
                  }
               } else {
                  cell.loadFormat(cellData);
               }

               // Merged cells keep their merged range for painting.
               if(cell.format.merged) {
                  cell.range = book.getMergedCell(rowIndex, colIndex);
               }
            } else {
               cell.defaultFormat = true;
               cell.clear();
               // Empty cells take a temporary format. When it is the first default format it is
               // cloned rather than shared; a failed clone is ignored, which leaves the shared
               // instance in place.
               cell.format = book.getTmpFormat(rowIndex, colIndex, 0);
               if(cell.format == book.defaultFormats[0]) {
                  try {
                     cell.format = (CellFormat)cell.format.clone(view.getWorkbook().getCopyInfo());
                  } catch (Throwable ignored) {
                     ;
                  }
               }
            }

            // The conditional format is applied first and the table style is layered on its
            // result; both also run for empty cells, with cellData null.
            cell.format = book.applyConditionalFormat(cellData, rowIndex, colIndex, cell.format);
            cell.format = book.applyTableStyle(cellData, rowIndex, colIndex, cell.format);
         }

         // find the nearest cells whose text overflows into the visible columns
         int col;
         int scan;
         Cell neighbour;
         if(cols.length > 0) {
            FormatCell edgeCell = cells[0];
            if(!edgeCell.hasValue() && !edgeCell.format.merged) {
               // Steps left from the column before the view down to the last stored cell, or to
               // -1, so the scan below starts at the nearest cell that can exist. For a missing
               // row lastColumn is -1, so the scan does not run.
               for(col = cols[0] - 1; col > edge.lastColumn && col >= 0; --col) {
                  ;
               }

               // The first non-hidden column holding a value or a merged cell ends the scan. It
               // becomes leftEdge only if its value is shown, it is not a formula while formulas
               // are shown, it spills left (for text) or has horizontal alignment 6 (for other
               // values), and it is not merged.
               for(scan = col; scan >= 0; --scan) {
                  neighbour = sheetRow.cells[scan];
                  if(neighbour != null) {
                     CellFormat format = neighbour.format;
                     if((neighbour.hasValue() || format.merged) && !book.getColInfo(scan).isHidden()) {
                        if(!neighbour.isHiddenValue() && (!showFormulas || !neighbour.isFormula()) && (neighbour.isText()?format.overflowsLeft():format.getHorizontalAlignment() == 6) && !format.merged) {
                           edge.leftEdge.loadFormat(neighbour);
                           edge.leftEdgeColumn = (short)scan;
                        }
                        break;
                     }
                  }
               }
            }

            // Mirror scan to the right, limited to lastColumn.
            edgeCell = cells[cols.length - 1];
            if(!edgeCell.hasValue() && !edgeCell.format.merged) {
               for(col = cols[cols.length - 1] + 1; col <= edge.lastColumn; ++col) {
                  neighbour = sheetRow.cells[col];
                  if(neighbour != null) {
                     CellFormat format = neighbour.format;
                     if((neighbour.hasValue() || format.merged) && !book.getColInfo(col).isHidden()) {
                        if(!neighbour.isHiddenValue() && (!showFormulas || !neighbour.isFormula()) && (neighbour.isText()?format.overflowsRight():format.getHorizontalAlignment() == 6) && !format.merged) {
                           edge.rightEdge.loadFormat(neighbour);
                           edge.rightEdgeColumn = (short)col;
                        }
                        break;
                     }
                  }
               }
            }
         }
      }

      // When pivot focus moves, the old and new pivot areas are repainted and the new owner is
      // saved.
      PivotTable current = view.hasPivotFocus()?view.getPivotFocus().getPivotTable():null;
      if(current != this.pivotOwner) {
         if(this.pivotOwner != null) {
            view.repaintArea(this.pivotOwner.getArea());
         }

         if(current != null) {
            view.repaintArea(current.getArea());
         }

         this.pivotOwner = current;
      }

   }
}
