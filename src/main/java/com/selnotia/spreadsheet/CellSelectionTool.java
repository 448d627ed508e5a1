/*
 * Turns mouse presses, drags and moves over a sheet view into cell selections and cursor changes.
 * mouseDown finds the pane under the pointer and resolves the clicked cell or header into
 * selectionRange and cellOffset. It then updates the view's SelectionModel according to Control
 * and Shift, and may pick a SelectionHandle so the superclass press can start moving the
 * selection. mouseDrag follows the pointer with the model's anchor along the axes that mouseDown
 * enabled through trackRow and trackColumn, so each drag depends on the press before it; mouseUp
 * clears the handle.
 */
package com.selnotia.spreadsheet;

import com.selnotia.control.Handle;

/**
 * CellSelectionTool is used for selecting one or more cells in Sheet.
 */
public class CellSelectionTool extends MouseTool {
    /**
     * Scratch range reused by every mouseDown; it holds the clicked cell or header span, and each
     * press overwrites its rows and columns separately.
     */
    CellRange3 selectionRange = new CellRange3();
    /**
     * Scratch position that receives the pane's initial position and then the located row and
     * column; mouseDown works on it through the local offset.
     */
    CellPosition cellOffset = new CellPosition();

    /**
     * Package-private shortcut that fixes style 22 and inGrid true; other callers pass their own
     * values.
     */
    CellSelectionTool(DrawingBox box) {
        super(box, (short) 22, true);
    }

    public CellSelectionTool(DrawingBox box, short style, boolean inGrid) {
        super(box, style, inGrid);
    }


    /**
     * create the selection handle for the given resizer.
     */
    @Override
    protected Handle createHandle(Handle.Resizer resizer) {
        // The handle gets the view's current selection model, so a resize acts on the cells the
        // user has selected.
        return new SelectionHandle(this, resizer, getView().getSelection());
    }

    /**
     * mouse down
     */
    @Override
    public boolean mouseDown() {
        // Cleared first so a handle from an earlier press never carries over; the superclass press
        // at the end runs only if a check below sets one.
        this.activeHandle = null;
        //switch to sheet
        SheetView sheet = (SheetView) getComponent();
        DrawingBox drawingBox = (DrawingBox) sheet.getParentBox();
        boolean isEditing = sheet.getState().getActiveEditor() instanceof CellEditController;

        // Selection is skipped while the box edits in place with a cell editor active, so the
        // press only returns true and no handle is set.
        if (!drawingBox.isInPlaceEditing()
                || !isEditing) {
            sheet.requestFocus();

            final SelectionModel selectionModel = sheet.getSelection();
            CellPosition offset = cellOffset;
            int x = getX();
            int y = getY();

            // current mouse pos
            int index = sheet.paneIndexAt(x, y);
            // A negative index means no pane lies under the pointer; the press is consumed and the
            // selection is left unchanged.
            if (index >= 0) {
                sheet.initPosition(index, offset);
            } else {
                return true;
            }

            //find current inFocus range
            PaneLayout r = sheet.getPane(index, 127);
            // Both axes are tracked by default; a header click below turns one off, so a drag that
            // starts on a header extends along the other axis only.
            trackColumn = true;
            trackRow = true;
            // With frozen panes, a press inside an existing selection of type 0 picks a handle for
            // moving that selection instead of selecting again.
            if (sheet.getState().isFrozen()) { //if frozen
                //if it is within selection range
                if (selectionModel.getSelectionType() == 0 && selectionModel.getRangeCount() > 0) {
                    // -1 marks an axis whose header strip holds the pointer, where no cell was
                    // located; for example, a click on the column header sets only column, so only
                    // full-column ranges can match.
                    int column = -1, row = -1;
                    if (x < r.bounds.left || x > r.columnAxis.cellStart) {
                        if (!r.columnAxis.locate(x, cellOffset, false)) {
                            return true;
                        }
                        column = cellOffset.getColumn();
                    }
                    if (y > r.rowAxis.cellStart) {
                        if (!r.rowAxis.locate(y, cellOffset, false)) {
                            return true;
                        }
                        row = cellOffset.getRow();
                    }
                    // The first range that contains the point decides the handle. Full in both
                    // axes gives ALL_CELLS, and a plain range gives HYPERLINK_CELL only when
                    // hyperlinks are enabled and the active cell has one.
                    for (int j = 0; j < selectionModel.getRangeCount(); j++) {
                        CellRange3 currentRange = selectionModel.getRange(j);

                        boolean isFullColumn = currentRange.isFullColumn();
                        boolean isFullRow = currentRange.isFullRow();
                        if (column > -1 && row > -1) {
                            if (column >= currentRange.getFirstColumn() && column <= currentRange.getLastColumn() && row >= currentRange.getFirstRow() && row <= currentRange.getLastRow()) {
                                if (isFullColumn && isFullRow) {
                                    activeHandle = SelectionHandle.ALL_CELLS;
                                    break;
                                } else if (isFullColumn) {
                                    activeHandle = SelectionHandle.FULLCOLUMN_CELLS;
                                    break;
                                } else if (isFullRow) {
                                    activeHandle = SelectionHandle.FULLROW_CELLS;
                                    break;
                                } else {
                                    if (sheet.isHyperlinkEnabled() && sheet.getActiveCell().getHyperlink() != null) {
                                        activeHandle = SelectionHandle.HYPERLINK_CELL;
                                    } else {
                                        activeHandle = SelectionHandle.ALL_CELLS;
                                    }
                                    break;
                                }
                            }
                        } else if (isFullColumn && column >= currentRange.getFirstColumn() && column <= currentRange.getLastColumn()) {
                            activeHandle = SelectionHandle.FULLCOLUMN_CELLS;
                            break;
                        } else if (isFullRow && row >= currentRange.getFirstRow() && row <= currentRange.getLastRow()) {
                            activeHandle = SelectionHandle.FULLROW_CELLS;
                            break;
                        }
                    }

                    // Only this frozen-pane path deactivates the sheet state before the superclass
                    // press and returns early.
                    if (activeHandle != null) {
                        sheet.getState().setActive(false);
                        super.mouseDown();
                        return true;
                    }
                }
            }

            // In the row header strip the range spans columns 0 to 32767, and the offset column
            // becomes the first visible one; column tracking is then off for the following drag.
            if (x >= r.bounds.left && x <= r.columnAxis.cellStart) { //if user selects Row header
                selectionRange.setColumns(0, 32767);
                offset.setColumn(r.columnAxis.getFirstVisible());
                trackColumn = false;
            } else if (r.columnAxis.locate(x, offset, false)) {
                selectionRange.setColumn(offset.getColumn());
            } else {
                return true;
            }

            // The column header mirrors the row header: rows span 0 to 1073741823 and row tracking
            // is off. A click where both header tests hold gives a range that is full in both
            // axes.
            if (y <= r.rowAxis.cellStart) { //if user selects Column header
                selectionRange.setRows(0, 1073741823);
                offset.setRow(r.rowAxis.getFirstVisible());
                trackRow = false;
            } else if (r.rowAxis.locate(y, offset, false)) {
                selectionRange.setRows(offset.getRow(), offset.getRow());
            } else {
                return true;
            }

            // In auto-fill mode the range is passed straight to selectRange with false as the last
            // argument, and modifier handling and handle choice are skipped.
            if (SheetView.isAutoFillMode()) {
                sheet.selectRange(selectionRange.getFirstRow(), selectionRange.getFirstColumn(),
                        selectionRange.getLastRow(), selectionRange.getLastColumn(),
                        offset.getRow(), offset.getColumn(), offset.getRow(), offset.getColumn(), false);
            } else {
                final boolean isFullColumn = selectionRange.isFullColumn();
                final boolean isFullRow = selectionRange.isFullRow();

                // Control and Shift together on a header call the model's selectAll, selectColumns
                // or selectRows, and selectionRange itself is not applied.
                if (isControlDown() && isShiftDown() && (isFullColumn || isFullRow)) {
                    if (isFullColumn) {
                        if (isFullRow) {
                            selectionModel.selectAll(true);
                        } else {
                            selectionModel.selectColumns(true);
                        }
                    } else {
                        selectionModel.selectRows(true);
                    }
                } else {
                    //if not in MultiSelect mode
                    boolean notdraw = false;
                    // For a plain click the model is cleared unless it holds exactly one range;
                    // selectRange is then called with true.
                    if (!isControlDown() && !isShiftDown()) {
                        if (selectionModel.getRangeCount() != 1) {
                            selectionModel.clear();
                        }
                    } else if (selectionModel.getRangeCount() > 0) {
                        notdraw = true;
                        if (isShiftDown()) {
                            selectionModel.extendTo(selectionRange.getFirstRow(),
                                    selectionRange.getFirstColumn());
                        } else {
                            selectionModel.addRange(selectionRange);
                            selectionModel.setActiveCell(offset.getRow(), offset.getColumn(),
                                    selectionModel.getActiveRangeIndex());
                        }
                    }
                    if (!notdraw) {
                        sheet.selectRange(selectionRange.getFirstRow(), selectionRange.getFirstColumn(),
                                selectionRange.getLastRow(), selectionRange.getLastColumn(),
                                offset.getRow(), offset.getColumn(), offset.getRow(), offset.getColumn(), true);
                    }
                }

                // When dragging is enabled, the handle follows the new range's shape, and more
                // than one range always maps to ALL_CELLS.
                if (isDragEnabled()) { //if User wants to move cell
                    if ((isFullColumn && isFullRow) || selectionModel.getRangeCount() > 1) {
                        activeHandle = SelectionHandle.ALL_CELLS;
                    } else if (isFullColumn) {
                        activeHandle = SelectionHandle.FULLCOLUMN_CELLS;
                    } else if (isFullRow) {
                        activeHandle = SelectionHandle.FULLROW_CELLS;
                    } else if (selectionModel.getRangeCount() > 0) {
                        if (sheet.isHyperlinkEnabled() && sheet.getActiveCell().getHyperlink() != null) {
                            activeHandle = SelectionHandle.HYPERLINK_CELL;
                        } else {
                            activeHandle = SelectionHandle.ALL_CELLS;
                        }
                    } else {
                        // With no ranges there is no handle, so the superclass press is not
                        // called.
                        activeHandle = null;
                    }
                }
            }
        }

        if (activeHandle != null) {
            super.mouseDown();
        }
        return true;
    }

    /**
     * mouse up
     */
    @Override
    public boolean mouseUp() {
        // The superclass runs while the handle is still set; clearing it afterwards makes the next
        // press start with no handle.
        boolean result = super.mouseUp();
        this.activeHandle = null;
        return result;
    }

    /**
     * mouse drag
     */
    @Override
    public boolean mouseDrag() {
        final SheetView sheet = (SheetView) getComponent();
        final SelectionModel selectionModel = sheet.getSelection();
        boolean isEditing = sheet.getState().getActiveEditor() instanceof CellEditController;

        final DrawingBox drawingBox = this.drawingBox;
        // Tracking needs at least one range because it works on the model's anchor; it is skipped
        // while flashing, while editing in place with a cell editor, or in auto-fill mode.
        if (!drawingBox.isFlashing()
                && (!drawingBox.isInPlaceEditing() || !isEditing)
                && selectionModel.getRangeCount() != 0
                && !SheetView.isAutoFillMode()) {
            final CellPosition offset = selectionModel.getAnchor();
            int x = getX();
            int y = getY();
            // Unlike mouseDown there is no check for a negative index here; the pane comes from
            // nearestPaneIndex.
            int curRow = sheet.nearestPaneIndex(x, y);

            PaneLayout r = sheet.getPane(curRow, 127);

            // The trackRow and trackColumn values come from the last mouseDown, so a drag that
            // starts on a row header leaves the anchor's column alone.
            r.trackPosition(x, y, offset, trackRow, trackColumn);

            this.drawingBox.scrollTo(offset.getRow(), offset.getColumn(), true);
        }
        return true;
    }

    /**
     * mouse move
     */
    @Override
    public boolean mouseMove() {
        // A false result from the superclass stops the cursor update and is passed on.
        if (!super.mouseMove()) return false;

        SheetView sheet = (SheetView) getComponent();

        int x = getX();
        int y = getY();
        int cx = sheet.paneIndexAt(x, y);
        if (cx >= 0) {
            PaneLayout ir = sheet.getPane(cx, 127);

            // Left of the column axis header edge, the cursor is 26 below the row header edge and
            // 22 otherwise. Elsewhere it is 27 at or above that edge and 22 otherwise. Holding
            // both Control and Shift always gives 22.
            if (x <= ir.columnAxis.headerEdge) { //move to row head
                setCursorType((short) (y > ir.rowAxis.headerEdge
                    && (!isControlDown() || !isShiftDown()) ? 26 : 22));
            } else {
                setCursorType((short) (y <= ir.rowAxis.headerEdge
                    && (!isControlDown() || !isShiftDown()) ? 27 : 22));
            }
        }

        return true;
    }
}
