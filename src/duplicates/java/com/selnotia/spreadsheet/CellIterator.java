/*
 * Walks a sheet in three phases with a cursor that resumes where it stopped: first each cell whose
 * isHidden() is true, row by row, then the secondary and primary text properties of each cell
 * format in the per-row merge lists, then the non-null items of each drawing object. start resets
 * every position and fetches the first item, and each advance resumes from the saved indices, so
 * start must come first. Only the first phase sets the shape that getShape returns; the later
 * phases leave it null.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;

public final class CellIterator {
    private Sheet2 sheet;

    private ArrayInfo currentShape;
    private DeepCopier currentItem;

    private boolean skipHidden;
    private int colEnd = -1;
    private int rowEnd = -1;
    private int colIndex;
    private int rowPos;
    private int colPos;
    private int blockPos;
    private int blockIndex;
    private int maxCol = -1;
    private int colLimit = -1;
    private int rowIndex;
    private int rowLimit = -1;
    private int rowBlockEnd = -1;
    private int cellPos;

    private MergeList currentRow;
    private CellFormat currentBlock;
    private Row currentCol;
    private ShapeObject currentDrawing;

    public ArrayInfo getShape() {
        return currentShape;
    }

    public int getColPos() {
        return colIndex;
    }

    public int getRowPos() {
        return rowIndex;
    }

    public boolean start(Sheet2 sheet, boolean skipHidden) {
        this.sheet = sheet;
        this.skipHidden = skipHidden;
        rowIndex = -1;
        colLimit = -1;
        colIndex = -1;
        // The first phase runs colIndex over rows 0 through maxCol and rowIndex over the cells of
        // the current row, and these are the values getColPos and getRowPos report.
        maxCol = this.sheet.getLastRowIndex();
        rowPos = -1;
        rowLimit = this.sheet.countRows();
        colPos = -1;
        colEnd = -1;
        // 2 means no format is pending, so the next increment goes past 2 and moves on to the next
        // colPos.
        cellPos = 2;
        blockPos = -1;
        rowEnd = this.sheet.hasDrawing() ? this.sheet.getDrawingContainer().getCount() : 0;
        blockIndex = -1;
        rowBlockEnd = -1;
        return advance();
    }

    // walks cells first, then the per-row formats, then the drawing objects
    public boolean advance() {
        // Once colIndex passes maxCol this phase is done, and later calls go straight to the next
        // phases.
        if (colIndex <= maxCol) {
            ArrayInfo item;
            while (true) {
                if (++rowIndex <= colLimit) {
                    item = currentCol.getCell(rowIndex);
                    if (item != null && item.isHidden()) {
                        currentShape = item;
                        currentItem = (DeepCopier) item;
                        return true;
                    }
                } else {
                    if (++colIndex > maxCol) {
                        break;
                    }

                    currentCol = sheet.getRow(colIndex);
                    // A null row leaves rowIndex past colLimit, so the next pass moves on to the
                    // following row.
                    if (currentCol != null) {
                        colLimit = currentCol.getSize() - 1;
                        rowIndex = -1;
                    }
                }
            }
        }

        currentShape = null;

        // With skipHidden set only the cell phase runs, and the walk ends here.
        if (skipHidden)
            return false;

        if (rowPos < rowLimit) {
            CellFormat.TextProperties textProps;
            while (true) {
                if (colPos < colEnd) {
                    while (true) {
                        // A found format yields up to two items: cellPos goes 0, then 1 for
                        // secondary, 2 for primary, and 3 passes the limit and moves to the next
                        // colPos; null properties are skipped.
                        if (++cellPos > 2) {
                            if (++colPos >= colEnd) {
                                break;
                            }

                            currentBlock = currentRow.getCellFormat(colPos);
                            if (currentBlock != null) {
                                cellPos = 0;
                            }
                        } else {
                            textProps = cellPos != 1 ? currentBlock.primary : currentBlock.secondary;
                            if (textProps != null) {
                                currentItem = textProps;
                                return true;
                            }
                        }
                    }
                }

                if (++rowPos >= rowLimit) {
                    break;
                }

                currentRow = sheet.getMergeList(rowPos);
                // A null merge list keeps colPos equal to colEnd, so no format of the previous row
                // is visited again.
                if (currentRow != null) {
                    colEnd = currentRow.getCount();
                    colPos = -1;
                    cellPos = 2;
                }
            }
        }

        if (blockPos < rowEnd) {
            // This local hides the field, so getShape stays null during the drawing phase.
            Shape currentShape;
            DeepCopier item;
            while (true) {
                if (++blockIndex < rowBlockEnd) {
                    item = currentDrawing.getItem(blockIndex);
                    if (item != null) {
                        currentItem = item;
                        return true;
                    }
                } else {
                    if (++blockPos >= rowEnd) {
                        return false;
                    }

                    currentShape = sheet.getDrawingContainer().getShape(blockPos);
                    // A missing shape or shapeObject leaves blockIndex past rowBlockEnd, so the
                    // next pass moves on to the next shape.
                    if (currentShape != null) {
                        currentDrawing = currentShape.shapeObject;
                        if (currentDrawing != null) {
                            rowBlockEnd = currentDrawing.getCount();
                            blockIndex = -1;
                        }
                    }
                }
            }
        }

        return false;
    }
}
