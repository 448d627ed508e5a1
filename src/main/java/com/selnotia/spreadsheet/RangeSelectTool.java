/*
 * Resizes column widths by dragging a column boundary and selects whole columns. hitTest decides
 * whether the pointer sits on a boundary and records colIndex, startPos, origPos, span and delta;
 * moveDrag and resizeToPointer read those fields, so hitTest must run first. While dragging,
 * startPos follows the pointer and invalidateBounds repaints the outline. resizeToPointer turns
 * the dragged pixel width into a stored width for the default width, for the single column, or for
 * every selected column range.
 */
package com.selnotia.spreadsheet;

class RangeSelectTool extends ToolBase {
	@Override
	public boolean applySelection() {
		// selects whole columns: the current column, or every column range of the selection
		SheetContext sheetContext = getView();
		RangeList rl = sheetContext.getSelection();
		try {
			// current column is not part of the selection
			if (isColumnUnselected()) {
				if (colIndex >= 0)
					sheetContext.selectRange(0, colIndex, 1073741823, colIndex,true);	// select this column
			} else {
				for (int j=0; j<rl.size(); j++) {
					if (rl.get(j).isColumnRange())
						// expand range to whole columns
						sheetContext.selectRange(0, rl.get(j).getFirstCol(), 1073741823, rl.get(j).getLastCol(),true);
				}
			}
		} catch (com.selnotia.util.SheetException e) {
			sheetContext.reportError(e); 
		}
		return true;
	}


	@Override
	public boolean resetDrag() {
		invalidateBounds();
		return true;
	}

	// threshold for resizing column
	private static int tolerance = 4;

	@Override
	public boolean hitTest() {
		// A protected sheet blocks the hit only when formatting is also locked.
		if (owner.isProtected()) {
			if (owner.isFormatLocked())
				return false;
		}

		SheetContext sheetContext = getView();

		RangeList rangeList = sheetContext.getSelection();

		boolean b = false;
		DrawingObject drawing = owner;
		int mouseX = this.getMouseX();
		int mouseY = this.getMouseY();
		// Before the column lookup, the pointer is shifted left by the tolerance unless it lies
		// within tolerance of pane 3's column layout start, so a hit just right of a boundary
		// resolves to the column on its left.
		int col = sheetContext.findColumn(mouseX <= sheetContext.getPane(3, 127).colLayout.start + tolerance ? mouseX: mouseX - tolerance, mouseY);
		if(col >= 0) {
			LineLayout lineLayout = sheetContext.getPane(col, 127).rowLayout;
			if (!drawing.isResizeDisabled() && mouseY >= lineLayout.start && mouseY <= lineLayout.end) {
				LineLayout columnLineLayout = sheetContext.getPane(col, 0).colLayout;

				// Index -1 tests the boundary at the layout's end with colIndex -1, which
				// resizeToPointer treats as the default width; each later index tests a column
				// item, using its pos as startPos and its size as span.
				for(int i = -1; i < columnLineLayout.count; ++i) {
					int upperLimit;
					int lowerLimit;
					if(i == -1) {
						this.colIndex = -1;
						upperLimit = columnLineLayout.end;
						this.startPos = upperLimit;
						this.origPos = upperLimit;
						this.span = upperLimit - columnLineLayout.start;
					} else {
						this.colIndex = columnLineLayout.items[i].index;
						lowerLimit = columnLineLayout.items[i].pos;
						this.origPos = lowerLimit;
						this.startPos = lowerLimit;
						this.span = columnLineLayout.items[i].getSize();
					}

					this.delta = mouseX - this.startPos;
					upperLimit = 0 - tolerance;
					lowerLimit = 0 + tolerance;
					// The hit window is -4..4 around startPos, narrowed on the left to half the
					// current span minus 1 and on the right to half the next item's size minus 1.
					// With span 6 the left limit becomes -2; with a next item of size 4 the right
					// limit becomes 1.
					int bound = -(this.span / 2 - 1);
					int upperBound;
					if(i != columnLineLayout.count - 1) {
						upperBound = columnLineLayout.items[i + 1].getSize() / 2 - 1;
					} else {
						upperBound = lowerLimit;
					}

					if(bound > upperLimit) {
						upperLimit = bound;
					}

					if(upperBound < lowerLimit) {
						lowerLimit = upperBound;
					}

					if(this.delta >= upperLimit && this.delta <= lowerLimit) {
						// skip following columns that are not shown
						while(this.delta > 0 && this.colIndex < 32767 && this.colIndex >= columnLineLayout.lastIndex && !columnLineLayout.isShown(this.colIndex + 1)) {
							++this.colIndex;
							this.span = 0;
						}

						b = true;
						break;
					}

					b = false;
				}
			}
		}

		return b;
	}

	@Override
	public boolean moveDrag() {
		// Skipped when the drag was aborted or the pointer has not moved; startPos keeps the grab
		// offset delta, so the boundary moves with the pointer.
		if (!isDragAborted() && getMouseX() != startPos + delta) {
			invalidateBounds();
			startPos = getMouseX() - delta;
			// draw the final outline now
			invalidateBounds();
			// apply move adjustment
			if (!getView().getOptions().isOutlineDrag())
				resizeToPointer();
		}
		return true;
	}

	@Override
	public boolean resizeToPointer() {
		SheetContext sheetContext = getView();
		DrawingObject drawing = owner;
		RangeList rangeList = sheetContext.getSelection();

		invalidateBounds();

		int newWidth;
		if(sheetContext.getDisplay().isTwipsMode()) {
			int dpi = sheetContext.getDisplay().getDpi();
			// The dragged pixel width is span + (startPos - origPos). In twips mode it becomes
			// pixels * 1440 / dpi, scaled by 100 / zoom and rounded: 64 pixels at 96 dpi and zoom
			// 100 give 960.
			newWidth = (int)(((span + (startPos - origPos)) * 1440 + dpi / 2) / dpi * (100.0D / sheetContext.getSettings().getZoom()) + 0.5D);
		} else {
			int newCharWidth = sheetContext.getMetrics().getCharWidth(sheetContext.getSettings());
			// Otherwise the width is in 1/256 of a character width, rounded: 64 pixels with an
			// 8-pixel character give (16384 + 4) / 8 = 2048.
			newWidth = ((this.span + (startPos - origPos)) * 256 + newCharWidth / 2) / newCharWidth;
		}

		// Clamped to 0..65280, so a drag past the left edge or far to the right stays in range.
		if(newWidth > 65280) {
			newWidth = 65280;
		} else if(newWidth < 0) {
			newWidth = 0;
		}

		ChartLine line = drawing.getColumns();
		// colIndex -1 comes from the index -1 boundary in hitTest and sets the default width
		// without an undo entry.
		if(this.colIndex == -1) {
			line.setDefaultWidth(newWidth);
		} else {
			if(sheetContext.getSettings().isDoubleScale()) {
				newWidth /= 2;
			}

			DrawingObject2 drawingObject2 = null;
			try {
				if(drawing.isUndoEnabled()) {
					// The undo entry is created before any width changes and added only after all
					// of them finish; a SheetException skips adding it.
					drawingObject2 = DrawingObject2.createListByIndex(sheetContext, 1073741918);
				}

				// A column outside the selection is resized alone; otherwise every column range of
				// the selection gets the same width.
				if(isColumnUnselected()) {
					line.setWidth(colIndex, colIndex, newWidth, false);
				} else {
					for(int rangeIndex = 0; rangeIndex < rangeList.size(); ++rangeIndex) {
						if(rangeList.get(rangeIndex).isColumnRange()) {
							line.setWidth(rangeList.get(rangeIndex).getFirstCol(), rangeList.get(rangeIndex).getLastCol(), newWidth, false);
						}
					}
				}

				if(drawingObject2 != null) {
					drawing.addUndo(drawingObject2);
				}
			} catch (com.selnotia.util.SheetException ex) {
				sheetContext.reportError(ex);
			}
		}
		return true;
	}

	RangeSelectTool(DrawingObject drawingObject) {
		super(drawingObject, (short)25, false);
	}

	void invalidateBounds() {
		// Only outline drag draws a marker, by repainting a 1-pixel-wide, 32000-high strip at
		// startPos; calling this before and after moving startPos erases the old line and draws
		// the new one.
		if(getView().getOptions().isOutlineDrag()) {
			com.selnotia.common.Rect range = getView().createRect();
			range.setBounds(this.startPos, 0, 1, 32000);
			getView().repaint(range);
		}
	}

	int startPos;		// left pos
	int origPos;		// original left pos
	int delta;			// offset of the mouse from the column start
	int span;			// width
	int colIndex;		// current column used in calculation

	boolean isColumnUnselected() {
		RangeList rangeList = this.getView().getSelection();
		// True when no column range of the selection contains colIndex, which includes an empty
		// selection.
		boolean b = true;

		for(int i = 0; i < rangeList.size(); ++i) {
			if(rangeList.get(i).isColumnRange()) {
				int firstCol = rangeList.get(i).getFirstCol();
				int lastCol = rangeList.get(i).getLastCol();
				if(firstCol <= this.colIndex && lastCol >= this.colIndex) {
					b = false;
					break;
				}
			}
		}

		return b;
	}
}
