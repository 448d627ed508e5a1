/*
 * Handles mouse input for cell selection on a sheet view. A press either starts dragging an
 * existing selection or builds a new selection from the pressed cell or header, choosing a drag
 * mode on the way. A drag moves the current cell toward the pointer and scrolls to it, and a move
 * picks the cursor over headers and cells. mousePressed sets dragMode, trackRows and trackColumns,
 * which mouseDragged reads; mouseReleased clears dragMode.
 */
package com.selnotia.ss;

import com.selnotia.control.Handle;
import com.selnotia.spreadsheet.CellPosition;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.PaneLayout;
import com.selnotia.tool.ObjectTool;

public class SelectionDragTool extends BaseTool
{
	/**
	 * Reused on every press: rebuilt from the pressed cell or header before it is read.
	 */
	CellRange3 dragRange = new CellRange3();
	/**
	 * Filled by preparePoint, then overwritten by locate; it becomes the active cell passed to
	 * setSelection.
	 */
	CellPosition cellPoint = new CellPosition();

	@Override
	protected Handle createDragHandler(Handle.Resizer ev)
	{
		return new SelectionMode(this, ev, getSheetView().getSelection());
	}

	@Override
	public boolean mousePressed()
	{
		// Reset first, so an early return leaves no mode from an earlier press and the base press
		// below is skipped.
		dragMode = null;

		HitIterator iterator = (HitIterator)getComponent();
		SheetModel sheet = iterator.getSheetModel();
		boolean grayed = iterator.getController().getActiveTool() instanceof ObjectTool;
		// Skipped only when the sheet is in design mode and an ObjectTool is active; the press is
		// then consumed with no change.
		if (!sheet.isDesignMode() || !grayed)
		{
			iterator.requestFocus();
			SelectionList selList = iterator.getSelection();
			int x = getX();
			int y = getY();

			int ngroup = iterator.findPane(x, y);
			// A negative pane index means the point is outside every pane, so nothing is selected.
			if (ngroup >= 0)
			{
				iterator.preparePoint(ngroup, cellPoint);
				PaneLayout rng = iterator.getPane(ngroup, 127);
				// Both axes are tracked by default; a header press clears one below, so
				// mouseDragged will not move along that axis.
				trackColumns = true;
				trackRows = true;

				// Tests whether the press lands inside an existing selection, which then gets
				// dragged instead of replaced.
				if (iterator.getController().isDragEnabled()
						&& selList.getMode() == 0
						&& selList.size() > 0)
				{
					// column and row under the point, -1 on a header
					int h_Group;
					int v_Group;

					// test columns
					if (x >= rng.bounds.left && x <= rng.columns.cellStart)
					{
						// row header
						h_Group = -1;
					}
					else
					{
						// A point that maps to no column consumes the press without changing
						// anything.
						if (!rng.columns.locate(x, cellPoint, false))
							return true;
						h_Group = cellPoint.getColumn();
					}

					// test rows
					if (y <= rng.rows.cellStart)
					{
						// column header
						v_Group = -1;
					}
					else
					{
						if (!rng.rows.locate(y, cellPoint, false))
							return true;
						v_Group = cellPoint.getRow();
					}

					// test the current points with the selection list
					for (int ii = 0; ii < selList.size(); ii++)
					{
						SelectionItem item = selList.get(ii);
						boolean rSel = item.isEntireRows();
						boolean cSel = item.isEntireColumns();
						// Example: a press at column 3, row 5 inside an item spanning columns 2 to
						// 4 and rows 1 to 9, not whole rows or columns, with no marker range,
						// gives DRAG_RANGE.
						if (h_Group > -1 && v_Group > -1)
						{
							if (h_Group >= item.getFirstColumn() && h_Group <= item.getLastColumn()
									&& v_Group >= item.getFirstRow() && v_Group <= item.getLastRow())
							{
								if (rSel && cSel)
								{
									dragMode = SelectionMode.DRAG_RANGE;
									break;
								}
								else if (rSel)
								{
									dragMode = SelectionMode.DRAG_ROWS;
									break;
								}
								else if (cSel)
								{
									dragMode = SelectionMode.DRAG_COLUMNS;
									break;
								}
								else if (iterator.isMarking() && iterator.getMarker().getRange() != null)
								{
									dragMode = SelectionMode.DRAG_MARKED;
									break;
								}
								else
								{
									dragMode = SelectionMode.DRAG_RANGE;
									break;
								}
							}
						}
						else if (rSel    // the point is on a header
								&& v_Group >= item.getFirstRow() && v_Group <= item.getLastRow())
						{
							dragMode = SelectionMode.DRAG_ROWS;
							break;
						}
						else if (cSel && h_Group >= item.getFirstColumn() && h_Group <= item.getLastColumn())
						{
							dragMode = SelectionMode.DRAG_COLUMNS;
							break;
						}
					}

					// The break makes the first matching item decide; editing stops and the base
					// press starts the drag, leaving the selection as it is.
					if (dragMode != null)
					{
						iterator.getController().setEditing(false);
						super.mousePressed();
						return true;
					}
				}

				// A row-header press covers columns 0 to 32767, and the active column becomes the
				// first visible one.
				if (x >= rng.bounds.left && x <= rng.columns.cellStart)
				{
					dragRange.setColumns(0, 32767);
					cellPoint.setColumn(rng.columns.getFirstVisible());
					trackColumns = false;
				}
				else if (!rng.columns.locate(x, cellPoint, false))
					return true;
				else
					dragRange.setColumn(cellPoint.getColumn());

				// A column-header press likewise covers rows 0 to 1073741823 from the first
				// visible row.
				if (y <= rng.rows.cellStart)
				{
					dragRange.setRows(0, 1073741823);
					cellPoint.setRow(rng.rows.getFirstVisible());
					trackRows = false;
				}
				else if (!rng.rows.locate(y, cellPoint, false))
					return true;
				else
					dragRange.setRows(cellPoint.getRow(), cellPoint.getRow());

				// Here the selection is replaced with no modifier handling and no drag mode is
				// chosen, so dragMode stays null.
				if (HitIterator.isMultiSheetSelection())
				{
					iterator.setSelection(dragRange.getFirstRow(), dragRange.getFirstColumn(), dragRange.getLastRow(), dragRange.getLastColumn(),
							cellPoint.getRow(), cellPoint.getColumn(),
							cellPoint.getRow(), cellPoint.getColumn(), false);
				}
				else
				{
					boolean rSel = dragRange.isEntireRows();
					boolean cSel = dragRange.isEntireColumns();
					// Shift+Ctrl on a header acts on the selection list directly instead of using
					// dragRange.
					if (isShiftDown() && isControlDown() && (rSel || cSel))
					{
						if (rSel)
						{
							if (cSel)
								selList.selectEntireSheet(true);
							else
								selList.selectEntireRows(true);
						}
						else
						{
							selList.selectEntireColumns(true);
						}
					}
					else
					{
						boolean incSel = isShiftDown() || isControlDown();	// extending the selection
						boolean paintSel = true;

						if (!incSel && !isControlDown())
						{
							// cancel other ranges when no modifier key is pressed
							if (selList.size() != 1)
							{
								selList.clear();
							}
						}
						else if (selList.size() > 0)
						{
							// With a modifier and existing ranges, the list is edited directly and
							// setSelection is skipped: Ctrl toggles the first cell of dragRange,
							// and Shift appends dragRange and moves the active cell to cellPoint.
							paintSel = false;
							// add to the existing ranges
							if (isControlDown())
							{
								selList.toggleCell(dragRange.getFirstRow(), dragRange.getFirstColumn());
							}
							else
							{
								selList.add(dragRange); //addSelection

								// update the active cell
								selList.setActiveCell(cellPoint.getRow(), cellPoint.getColumn(), selList.getActiveIndex());
							}
						}

						if (paintSel)
							iterator.setSelection(dragRange.getFirstRow(), dragRange.getFirstColumn(), dragRange.getLastRow(), dragRange.getLastColumn(),
									cellPoint.getRow(), cellPoint.getColumn(),
									cellPoint.getRow(), cellPoint.getColumn(), true);
					}

					// choose the drag mode for the new selection
					if (canDrag())
					{
						// Example: Shift-clicking a plain cell beside one range leaves two items,
						// so DRAG_RANGE is chosen.
						if (rSel && cSel || selList.size() > 1)
							dragMode = SelectionMode.DRAG_RANGE;
						else if (rSel)
							dragMode = SelectionMode.DRAG_ROWS;
						else if (cSel)
							dragMode = SelectionMode.DRAG_COLUMNS;
						else if (selList.size() > 0)
						{
							if (iterator.isMarking() && iterator.getMarker().getRange() != null)
								dragMode = SelectionMode.DRAG_MARKED;
							else
								dragMode = SelectionMode.DRAG_RANGE;
						}
						else
							dragMode = null;
					}
				}
			}
		}
		// The base press runs only when a drag mode was chosen.
		if (dragMode != null)
			super.mousePressed();
		return true;
	}

	@Override
	public boolean mouseReleased()
	{
		boolean result = super.mouseReleased();
		// Cleared after the base release handling, so the next press decides afresh.
		dragMode = null;
		return result;
	}

	@Override
	public boolean mouseDragged()
	{
		HitIterator iterator = (HitIterator)getComponent();
		SelectionList selList = iterator.getSelection();

		boolean grayed = iterator.getController().getActiveTool() instanceof ObjectTool;
		SheetModel sheet = model;
		// Dragging does nothing for a locked selection, design mode with an ObjectTool active, an
		// empty list or a multi-sheet selection.
		if (!sheet.isSelectionLocked() && (!sheet.isDesignMode() || !grayed) && selList.size() != 0 && !HitIterator.isMultiSheetSelection())
		{
			CellPosition currentCell = selList.current.getCell();
			int x = getX();
			int y = getY();
			// The nearest pane is used so a pointer outside every pane still maps to one while
			// dragging.
			int ngroup = iterator.findNearestPane(x, y);
			PaneLayout rng = iterator.getPane(ngroup, 127);
			// Moves the current item's cell toward the pointer, limited to the axes left tracked
			// by the press; the new row and column are then scrolled into view.
			rng.trackPosition(x, y, currentCell, trackRows, trackColumns);
			model.scrollToCell(currentCell.getRow(), currentCell.getColumn(), true);
		}
		return true;
	}

	@Override
	public boolean mouseMoved()
	{
		if (!super.mouseMoved())
			return false;

		HitIterator hi = (HitIterator)getComponent();
		int x = getX();
		int y = getY();
		int ngroup = hi.findPane(x, y);
		if (ngroup >= 0)
		{
			PaneLayout rng = hi.getPane(ngroup, 127);
			// Cursor 26 appears left of the column header edge and 27 above the row header edge,
			// unless Shift and Ctrl are both held; anywhere else the cursor is 22.
			if (x <= rng.columns.headerEdge)
				setCursorType(y > rng.rows.headerEdge
						&& (!isShiftDown() || !isControlDown())
						? (short)26
						: (short)22);
			else
				setCursorType(y <= rng.rows.headerEdge
						&& (!isShiftDown() || !isControlDown())
						? (short)27
						: (short)22);
		}
		return true;
	}

	SelectionDragTool(SheetModel sheet)
	{
		// Uses cursor type 22, the same one mouseMoved gives over cells.
		super(sheet, (short)22, true);
	}

	public SelectionDragTool(SheetModel sheet, short i, boolean flag)
	{
		super(sheet, i, flag);
	}
}
