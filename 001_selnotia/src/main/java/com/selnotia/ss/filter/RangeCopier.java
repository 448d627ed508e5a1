package com.selnotia.ss.filter;

import com.selnotia.Sheet;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.ParsedExpression;
import com.selnotia.ss.RangeException;
import com.selnotia.ss.RangeRef;
import com.selnotia.ss.SheetImpl;
import com.selnotia.util.ArgumentException;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatSettings;
import com.selnotia.util.ParseOptions;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ValueItem;

/**
 * Copies cells into a target block whose header column holds text labels; each label is looked up
 * in the source range's header and the matching source rows are pasted next to it.
 */
public class RangeCopier implements Operation {
	// reusable temporarys
	private final CellRange sourceRange;
	private final CellRange targetRange;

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
	private ValueItem[] items = null;
	private int position;

	// options
	private boolean insertMode;
	private boolean dirty;

	public RangeCopier () {
		rangeRef = new RangeRef();
		valuesRef = new RangeRef();
		sourceRef = new RangeRef();
		sourceRange = new CellRange();
		targetRange = new CellRange();
		insertMode = false;
		dirty = false;
	}

	/**
	 * Passes only when both sheets are set and share the same non-null FormatSettings object;
	 * otherwise an INVALID ArgumentException. Clears the dirty flag first.
	 */
	protected void checkSameBook (OperationOptions op) throws ArgumentException {
		dirty = false;

		RangeRef valuesRef = op.getValuesRef();
		RangeRef rangeRef = op.getRangeRef();

		// check that book/app are the same...
		FormatSettings src = valuesRef.sheet.owner.getFormatSettings();

		if ((valuesRef.sheet != null) && (rangeRef.sheet != null) && (src != null) && (src == rangeRef.sheet.owner.getFormatSettings()))
			return;

		throw new ArgumentException(ArgumentException.INVALID);
	}

	public void execute (OperationOptions op) throws SheetException {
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

	public ValueItem getItem (int p) {
		return items[p];
	}

	public ValueItem[] getItems () {
		return items;
	}

	public void setItems (ValueItem[] items) {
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
			context = rangeRef.sheet.owner.getEngine().getOperationContext();
		}
		return context;
	}

	protected void setOffset (int offset) {
		this.offset = offset;
	}

	protected void setDirty (boolean dirty) {
		this.dirty = dirty;
	}

	public void setRange (Sheet sheet, String formula) throws SheetException {

		SheetImpl impl = (SheetImpl)sheet;
		parseRange(impl, formula, sheet.getBook().getFormatSettings().getParseOptions(0x20000000));
	}

	/**
	 * A null or empty formula leaves no range (sheet null, formula "") and returns without error.
	 * rangeRef is replaced by a new object rather than updated, so references obtained earlier
	 * keep the old one.
	 */
	private void parseRange (SheetImpl sheet, String formula, ParseOptions flags) throws SheetException {
		rangeRef.sheet = null;
		this.formula = "";
		if ((formula == null) || (formula.length() == 0))
			return;

		rangeRef = resolveRange(sheet, formula, flags);

		if (rangeRef.getAreaCount() != 1)
			throw new SheetException((short)14);

		this.formula = formula;
	}

	/**
	 * Throws code 7 when the expression is not a reference, has no sheet, or points into another
	 * book.
	 */
	RangeRef resolveRange (SheetImpl sheet, String formula, ParseOptions flags) throws SheetException {
		ParsedExpression rt = sheet.owner.getEngine().parse(formula, sheet, 0, 0, false, flags);
		RangeRef newRange = new RangeRef();
		if (!rt.toRangeRef(newRange) || (newRange.sheet == null) || (newRange.sheet.getBook() != sheet.getBook()))
			throw new SheetException((short)7);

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
			Cell c = sr.getCell(col, row);
			if (c != null && c.isText()) {
				if (v.compareText(sr.getBook().getFormatSettings(), c.text) == 0)
					return row;
			}
		}
		return -1;
	}

	// for each header cell of the target, find the matching header in the source;
	// runs of consecutive matches are combined into spans and copied
	// from the given source rows into the target.

	public void pasteRows (int columnIndex, int[] rows) throws SheetException {
		// review the insertion range
		CellRange sourceRange = rangeRef.getArea(0);
		SheetImpl srcSheet = rangeRef.sheet;
		FormatSettings formatSettings = srcSheet.getBook().getFormatSettings();
		int srcColumnIndex = sourceRange.getFirstRow();
		int srcStartRow = sourceRange.getFirstCol();
		int srcEndRow = sourceRange.getLastCol();

		// get the result range
		CellRange rr = sourceRef.getArea(0);
		SheetImpl targetSheet = sourceRef.sheet;

		if ((srcSheet == null) || (targetSheet == null) || (srcSheet.getBook().getFormatSettings() == null)
			|| (formatSettings != sourceRef.sheet.owner.getFormatSettings()))
			throw new ArgumentException(ArgumentException.INVALID);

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
			Cell c = targetSheet.getCell(columnCount, i);
			// search for matching row...
			if ((c != null) && (c.isText()))
				colIndexes[j] = findMatchingRow(
					c.text, srcSheet, sourceRange);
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
			} else if ((colIndexes[row] >= 0)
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
			throw new RangeException(RangeException.OUT_OF_RANGE);
		offset = columnIndex;
	}
}
