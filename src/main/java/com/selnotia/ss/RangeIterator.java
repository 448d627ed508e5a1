/*
 * Iterates one sheet in three phases that advance resumes from the index fields kept between
 * calls. First it covers the cells of rows 0 to getLastRowIndex whose isHidden is true. Then it
 * covers the first and second operands of every rule in each listener list. Last it covers the
 * child links of each drawing shape. start must run first, since it sets every cursor, and the
 * last two phases are skipped when drawings are skipped. getCurrentSheet is non-null only while a
 * cell from the first phase is current.
 */
package com.selnotia.ss;

import com.selnotia.drawing.Shape;
import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.DrawObjectMapper;
import com.selnotia.spreadsheet.MergeList;
import com.selnotia.spreadsheet.ShapeObject;
import com.selnotia.spreadsheet.SheetImpl;

// RangeIterator walks the formatted ranges and the shapes of one sheet.

public final class RangeIterator {

  private SheetImpl sheet;

  private boolean skipDrawings;

  // range helper
  private int firstRow = -1;
  /**
   * Holds the last column index of rowObj (getSize() - 1), and colIndex is compared against it.
   */
  private int lastRow = -1;
  private int rowIndex;
  private int colIndex;
  private CellRow rowObj;

  // agg helper
  private int rowCount = -1;
  private int colCount = -1;
  private int sheetIndex;
  private int cellIndex;
  private int partIndex;
  private MergeList blockObj;
  private CellFormat blockCur;

  // shape helper
  private int drawingCount = -1;
  private int drawingSize = -1;
  private int drawingIndex;
  private int drawingPos;
  private ShapeObject drawingObj;

  private DrawObjectMapper current;
  private CellRecord currentSheet;

  public CellRecord getCurrentSheet() {
    return currentSheet;
  }

  public int getCurrentRow() {
    return rowIndex;
  }

  public int getCurrentCol() {
    return colIndex;
  }

  /**
   * Resets the iterator to the given sheet and moves to the first item.
   */
  public boolean start(SheetImpl window, boolean skipShapes) {
    this.sheet = window;
    this.skipDrawings = skipShapes;

    // range setup
    colIndex = -1;
    lastRow = -1;
    rowIndex = -1;
    // Upper bound for rowIndex, which starts at -1 so the first advance moves to row 0.
    firstRow = sheet.getLastRowIndex();

    // sheet setup
    sheetIndex = -1;
    rowCount = sheet.countRows();
    cellIndex = -1;
    colCount = -1;
    // A value of 2 means no rule is loaded, so the next increment passes 2 and moves to the next
    // rule.
    partIndex = 2;

    // shape setup
    drawingIndex = -1;
    // Zero when the sheet has no drawing, so the drawing phase ends at once.
    drawingCount = sheet.hasDrawing() ? sheet.getDrawingContainer().getShapeCount() : 0;
    drawingPos = -1;
    drawingSize = -1;
    return advance();
  }

  // Moves to the next item: formatted ranges first, then the parts of the
  // sheet rows and the drawing items, unless drawings are skipped
  public boolean advance() {

    // Once rowIndex passes firstRow this phase is done, and later calls skip straight to the other
    // phases.
    if (rowIndex <= firstRow) {
      do {
        if (++colIndex <= lastRow) {
          CellRecord fr = rowObj.getCell(colIndex);
          // Only cells that keep a formula (isHidden) are returned; the others are stepped over.
          if ((fr != null) && fr.isHidden()) {
            currentSheet = fr;
            current = ((DrawObjectMapper) fr);
            return true;
          }
        } else if (++rowIndex > firstRow) {
          break;
        } else {
          // A null row leaves colIndex above lastRow, so the next pass moves on to the following
          // row.
          rowObj = sheet.getRow(rowIndex);
          if (rowObj != null) {
            lastRow = rowObj.getSize() - 1;
            colIndex = -1;
          }
        }
      } while (true);
    }
    // Cleared so that items from the later phases do not report a cell.
    currentSheet = null;

    if (!skipDrawings) {
      if (sheetIndex < rowCount) {
        do {
          if (cellIndex < colCount) {
            do {
              // After a rule loads with partIndex 0, the increments give 1 (first) and then 2
              // (second); 3 moves to the next rule, and null parts are stepped over.
              if (++partIndex <= 2) {
                CellFormat.Operand part = (partIndex != 1 ? blockCur.second
                    : blockCur.first);
                if (part != null) {
                  current = part;
                  return true;
                }
              } else if (++cellIndex >= colCount) {
                break;
              } else {
                blockCur = blockObj.getRule(cellIndex);
                if (blockCur != null) {
                  partIndex = 0;
                }
              }
            } while (true);
          }

          if (++sheetIndex >= rowCount)
            break;
          else {
            // A null list leaves cellIndex at or above colCount, so its rules are skipped.
            blockObj = sheet.findListener(sheetIndex);
            if (blockObj != null) {
              colCount = blockObj.getRuleCount();
              cellIndex = -1;
              partIndex = 2;
            }
          }
        } while (true);
      }

      if (drawingIndex < drawingCount) {
        do {
          // drawingSize starts at -1, so the first pass loads shape 0; a null shape or shapeObject
          // leaves drawingPos past the end, so the next shape is tried.
          if (++drawingPos < drawingSize) {
            DrawObjectMapper cb = drawingObj.getLinkAt(drawingPos);
            if (cb != null) {
              current = cb;
              return true;
            }
          } else if (++drawingIndex >= drawingCount) {
            break;
          } else {
            Shape sr = sheet.getDrawingContainer().getShape(drawingIndex);
            if (sr != null) {
              drawingObj = sr.shapeObject;
              if (drawingObj != null) {
                drawingSize = drawingObj.getChildCount();
                drawingPos = -1;
              }
            }
          }
        } while (true);
      }
    }
    return false;
  }
}
