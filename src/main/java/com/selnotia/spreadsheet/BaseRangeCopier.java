package com.selnotia.spreadsheet;

/**
 * The Class BaseRangeCopier is an abstract helper class that provides services
 * for operations that copy formatting or parameters from one cell to an
 * expanded range of cells.
 *
 */
abstract public class BaseRangeCopier {

    public Sheet2 book;
    SheetDrawing sheet;
    public boolean needsCopy;
    boolean inProgress;
    boolean inverted;
    public boolean isRowBased;
    int startIndex;
    int currentIndex;
    CellRange3 rangeBounds;
    CellFormat template;
    CellFormat[] results;
    Cell currentRow;

    /**
     * Leaves sheet and book unset; init supplies them before execute runs.
     */
    BaseRangeCopier() {
        rangeBounds = new CellRange3();
    }

    public BaseRangeCopier(SheetDrawing aSheet, CellRange3 theRange) {
		rangeBounds = new CellRange3(theRange);
		sheet = aSheet;
		book = aSheet.book;
		isRowBased = true;
    }

    /**
     * Applies the template settings to the given format.
     *
     * @param format the format to change.
     */
    abstract public void applyFormat(CellFormat format);

    /**
     * Applies the changes of this copier to the given format.
     *
     * @param format the format to change.
     */
    abstract public void applyValue(CellFormat format);

    /**
     * Resets the bounds, binds the sheet and its book, and runs the copy at once. isRowBased is
     * set back to true on every call.
     */
    void init(SheetDrawing sheet, int startRow, int startCol, int lastRow,
              int lastCol, boolean isRars2) {
        rangeBounds.setBounds(startRow, startCol, lastRow, lastCol);
        this.sheet = sheet;
        book = sheet.book;
        isRowBased = true;
        execute(isRars2);
    }

	/**
     * Executes a range copy operation and sends a range notification for the
     * affected rows when done.
     *
	 * @param isRars2 passed on to the range notification.
     * @return the re-cloned first result format, or null when no results are set.
     */
    protected CellFormat execute(boolean isRars2) {
        // Stays false if anything below throws, so the finally block knows to end the open batch.
        boolean done = false;
        try {
            currentRow = null;
            book.formatCache.flushPending();
            if (results != null) {
                // With results preset, only the first result is re-cloned and no cell is visited.
                // The finally block then reports error code 144 instead of sending a range
                // notification.
                results[0] = cloneCell(results[0]);
            } else {
                boolean rowBased = isRowBased;
                boolean anyRemoved = false;
                boolean fullColumns = rangeBounds.isFullColumns();
                boolean fullRows = rangeBounds.isFullRows();
                // Whole-sheet copy in a single-sheet book: every stored format from index 21
                // upward goes through applyValue. Lower indices are left alone.
                if (fullColumns && fullRows && book.getSheetCount() == 1) {
                    //all rows and all columns: apply to every stored format
                    currentIndex = 1;
                    startIndex = 1;
                    for (int index = 21; index < book.getFormatCount(); index++) {
                        CellFormat format = book.getFormatAt(index);
                        applyValue(format);
                    }
                }
                // Full rows, or full columns that reach the row limit checked by checkRowLimit, go
                // through the column ranges.
                if (fullRows || (fullColumns &&
                        rangeBounds.getLastRow() == 1073741823)) {
                    if (!fullColumns) {
                        // Only part of the columns is selected, so the column formats in that span
                        // are first combined with every row range.
                        mergeRanges(rangeBounds.getFirstCol(),
                                rangeBounds.getLastCol(), sheet.columnRanges,
                                sheet.rowRanges, true);
                    }
                    rowBased = false;
                    startIndex = rangeBounds.getFirstRow() + 1;
                    currentIndex = rangeBounds.getFirstCol();
                    int spanCount = rangeBounds.getSpanCount();
                    // First, interior and last columns are passed separately, with currentIndex
                    // set before each call. Example: columns 2..6 give 2, then 3..5, then 6. A
                    // single column makes only the first call.
                    sheet.columnRanges.applyCopier(currentIndex, currentIndex,
                            this);
                    if (spanCount > 2) {
                        sheet.columnRanges.applyCopier(++currentIndex,
                                rangeBounds.getLastCol() - 1, this);
                    }
                    if (spanCount > 1) {
                        currentIndex = rangeBounds.getLastCol();
                        sheet.columnRanges.applyCopier(currentIndex,
                                rangeBounds.getLastCol(), this);
                    }
                }
                if (fullColumns) {
                    // For columns selected from a row below 0 down to the row limit, the copier is
                    // applied to rows 0..firstRow-1 above the selection.
                    if (rangeBounds.getFirstRow() > 0 && rangeBounds.getLastRow() ==
                            1073741823) {
                        rowBased = false;
                        startIndex = 0;
                        currentIndex = rangeBounds.getFirstCol() + 1;
                        sheet.rowRanges.applyCopierRange(startIndex,
                                rangeBounds.getFirstRow() - 1, this);
                    } else {
                        if (!fullRows) {
                            // Partial row selection: the row formats in that span are first
                            // combined with every column range.
                            mergeRanges(rangeBounds.getFirstRow(),
                                    rangeBounds.getLastRow(), sheet.rowRanges,
                                    sheet.columnRanges, false);
                        }
                        rowBased = false;
                        startIndex = rangeBounds.getFirstRow();
                        currentIndex = rangeBounds.getFirstCol() + 1;
                        int lastRow = rangeBounds.getLastRow();
                        //find the last row range with a non-default format
                        if (fullRows) {
                            // For a full selection, lastRow moves to the end of the last range
                            // whose format is not the book default. It becomes -1
                            // when there is none, which skips the row calls below.
                            IndexRange range = sheet.rowRanges.getHead();
                            lastRow = -1;
                            while (range != null) {
                                if (range.getFormat() != book.getDefaultFormatIndex()) {
                                    lastRow = range.getEnd();
                                }
                                range = range.getNext();
                            }
                        }
                        // Same first, interior and last split as for columns, with startIndex
                        // tracking the row.
                        if (lastRow >= startIndex) {
                            int spanCount = lastRow - startIndex + 1;
                            sheet.rowRanges.applyCopier(startIndex, startIndex,
                                    this);
                            if (spanCount > 2) {
                                sheet.rowRanges.applyCopier(++startIndex,
                                        lastRow - 1, this);
                            }
                            if (spanCount > 1) {
                                startIndex = lastRow;
                                sheet.rowRanges.applyCopier(lastRow, lastRow,
                                        this);
                            }
                        }
                    }
                }

				// inProgress is true only while cells are visited. The finally block clears it
				// again if a cell update throws.
				inProgress = true;
				boolean changed = false;
				boolean isRecalc = book.isRecalcEnabled();
				// rowBased ends false whenever a range pass ran above, and the cells are then
				// walked by column.
				if (rowBased) {
					RowCellIterator iterator = new RowCellIterator(sheet,
							rangeBounds);
					if (iterator.start()) {
						Cell cell;
						do {
							startIndex = iterator.row;
							currentIndex = iterator.column;
							currentRow = cell = iterator.cell;
							boolean recalc = false;
							CellFormat format = cell.format;
							CellFormat newFormat = cloneCell(format);
							cell.setFormat(newFormat);
							//determine if layout was changed, which is
							//enough to force a recalculation change
							if (format.layout != newFormat.layout) {
								changed = true;
								// A formula refresh is only needed when recalculation is enabled
								// and the layout object itself was replaced.
								recalc = isRecalc && cell.hasFormulaRecalc();
							}
							// Only non-editable cells are dropped or have their layout refreshed.
							// Editable cells keep the new format as is.
							if (!cell.isEditable()) {
								//drop empty cells left with the default format
								if (cell.isEmpty() &&
										cell.format == book.getDefaultFormatIndex()) {
									// Setting anyRemoved makes the rows refresh once, after the
									// walk.
									iterator.rows.clearFrom(currentIndex);
									anyRemoved = true;
								} else if (recalc) {
									newFormat.layout.update(book.getSharedContext(),
											cell);
								}
							}
						} while (iterator.advance());
					}
				} else {
					ColumnCellIterator iterator = new ColumnCellIterator(sheet,
							rangeBounds);
					if (iterator.start()) {
						Cell cell;
						do {
							startIndex = iterator.row;
							currentIndex = iterator.column;
							currentRow = cell = iterator.cell;
							boolean recalc = false;
							CellFormat format = cell.format;
							// Same per-cell steps as the row walk above; keep both loops in step.
							CellFormat newFormat = cloneCell(format);
							cell.setFormat(newFormat);
							//determine if layout was changed, which is
							//enough to force a recalculation change
							if (format.layout != newFormat.layout) {
								changed = true;
								recalc = isRecalc && cell.hasFormulaRecalc();
							}
							if (!cell.isEditable()) {
								//drop empty cells left with the default format
								if (cell.isEmpty() &&
										cell.format == book.getDefaultFormatIndex()) {
									iterator.rows.clearFrom(currentIndex);
									anyRemoved = true;
								} else if (recalc) {
									newFormat.layout.update(book.getSharedContext(),
											cell);
								}
							}
						} while (iterator.advance());
					}
				}
				// One change notification for the whole walk, sent only if some layout was
				// replaced.
				if (changed) {
					book.notifyChanged();
				}
				inProgress = false;
				if (anyRemoved) {
					sheet.refreshRows(rangeBounds.getFirstRow(),
							rangeBounds.getLastRow());
				}
			}
			done = true;
        } finally {
            // Runs on success and on failure. It resets inProgress and sends either the error
            // report or the range notification, never both.
            inProgress = false;
            if (!done) { // ended by an exception
                book.endBatch();
            }
            if (results != null) {
                book.reportError(144);
            } else {
                sheet.notifyRange(rangeBounds.getFirstRow(),
                        rangeBounds.getLastRow(),
                        2080,
                        3, false, isRars2);
            }
        }
        return results == null ? null : results[0];
    }

    /**
     * Creates a clone of the original CellFormat with the changes of this
     * copier applied, and registers it in the book.
     *
     * @param original the original format that would be transformed.
     * @return the cloned format.
     */
    CellFormat cloneCell(CellFormat original) {
        // Inverted copiers hand out the template itself. An original with a mapped new index
        // reuses that format unless needsCopy forces a fresh clone. Otherwise a clone is changed,
        // registered, and its index is stored on the original.
        CellFormat format;
        if (inverted) {
            format = template;
        } else if (original.hasLegacyIndex() && !needsCopy) {
            format = book.getFormatAt(original.getLegacyNewIndex());
        } else {
            format = (CellFormat) original.clone(book.getCopyContext());
            applyValue(format);
			format = book.registerFormat(format);
            // Recording the new index lets later cells with the same original reuse this result
            // through the branch above.
            original.setLegacyNewIndex(book.formatCache.register(format));
        }
        return format;
    }

    /**
     * Clones the original format, merges in the template flags or applies
     * the template, and registers the result in the book.
     */
    CellFormat cloneAndStore(CellFormat original) {
        CellFormat format = (CellFormat) original.clone(book.getCopyContext());
		if (inverted) {
            // Inverted copiers only OR in the template's flag groups; flags that are already set
            // are never cleared.
            format.fontFlags |= template.fontFlags;
            format.fillFlags |= template.fillFlags;
            format.borderFlags |= template.borderFlags;
            format.numberFlags |= template.numberFlags;
            format.protectionFlags |= template.protectionFlags;
            format.alignFlags |= template.alignFlags;
		} else {
			applyFormat(format);
		}
		return book.registerFormat(format);
	}

	/**
	 * Combines each range of rowInfo inside startRow..lastRow with every range of columnInfo. The
	 * combined format is written back where applying the copier changes it. With columns true the
	 * roles swap: the span is columns and the other list holds rows.
	 */
	void mergeRanges(int startRow, int lastRow, IndexRangeList rowInfo,
			IndexRangeList columnInfo, boolean columns) {
		CellRange3 tempRange = new CellRange3();
		//extract each reference range and combine it with every range of the other list
		for (int index1 = startRow; index1 <= lastRow;) {
			// getRange must return the range containing index1. Its end is clamped to lastRow so
			// any tail outside the span is skipped.
			IndexRange verticalRange = rowInfo.getRange(index1);
			int lastIndex = Math.min(lastRow, verticalRange.getEnd());
			CellFormat leftFormat = verticalRange.getFormat();
			// Cloned once per outer range and reused for every inner range.
			CellFormat clonedLeft = cloneCell(leftFormat);
			for (IndexRange column = columnInfo.getHead(); column != null;
			column = column.nextRange) {
				CellFormat rightFormat = column.getFormat();
				CellFormat format;
				CellFormat cloned;
				if (columns) { //vertical
					format = cloneCell(sheet.combineFormat(rightFormat,
							leftFormat));
					cloned = sheet.combineFormat(rightFormat, clonedLeft);
				} else { //horizontal lead
					format = cloneCell(sheet.combineFormat(leftFormat,
							rightFormat));
					cloned = sheet.combineFormat(clonedLeft, rightFormat);
				}
				//only write the area where the combined formats differ
				if (format != cloned) {
					if (columns) {
						// Bounds are swapped for the column case, so the rows come from the inner
						// range.
						tempRange.setBounds(column.getStart(), index1,
								column.getEnd(), lastIndex);
					} else {
						tempRange.setBounds(index1, column.getStart(),
								lastIndex, column.getEnd());
					}
					format.setUnusedIndexFlag();
					sheet.setRangeFormat(tempRange.getFirstRow(),
							tempRange.getFirstCol(), tempRange.getLastRow(),
							tempRange.getLastCol(), format);
				}
			}
			// Continues right after the clamped end.
			index1 = lastIndex + 1;
		}
	}
}
