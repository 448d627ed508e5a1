package com.selnotia.ss.filter;

import com.selnotia.Sheet;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.RangeRef;
import com.selnotia.util.CellFormat;
import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Copies cells into a target block whose header column holds text labels; each label is looked up
 * in the source range's header and the matching source rows are pasted next to it.
 */
public class RangeCopier implements Operation {
	// reusable temporarys
	private final CellRange2 sourceRange;
	private final CellRange2 targetRange;

	private RangeRef valuesRef;
	private RangeRef rangeRef;
	private RangeRef sourceRef;
	private OperationContext context;
	private OperationOptions options = new OperationOptions();

	// depiction of source set
	private String formula = null;
	private String name = null;
	private String text = null;

	// metrics/selection here for local availability
	private int[] colIndexes;
	private int colCount;
	private int[] colSpans;

	private int rowIndex;
	private int offset;

	// depiction of value content
	private CellFormat[] items = null;
	private int position;

	// options
	private boolean insertMode;
	private boolean dirty;

	public RangeCopier () {
		rangeRef = new RangeRef();
		valuesRef = new RangeRef();
		sourceRef = new RangeRef();
		sourceRange = new CellRange2();
		targetRange = new CellRange2();
		insertMode = false;
		dirty = false;
	}

	/**
	 * Passes only when both sheets are set and share the same non-null engine context; otherwise
	 * an InvalidArgument XlsException. Clears the dirty flag first.
	 */
	protected void checkSameBook (OperationOptions op) throws XlsException {
		dirty = false;

		RangeRef valuesRef = op.getValuesRef();
		RangeRef rangeRef = op.getRangeRef();

		// check that book/app are the same...
		EngineContext src = (valuesRef.sheet == null) ? null : valuesRef.sheet.workbook.getEngine();

		if ((valuesRef.sheet != null) && (rangeRef.sheet != null) && (src != null) && (src == rangeRef.sheet.workbook.getEngine()))
			return;

		throw new XlsException("InvalidArgument");
	}

	public void execute (OperationOptions op) throws XlsException {
		checkSameBook(op);

		// the position is kept across the execution
		int iCurrPos = position;
		getContext().execute(this, op);
		position = iCurrPos;
	}

	public int getPosition () {
		return position;
	}

	public void setPosition (int p) {
		position = p;
	}

	public int getItemCount () {
		if (items == null)
			return 0;
		return items.length;
	}

	public CellFormat getItem (int p) {
		return items[p];
	}

	public CellFormat[] getItems () {
		return items;
	}

	public void setItems (CellFormat[] items) {
		this.items = items;
	}

	protected final RangeRef getRangeRef () {
		return rangeRef;
	}

	protected final RangeRef getValuesRef () {
		return valuesRef;
	}

	protected final int getRowIndex () {
		return rowIndex;
	}

	protected final int setRowIndex (int index) {
		rowIndex = index;
		return rowIndex;
	}

	protected final void setName (String name) {
		this.name = name;
	}

	protected final void setFormula (String f) {
		formula = f;
	}

	protected OperationOptions getOptions () {
		return options;
	}

	public OperationOptions configure (boolean mode, boolean dimension) {
		options.init(this, rangeRef, valuesRef, sourceRef, mode, dimension);
		return options;
	}

	public OperationOptions configureRange (CellValue value, CellValue which, int axis, boolean want) {
		options.initCriteria(this, rangeRef, value, which, axis, want);
		return options;
	}

	/**
	 * Taken from the engine of rangeRef's book on first use and cached, so rangeRef.sheet must be
	 * set by then.
	 */
	public OperationContext getContext () {
		if (context == null) {
			context = rangeRef.sheet.workbook.calcEngine().getOperationContext();
		}
		return context;
	}

	protected void setOffset (int offset) {
		this.offset = offset;
	}

	protected void setDirty (boolean dirty) {
		this.dirty = dirty;
	}

	public void setRange (Sheet sheet, String formula) throws XlsException {

		SheetImpl impl = (SheetImpl)sheet;
		parseRange(impl, formula, sheet.getBook().getEngine().configFor(0x20000000));
	}

	/**
	 * A null or empty formula leaves no range (sheet null, formula "") and returns without error.
	 * rangeRef is replaced by a new object rather than updated, so references obtained earlier
	 * keep the old one.
	 */
	private void parseRange (SheetImpl sheet, String formula, FormatOptions flags) throws XlsException {
		rangeRef.sheet = null;
		this.formula = "";
		if ((formula == null) || (formula.length() == 0))
			return;

		rangeRef = resolveRange(sheet, formula, flags);

		if (rangeRef.getAreaCount() != 1)
			throw new XlsException((short)14);

		this.formula = formula;
	}

	/**
	 * Throws code 7 when the expression is not a reference, has no sheet, or points into another
	 * book.
	 */
	RangeRef resolveRange (SheetImpl sheet, String formula, FormatOptions flags) throws XlsException {
		ChartRange rt = sheet.workbook.calcEngine().parseAndEval(formula, sheet, 0, 0, false, flags);
		RangeRef newRange = new RangeRef();
		if (!rt.toRangeRef(newRange) || (newRange.sheet == null) || (newRange.sheet.getBook() != sheet.getBook()))
			throw new XlsException((short)7);

		return newRange;
	}

	/**
	 * The range's row fields hold the column and its col fields the row bounds. Returns the first
	 * row whose text cell compares equal to v, or -1; non-text cells never match.
	 */
	public static int findMatchingRow (TextBuffer v, SheetImpl sr, CellRange ref) {
		int col = ref.getFirstRow();
		int count = ref.getLastCol();
		for (int row = ref.getFirstCol(); row <= count; row++) {
			CellRecord c = sr.getCell(col, row);
			if (c != null && c.isText()) {
				if (v.compareIgnoreCase(sr.workbook.getEngine(), c.value) == 0)
					return row;
			}
		}
		return -1;
	}

	// for each header cell of the target, find the matching header in the source;
	// runs of consecutive matches are combined into spans and copied
	// from the given source rows into the target.

	public void pasteRows (int columnIndex, int[] rows) throws XlsException {
		// review the insertion range
		CellRange sourceRange = rangeRef.getArea(0);
		SheetImpl srcSheet = rangeRef.sheet;
		EngineContext formatSettings = (srcSheet == null) ? null : srcSheet.workbook.getEngine();
		int srcColumnIndex = sourceRange.getFirstRow();
		int srcStartRow = sourceRange.getFirstCol();
		int srcEndRow = sourceRange.getLastCol();

		// get the result range
		CellRange rr = sourceRef.getArea(0);
		SheetImpl targetSheet = sourceRef.sheet;

		if ((srcSheet == null) || (targetSheet == null) || (srcSheet.workbook.getEngine() == null)
			|| (formatSettings != sourceRef.sheet.workbook.getEngine()))
			throw new XlsException("InvalidArgument");

		// Same swap as the source: the row fields give the header column and the last column, the
		// col fields the row bounds.
		int columnCount = rr.getFirstRow();
		int sourceColumnIndex = rr.getLastRow();
		int startRow = rr.getFirstCol();
		int endRow = rr.getLastCol();
		// A whole-row target takes the source's height: source rows 2..9 with the target starting
		// at 5 gives endRow 12.
		if (rr.isWholeRow())
			endRow = startRow + srcEndRow - srcStartRow;
		int height = endRow + 1 - startRow;
		// reconfigure range
		if (sourceColumnIndex == columnCount)
			sourceColumnIndex = 0x3fffffff;

		if (this.insertMode) {
			boolean empty = true;
			int row = startRow;
			while ((empty) && (row <= endRow)) {
				if (targetSheet.getCell(columnCount, row) != null)
					empty = false;
				row++;
			}
			// if the target header is empty, copy the source header into it
			if (empty) {
				this.sourceRange.set(columnCount, startRow, columnCount,
					endRow);
				this.targetRange.set(srcColumnIndex, srcStartRow,
					srcColumnIndex, srcEndRow);
				targetSheet.copyRange(this.sourceRange, srcSheet,
					this.targetRange, null, (short)0, false,
					(short)6, false);
			}
		}

		// clear existing cells
		targetSheet.clear(columnCount + 1, startRow, sourceColumnIndex,
			endRow, false, (short)0, (short)7, false);

		// compose the range of matching rows from the index reference.
		if (height > colCount) {
			colIndexes = new int[height];
			colSpans = new int[height];
			colCount = height;
		}
		int i = startRow;
		int j = 0;
		while (i <= endRow) {
			CellRecord c = targetSheet.getCell(columnCount, i);
			// search for matching row...
			if ((c != null) && (c.isText()))
				colIndexes[j] = findMatchingRow(
					c.value, srcSheet, sourceRange);
			else
				colIndexes[j] = -1;
			i++;
			j++;
		}

		// combine index runs and condense the range into effective rows...
		int indexFront = 0;
		// Run-length pass over the matches. [4,5,6,-1,9,2] becomes spans [3,0,0,0,1,1] with first
		// rows [4,-1,-1,-1,9,2]; a span above zero sits only on the first row of its run.
		for (int row = 0; row < height; row++) {
			// if the last row is different than current row, shift
			if (row == indexFront) {
				if (colIndexes[row] == -1) {
					colSpans[indexFront] = 0;
				} else {
					colSpans[indexFront] = 1;
				}
			} else if ((colIndexes[row] >= 0) && (colIndexes[(row - 1)] >= 0)
				&& (colIndexes[row] == (colIndexes[(row - 1)] + 1))) {
				colSpans[indexFront]++;
				colSpans[row] = 0;
			} else if (colIndexes[row] == -1) {
				indexFront++;
				while (indexFront <= row) {
					colSpans[indexFront] = 0;
					colIndexes[indexFront] = -1;
					indexFront++;
				}
			} else {
				indexFront++;
				while (indexFront < row) {
					colSpans[indexFront] = 0;
					colIndexes[indexFront] = -1;
					indexFront++;
				}
				colSpans[indexFront] = 1;
			}
		}

		// for each target column
		// for each span
		// copy from source range to target range...

		// clamp the target to the end of the result range...
		int targetColumn = columnCount + columnIndex;
		int targetLimit = columnIndex;
		if (targetColumn > sourceColumnIndex) {
			targetLimit -= targetColumn - sourceColumnIndex;
			targetColumn = sourceColumnIndex;
		}

		// transfer segments into target range...
		while (targetLimit-- > 0) {
			int targetRowIndex = endRow;
			int run = height;
			while (run-- > 0) {
				// copy value cells from row
				if (colSpans[run] > 0) {
					// then inject the column range...
					this.sourceRange.set(targetColumn,
						targetRowIndex, targetColumn,
						targetRowIndex
							+ colSpans[run] - 1);
					this.targetRange.set(
						rows[targetLimit],
						colIndexes[run],
						rows[targetLimit],
						colIndexes[run]
							+ colSpans[run] - 1);
					// The first range is the destination on targetSheet and the third the source
					// on srcSheet; the run is the target rows startRow+run onward.
					targetSheet.copyRange(this.sourceRange, srcSheet,
						this.targetRange, null,
						(short)0, false, (short)6,
						false);
				}
				targetRowIndex--;
			}
			targetColumn--;
		}

		if (targetColumn > sourceColumnIndex)
			throw new XlsException("PasteOverflowsSheet");
		offset = columnIndex;
	}
}
