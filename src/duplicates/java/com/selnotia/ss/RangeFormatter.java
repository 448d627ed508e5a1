/*
 * Restyles the cell formats of a rectangular sheet range through two subclass hooks, writeStyle
 * and mergeStyle. applyFormat drives the work. It either resolves the single buffered format, or
 * it walks the columns, rows and cells of the range and replaces each format with the result of
 * resolveFormat. resolveFormat clones a format, lets writeStyle change the clone, adds it to the
 * workbook and records the result's index on the source format, so later calls can reuse it.
 * mergeRange writes explicit formats at row/column intersections where combining and resolving in
 * either order give different objects. The fields startRow, currentRow, currentRecord and writing
 * expose the current position and phase during a pass. sheetData and workbook must be set by the
 * public constructor or by initRange before applyFormat runs.
 */
package com.selnotia.ss;

/**
 * Applies cell styles to a Sheet range.
 */
public abstract class RangeFormatter {

	/**
	 * Book of sheetData; it supplies the formats, the font cache and the newIndexMap that
	 * resolveFormat uses.
	 */
	public ViewList workbook;

	/**
	 * When true, resolveFormat skips the index a source format recorded on an earlier call and
	 * clones the format again.
	 */
	public boolean keepOriginal;

	/**
	 * Copied into keepOrder by applyFormat. It only decides the scan when the range covers neither
	 * full rows nor full columns: true picks RowScanner, false picks ColumnScanner.
	 */
	public boolean ascending;

	Sheet2 sheetData;

	/**
	 * When true, resolveFormat returns template for every input, and copyFormat ORs only
	 * template's changed flags into its copy.
	 */
	boolean useTemplate;
	/**
	 * True only while applyFormat walks cells; the finally block clears it even when the walk
	 * throws.
	 */
	boolean writing;

	CellFormat template;

	CellPos rangeBox;

	/**
	 * During the cell scans startRow holds scanner.row and currentRow holds scanner.col. The
	 * column and row passes set them before each apply call.
	 */
	int startRow;
	int currentRow;
	
    /**
     * Record of the cell under the scan; it is reset to null at the start of each applyFormat.
     */
    FormatRange currentRecord;

	/**
	 * When not null, applyFormat only resolves slot 0 and returns it, with no range walk.
	 */
	CellFormat[] formatBuffer;

	/**
	 * Only rangeBox is created here; sheetData and workbook stay null until initRange sets them.
	 */
	RangeFormatter() {
		rangeBox = new CellPos();
	}

	public RangeFormatter(Sheet2 sheetData, CellPos range) {
		this.rangeBox = new CellPos(range);
		this.sheetData = sheetData;
		this.workbook = sheetData.book;
		this.ascending = true;
	}
	
	/**
	 * Rebinds the range and sheet, then applies at once; updateCache is passed on to the final
	 * refresh.
	 */
	void initRange(Sheet2 sheetData, int rowStart, int colStart, int rowEnd, int colEnd, boolean updateCache) {
		rangeBox.set(rowStart, colStart, rowEnd, colEnd);
		this.sheetData = sheetData;
		this.workbook = sheetData.book;
		this.ascending = true;
		applyFormat(updateCache);
	}

	/**
	 * Stores the combined formats of two lists where they differ from the resolved combination.
	 */
	void mergeRange(int rowStart, int rowEnd, IndexList refList1, IndexList refList2,
			boolean firstFormatWide) {
		// Local CellPos that holds the target rectangle; it shadows the startRow field.
		CellPos startRow = new CellPos();
		int end;
		// Each pass covers one refList1 node, clipped to rowEnd, so formatA is constant over
		// rowIndex..end.
		for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex = end + 1) {
			IndexNode start = refList1.find(rowIndex);
			end = Math.min(rowEnd, start.getEnd());
			CellFormat formatA = start.getFormat();
			CellFormat formatB = resolveFormat(formatA);
			for (IndexNode node = refList2.first(); node != null; node = node.next) {
				CellFormat lastFormat = node.getFormat();
				CellFormat merged;
				CellFormat expected;
				if (firstFormatWide) {
					merged = resolveFormat(sheetData.combine(lastFormat, formatA));
					expected = sheetData.combine(lastFormat, formatB);
				} else {
					merged = resolveFormat(sheetData.combine(formatA, lastFormat));
					expected = sheetData.combine(formatB, lastFormat);
				}
				// Compared by reference. When resolving the combination differs from combining
				// with the resolved format, the intersection gets the merged format written
				// explicitly.
				if (merged != expected) {
					if (firstFormatWide) {
						// With firstFormatWide the walked indices are columns (applyFormat passes
						// columns, then rows), so the node's range supplies the rows.
						startRow.set(node.getStart(), rowIndex, node.getEnd(), end);
					} else {
						startRow.set(rowIndex, node.getStart(), end, node.getEnd());
					}
					merged.setUnusedIndexFlag();
					sheetData.setFormat(startRow.getFirstRow(), startRow.getFirstCol(), startRow.getLastRow(), startRow.getLastCol(), merged);
				}
			}
		}
	}

	/**
	 * Gets a format for writing and assigns it to the range.
	 * 
	 * @param updateCache
	 *            passed on to the sheet refresh at the end.
	 * @return the resolved buffered format, or null when no buffer is set
	 */
	protected CellFormat applyFormat(boolean updateCache) {
		// Stays false if anything below throws, so the finally block knows to cancel the cache.
		boolean succeeded = false;
		try {
			currentRecord = null;
			// resolveFormat records each result through newIndexMap; it is reset before any format
			// is resolved.
			workbook.newIndexMap.reset();
			if (formatBuffer != null) {
				formatBuffer[0] = resolveFormat(formatBuffer[0]);
			} else {
				boolean keepOrder = this.ascending;
				boolean removeFormats = false;

				boolean fullRow = rangeBox.isFullRows();
				boolean fullCol = rangeBox.isFullColumns();

				// Whole sheet in a single-sheet book: every workbook format from index 21 up to
				// getFormatCount() is restyled in place, not cloned.
				if (fullCol && fullRow && workbook.getCount() == 1) {
					currentRow = 1;
					startRow = 1;
					for (int col = 21; col < workbook.getFormatCount(); col++) {
						CellFormat format = workbook.getFormat(col);
						writeStyle(format);
					}
				}

				// assign to columns
				if ( fullCol
						|| fullRow
						&& rangeBox.getLastRow() == 1073741823) {
					// Entered on fullCol, or on fullRow with lastRow 1073741823, because && binds
					// tighter than ||. Intersections are merged only when the range is not also
					// full rows.
					if (fullRow == false)
						mergeRange(rangeBox.getFirstCol(), rangeBox.getLastCol(), sheetData.columns,
								sheetData.rows, true);
					keepOrder = false;
					startRow = rangeBox.getFirstRow() + 1;
					currentRow = rangeBox.getFirstCol();
					int colSpan = rangeBox.getColCount();
					// The first, interior and last columns get separate apply calls. Columns 3..7
					// give apply(3,3), apply(4,6), apply(7,7); two columns give apply(3,3),
					// apply(4,4); one column gives only apply(3,3).
					sheetData.columns.apply(currentRow, currentRow,
							this);
					if (colSpan > 2)
						sheetData.columns.apply(++currentRow, rangeBox.getLastCol() - 1,
								this);
					if (colSpan > 1) {
						currentRow = rangeBox.getLastCol();
						sheetData.columns.apply(currentRow, rangeBox.getLastCol(),
								this);
					}
				}

				// assign to rows
				if (fullRow) {
					// When the range runs from firstRow down to row 1073741823, only rows
					// 0..firstRow-1 are filled.
					if (rangeBox.getFirstRow() > 0
							&& rangeBox.getLastRow() == 1073741823) {
						keepOrder = false;
						startRow = 0;
						currentRow = rangeBox.getFirstCol() + 1;
						sheetData.rows.fill(startRow, rangeBox.getFirstRow() - 1, this);
					} else {
						if (fullCol == false)
							mergeRange(rangeBox.getFirstRow(), rangeBox.getLastRow(),
									sheetData.rows, sheetData.columns, false);

						keepOrder = false;
						startRow = rangeBox.getFirstRow();
						currentRow = rangeBox.getFirstCol() + 1;

						int rowEnd = rangeBox.getLastRow();
						// With full columns as well, rowEnd is pulled back past trailing nodes
						// whose format is blank. If no node remains it becomes -1 and no row is
						// applied.
						if (fullCol) {
                            // skip trailing rows that only carry the blank format
                            IndexNode definedName = sheetData.getRowInfo(rowEnd);
                            while (definedName != null && definedName.getFormat() == workbook.getBlankFormat()) definedName = definedName.previous();
                            rowEnd = definedName != null ? definedName.getEnd() : -1;
						}
						if (rowEnd >= startRow) {
							// Same split as for columns: rows 2..5 give apply(2,2), apply(3,4),
							// apply(5,5).
							int rowSpan = rowEnd - startRow + 1;
							sheetData.rows.apply(startRow, startRow, this);
							if (rowSpan > 2) {
								startRow++;
								sheetData.rows.apply(startRow, rowEnd - 1, this);
							}
							if (rowSpan > 1) {
								startRow = rowEnd;
								sheetData.rows.apply(startRow, startRow, this);
							}
						}
					}
				}

				writing = true;
				boolean changed = false;
				boolean flushCache = workbook.hasFontCache();
				// keepOrder is still ascending only if neither full-row nor full-column branch
				// ran, since both set it false.
				if (keepOrder) {
					RowScanner scanner = new RowScanner(sheetData, rangeBox);
					if (scanner.first()) {
						do {
							// Position and record are set before resolveFormat, so they are
							// current while writeStyle runs.
							startRow = scanner.row;
							currentRow = scanner.col;
							currentRecord = scanner.range;
							CellFormat currentFormat = scanner.range.format;
							CellFormat modifiedFormat = resolveFormat(currentFormat);
							scanner.range.setFormat(modifiedFormat);
							boolean fontChanged = false;
							// A changed font ref marks the book for fontsChanged. Only cells with
							// content are re-registered in the font cache, and only when the book
							// has one.
							if (currentFormat.fontRef != modifiedFormat.fontRef) {
								changed = true;

								fontChanged = flushCache
										&& scanner.range.hasContent();
							}
							// Unfixed cells that end up empty with the blank format are cleared;
							// removeFormats triggers removeEmptyRows afterwards.
							if (scanner.range.isFixed() == false) {
								if (scanner.range.isEmpty()
                                        && scanner.range.format == workbook.getBlankFormat()) {
									scanner.line.clear(currentRow);
									removeFormats = true;
								} else if (fontChanged) {
									modifiedFormat.fontRef.register(workbook.getFontCache(), scanner.range);
								}
							}
						} while (scanner.next());
					}
				} else {
					// Same per-cell steps as the row-order loop above, in ColumnScanner's order.
					ColumnScanner scanner = new ColumnScanner(sheetData, rangeBox);
					if (scanner.first()) {
						do {
							startRow = scanner.row;
							currentRow = scanner.col;
							currentRecord = scanner.range;
							CellFormat currentFormat = scanner.range.format;
							CellFormat modifiedFormat = resolveFormat(currentFormat);
							scanner.range.setFormat(modifiedFormat);
							boolean fontChanged = false;
							if (currentFormat.fontRef != modifiedFormat.fontRef) {
								changed = true;
								fontChanged = flushCache 
										&& scanner.range.hasContent();
							}
							if (scanner.range.isFixed() == false) {
								if (scanner.range.isEmpty()
										&& scanner.range.format == workbook.getBlankFormat()) {
									scanner.line.clear(currentRow);
									removeFormats = true;
								} else if (fontChanged) {
									modifiedFormat.fontRef.register(workbook.getFontCache(), scanner.range);
								}
							}
						} while (scanner.next());
					}
				}
				// Called once after the scan, however many cells changed font.
				if (changed)
					workbook.fontsChanged();
				writing = false;

				// clean up null record
				if (removeFormats)
					sheetData.removeEmptyRows(rangeBox.getFirstRow(), rangeBox.getLastRow());
			}
			succeeded = true;
		} finally {
			// This block also runs after a failure, so writing is reset and the invalidate or
			// refresh below still happens.
			writing = false;
			if (!succeeded) {
				// cancel the cache on failure
				workbook.cancelCache();
			}
			// The buffered path invalidates the workbook; the range path refreshes the range's
			// rows.
			if (formatBuffer != null) {
				workbook.invalidate(144);
			} else {
				sheetData.refresh(rangeBox.getFirstRow(), rangeBox.getLastRow(), 2080, 3, false, updateCache);
			}
		}

		// Null for the range path; the buffered path returns the resolved slot 0.
		return formatBuffer == null ? null : formatBuffer[0];
	}

	CellFormat resolveFormat(CellFormat format) {
		// The template path ignores the input and never records an index on it.
		if (useTemplate) return this.template;
		
		// Reuses the format recorded for this source earlier, so each source is cloned once unless
		// keepOriginal is set.
		if (format.hasLegacyNewIndex()
				&& keepOriginal == false) {
			return workbook.getFormat(format.getLegacyNewIndex());
		}

		CellFormat result = (CellFormat) format.clone(workbook.getCopyInfo());
		writeStyle(result);

		result = workbook.addFormat(result);
		// Stores the result's newIndexMap position on the source so the branch above finds it next
		// time.
		format.setLegacyNewIndex(workbook.newIndexMap.indexOf(result));
		return result;
	}

	CellFormat copyFormat(CellFormat format) {
		CellFormat result = (CellFormat) format.clone(workbook.getCopyInfo());
		if (useTemplate) {
			// Only the changed flags are taken from template, not its values.
			result.alignmentChanged |= this.template.alignmentChanged;
			result.protectionChanged |= this.template.protectionChanged;

			result.numberFormatChanged |= this.template.numberFormatChanged;
			result.fontChanged |= this.template.fontChanged;

			result.borderChanged |= this.template.borderChanged;
			result.patternChanged |= this.template.patternChanged;
		} else {
			mergeStyle(result);
		}

		// The copy is added through the workbook like resolveFormat's result.
		return workbook.addFormat(result);
	}

	/**
	 * Applies new style to a cell format.
	 * 
	 * @param format
	 */
	public abstract void writeStyle(CellFormat format);

	/**
	 * Merges style to a cell format.
	 * 
	 * @param format
	 */
	public abstract void mergeStyle(CellFormat format);

}
