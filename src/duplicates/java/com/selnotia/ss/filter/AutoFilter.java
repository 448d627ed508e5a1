/*
 * Keeps the filter state for one column of a sheet's filtered range: two criteria, a top-N mode,
 * and a sorted list of the column's distinct values that backs the dropdown selection. The list is
 * rebuilt lazily: markDirty and setFilterObject set needsRefresh, and the next getCriteriaCount
 * runs rebuild, which scans the column below the header, sorts the values, collapses equal keys
 * and restores the previous selection. Criteria come from strings (applyCriteria, setTopN) or from
 * a binary record, and writeRecord writes them back in the same layout of two 10-byte operands
 * followed by string literals. A drawing shape anchored at the header cell carries the shared
 * FilterSelection, and a tracked FilterRange follows that cell. Copies are made by newCopy and
 * then filled by copyState.
 */
package com.selnotia.ss.filter;

import com.selnotia.ss.BookCopyInfo;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.DrawingShape;
import com.selnotia.ss.RangeReference;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.ShapeAnchor;
import com.selnotia.ss.SheetImpl;
import com.selnotia.ss.TrackedRange;
import com.selnotia.ss.ValueCodes;
import com.selnotia.ss.WorkbookImpl;
import com.selnotia.util.AbstractMutable;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.FormatSettings;
import com.selnotia.util.FormattedText;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TypedArray;
import com.selnotia.util.ValueComparator;
import com.selnotia.util.ValueList;
import com.selnotia.util.collection.IntList;

public class AutoFilter extends CopyableObject {
	/**
	 * Tracked one-cell range that follows the filter's header cell once setFilterObject anchors it
	 * there.
	 */
	public class FilterRange extends TrackedRange {
		@Override
		public RangeReference resolve (CopyInfo ctx) {
			// Outside a local copy, the filter at the same index in the target book's filter array
			// supplies the range, so filter order must match between source and target.
			if (ctx.isLocal())
				return this;

			// resolve the filter object in the target...
			return ((BookCopyInfo)ctx).getTarget().getAutoFilters().getFilter(sheetContext.indexOf(AutoFilter.this)).filterRange;
		}

		@Override
		protected void onChanged () {
			// After the tracked range reports a change, removeFilterObject no longer detaches it.
			suppressRefresh = true;
		}

		@Override
		public boolean accepts (short rnIndex) {
			// Besides the base rule, an index must have bit 4 set; for example 6 passes and 3 does
			// not.
			return super.accepts(rnIndex) && ((rnIndex & 4) != 0);
		}

		FilterRange (SheetImpl sheet) {
			super(sheet, 0, 0, 0, 0, compareContext, 254);
		}
	}

	/**
	 * Keeps a typed alias of the base array so getFilter needs no cast.
	 */
	public static class FilterArray extends TypedArray {
		private AutoFilter[] filters;

		@Override
		protected void setArray (Object[] items) {
			super.setArray(items);
			// The alias is only refreshed here, so every array replacement must go through
			// setArray to keep both views the same.
			filters = (AutoFilter[])items;
		}

		protected AutoFilter getFilter (int index) {
			return filters[index];
		}

		public FilterArray () {
			super(AutoFilter.class);
		}
	}

	/**
	 * Operator indexes OPERATOR_SYMBOLS (0 means none), type is the record code, value holds the
	 * operand and secondary holds the display text made by build.
	 */
	class FilterCriterion extends AbstractMutable {
		int operator;
		int type;

		public void clear () {
			operator = 0;
			type = 0;
			value.clear();
			secondary.clear();
		}

		public boolean isEmpty () {
			return value.isEmpty();
		}

		public Mutable newInstance (CopyInfo ctx) {
			// Being an inner instance, the new criterion is bound to the copy of the enclosing
			// filter, not to this one.
			return ((AutoFilter)AutoFilter.this.getCopy(ctx)).new FilterCriterion();
		}

		public void copy (Const src, CopyInfo ctx) {
			FilterCriterion src_fc = (FilterCriterion)src;

			operator = src_fc.operator;
			type = src_fc.type;
			value.copyFrom(src_fc.value);
			secondary.copyFrom(src_fc.secondary);
		}

		/**
		 * A blank value picks its type from the operator: 2 gives 12, 5 gives 14, anything else
		 * 10. A non-blank value of kind 1 gives 4, which writeCriterion stores as a double; kinds
		 * 3 and 4 give 8, and any other kind gives 6, the string layout.
		 */
		protected void updateType () {
			if (value.isEmpty()) {
				if (operator == 2)
					type = 12;
				else if (operator == 5)
					type = 14;
				else
					type = 10;
			} else {
				switch (value.getValueKind()) {
				case 1:
					type = 4;
					break;
				case 3:
					type = 8;
					break;
				case 4:
					type = 8;
					break;
				default:
					type = 6;
					break;
				}
			}
		}

		protected void build () {
			TextBuffer buf = new TextBuffer();
			value.format(buf, getFormatSettings());
			// With operator 4 and a value formatted as "5", secondary becomes ">5"; when type or
			// operator is 0, the bare value text is kept.
			if ((type != 0) && (operator != 0))
				buf.insert(OPERATOR_SYMBOLS[operator], 0);

			secondary.setText(buf);
		}

		CellValue value;
		CellValue secondary;

		FilterCriterion () {
			value = new CellValue();
			secondary = new CellValue();
		}
	}

	// operator symbols
	private static final String[] OPERATOR_SYMBOLS = { null, "<", "=",
		"<=", ">", "<>", ">=" };

	// valid operator list
	private static final short[][] OPERATOR_CODES = { { 60, 61 },
		{ 62, 61 }, { 60, 62 }, { 60 }, { 61 }, { 62 } };

	/**
	 * Each entry pairs by position with the code sequence at the same index in OPERATOR_CODES, and
	 * every id is a valid index into OPERATOR_SYMBOLS.
	 */
	private static final short[] OPERATOR_IDS = { 3, 6, 5, 1, 2, 4 };

	// metrics
	private final transient CellRange scanRange = new CellRange();
	final transient CellValue scratchValue = new CellValue();
	final transient FormattedText scratchBuffer = new FormattedText();

	// optimization
	private transient ValueComparator compareContext;
	/**
	 * One run length per value left in criteria after computeGroupSizes has removed the
	 * duplicates.
	 */
	private int[] groupSizes;

	// status
	private boolean refreshing;
	/**
	 * Starts true so that the first getCriteriaCount builds the value list.
	 */
	private boolean needsRefresh = true;
	/**
	 * Set by FilterRange.onChanged and copied along with the rest of the state.
	 */
	private transient boolean suppressRefresh;

	// workspace for ranges
	private final FilterRange filterRange;
	// distinct values found in the filter column
	private final ValueList criteria = new ValueList(CellValue.class);
	// local filter values..
	private final FilterCriterion criterion1 = new FilterCriterion();
	private final FilterCriterion criterion2 = new FilterCriterion();

	/**
	 * True when the last scan found a blank cell in the column.
	 */
	private boolean filtered;
	private boolean showAll;
	/**
	 * Formatted key of the header cell, taken during the last full rebuild.
	 */
	private final TextBuffer lastKey = new TextBuffer();

	private boolean advancedMode;
	private boolean percent;
	private boolean bottomMode;
	private int topCount;
	private boolean visible;

	private final transient FilterContext sheetContext;
	private DrawingShape filterObject;
	private FilterSelection selection = new FilterSelection(null);

	/**
	 * Only the context and a fresh tracked range are built here; everything else is filled in
	 * later by copyState.
	 */
	protected AutoFilter (AutoFilter af, CopyInfo ctx) {
		super(af, ctx);

		sheetContext = (FilterContext)CopyUtil.copyOf((SharedConst)af.sheetContext, ctx);

		filterRange = new FilterRange(getSheet());
	}

	AutoFilter (FilterContext sheetContext) {
		this.sheetContext = sheetContext;

		filterRange = new FilterRange(getSheet());
		// A new filter starts with no criteria and showAll set.
		resetState(true);
	}

	@Override
	protected Mutable newCopy (CopyInfo ctx) {
		return new AutoFilter(this, ctx);
	}

	@Override
	protected void copyState (Const src, CopyInfo ctx) {
		AutoFilter af = (AutoFilter)src;

		// Plain fields are copied first, then the base state, and only after that are the shape
		// and selection taken through CopyUtil.
		suppressRefresh = af.suppressRefresh;
		filterRange.copy(af.filterRange, ctx);
		criteria.copy(af.criteria, ctx);
		criterion1.copy(af.criterion1, ctx);
		criterion2.copy(af.criterion2, ctx);

		filtered = af.filtered;
		showAll = af.showAll;
		lastKey.copyFrom(af.lastKey);

		advancedMode = af.advancedMode;
		percent = af.percent;
		bottomMode = af.bottomMode;
		topCount = af.topCount;
		visible = af.visible;

		// copy the base state, then the shared filter object and selection.

		super.copyState(src, ctx);

		filterObject = (DrawingShape)CopyUtil
			.copyOf((SharedConst)af.filterObject, ctx);
		selection = (FilterSelection)CopyUtil.copyOf((SharedConst)af.selection, ctx);
	}

	/**
	 * Built on first use from the book's format settings and then reused for every sort and
	 * comparison.
	 */
	private final ValueComparator getComparator () {
		// create the comparator lazily
		if (compareContext == null)
			compareContext = new ValueComparator(getFormatSettings());

		return compareContext;
	}

	private final SheetImpl getSheet () {
		return sheetContext.getSheet();
	}

	private final WorkbookImpl getWorkbook () {
		return (WorkbookImpl)getSheet().getBook();
	}

	private FormatSettings getFormatSettings () {
		return getWorkbook().getFormatSettings();
	}

	public int getRowCount () {
		return getSelection().getColumn() - sheetContext.getRange().getFirstCol();
	}

	protected int getCriteriaCount () {
		refresh();
		// The list is refreshed first, and the result is capped, so 1500 distinct values report
		// 1000.
		return criteria.getCount() <= 1000 ? criteria.getCount() : 1000;
	}

	protected void initRange (CellRange range) {
		range.copyFrom(sheetContext.getRange());
		// The context range is adjusted before being narrowed to the selected column, so the scan
		// covers a single column, header row included.
		sheetContext.adjustRange(range);
		// restrict the range to the selected column
		range.setFirstCol(getSelection().getColumn());
		range.setLastCol(getSelection().getColumn());
	}

	private TextBuffer getKey (int row) {
		return toKey(getCriteriaAt(row));
	}

	private TextBuffer toKey (CellValue value) {
		FormattedText buf = new FormattedText();
		if (value != null)
			value.format(buf, getFormatSettings());

		return buf;
	}

	protected CellValue getCriteriaAt (int row) {
		return (CellValue)criteria.get(row);
	}

	public boolean isFiltered () {
		return filtered;
	}

	protected boolean canFilter () {
		return getSheet().isAllowed(4096);
	}

	protected boolean isVisibleFlag () {
		return visible;
	}

	public boolean isAdvanced () {
		return advancedMode;
	}

	protected boolean isPercent () {
		return percent;
	}

	protected boolean isBottomMode () {
		return bottomMode;
	}

	private void refresh () {
		rebuild(true);
	}

	// full rebuild also collects the values of the column...
	private void rebuild (boolean clearValues) {
		// The refreshing flag makes the calls to getCriteriaCount inside this method return at
		// once instead of starting another rebuild.
		if (!needsRefresh || refreshing)
			return;

		FilterSelection sel = getSelection();
		refreshing = true;
		initRange(scanRange);

		// remember the selected value so it can be restored
		int selectedRow = sel.getSelectedIndex();
		CellValue compareValue = null;
		boolean restoreSelection = false;
		// A selection inside the list is remembered by value; one past its end is kept as an
		// offset, so with 5 values index 7 becomes 2.
		if ((selectedRow > -1) && (selectedRow < getCriteriaCount()))
			compareValue = getCriteriaAt(selectedRow);
		else if (selectedRow >= getCriteriaCount())
			selectedRow -= getCriteriaCount();
		// clear flags
		criteria.clear();
		setFiltered(false);

		if (clearValues) {
			criteria.setSorted(false);
			// For scan rows 5 to 9 this is 4, and the loop below then reads rows 6 to 9.
			int rowsExpected = scanRange.getRowCount() - 1;
			// key of the header cell
			lastKey.assign(toKey(getSheet().getCell(scanRange.getFirstRow(),
				sel.getColumn())));

			RowIterator ir = sheetContext.getRowIterator(getRowCount());
			// When the iterator covers every row, the rows below the header are read directly;
			// otherwise only the rows it yields are read, and only that path restores the
			// selection.
			if (ir.coversAll()) {
				// take every row below the header
				int c0 = scanRange.getFirstRow();
				int r = sel.getColumn();
				int limit = rowsExpected;
				int i = 1;
				while (i <= limit) {
					CellValue iv = getSheet().getCell(c0 + i, r);
					addCriteria(iv);
					i++;
				}
			} else {
				// reselect the criteria value
				restoreSelection = !(compareValue == null && selectedRow <= -1);
				while (ir.hasNext())
					addCriteria(getSheet().getCell(ir.nextRow(),
						sel.getColumn()));
			}

			criteria.sort(true, false, getComparator());
			// Sorting must come first, because computeGroupSizes only merges neighbouring entries.
			groupSizes = computeGroupSizes();

			// restore the previous selection
			if (restoreSelection)
				selectRow(selectedRow, compareValue, toKey(compareValue));
		}
		// done with rebuild...
		needsRefresh = false;
		refreshing = false;
	}

	// fill out criteria model for the refresh functions
	private void addCriteria (CellValue compareValue) {
		// blank entries are not listed, they only mark the column

		if ((compareValue == null)
			|| (compareValue.isEmpty())
			|| ((compareValue.type == 2) && ((compareValue.text == null) || (compareValue.text
				.length() == 0)))) {
			// Blank cells, including text cells with null or empty text, are not listed; they only
			// set filtered.
			setFiltered(true);
		} else
			criteria.add(compareValue);
	}

	private void selectRow (int selectedRow, CellValue compareValue, TextBuffer matchName) {
		// an index after the value list is kept as it is
		if ((selectedRow > -1) && (compareValue == null))
			getSelection().setSelectedIndex(getCriteriaCount()
				+ selectedRow);
		else {
			// locate the value in the sorted list
			int srcIndex = criteria.search(compareValue);
			int operator = srcIndex;
			// Equal values can format to different keys, so when the found entry's key differs,
			// the search looks first forward and then backward through the entries that compare
			// equal for one whose key matches.
			if (srcIndex >= 0 && matchName.compare(getFormatSettings(), getKey(srcIndex), true) != 0) {
				// the key differs, look for an equal value with the same key
				boolean wantSelect = false;
				operator++;
				ValueComparator cmp = getComparator();

				while ((operator < getCriteriaCount())
					&& (compareValue.compare(getCriteriaAt(operator), cmp) == 0)) {
					if (matchName.compare(getFormatSettings(), getKey(operator), true) == 0) {
						wantSelect = true;
						break;
					}
					operator++;
				}

				if (!wantSelect) {
					operator = srcIndex - 1;
					while ((operator >= 0)
						&& (compareValue.compare(getCriteriaAt(operator), cmp) == 0)) {
						if (matchName.compare(getFormatSettings(), getKey(operator), true) == 0) {
							wantSelect = true;
							break;
						}
						operator--;
					}
				}

				// No entry with a matching key was found, so nothing is selected.
				if (!wantSelect)
					operator = -1;
			}

			getSelection().setSelectedIndex(operator);
		}
	}

	protected int getFilterRow () {
		return filterRange.getRow();
	}

	protected DrawingShape getFilterObject () {
		return filterObject;
	}

	protected DrawingShape.ShapeData getFilterData () {
		return (DrawingShape.ShapeData)filterObject.getData();
	}

	protected FilterSelection getSelection () {
		return selection;
	}

	protected FilterCriterion getCriterion1 () {
		return criterion1;
	}

	protected FilterCriterion getCriterion2 () {
		return criterion2;
	}

	private void applyCriteria (int operand1, int operand2, String value2, String value1, boolean visible) {

		// An empty string gives a blank operand, operator 2 always keeps the text, and other
		// operators try to parse it first and keep it as text when parsing fails.
		criterion1.operator = operand1;
		// set criteria from the string inputs
		if ((value2 == null) || (value2.length() == 0))
			criterion1.value.setBlank();
		else if (operand1 == 2)
			criterion1.value.setString(value2);
		else if (!criterion1.value.parse(getFormatSettings(), value2, null))
			// fallthrough to text...
			criterion1.value.setString(value2);

		criterion1.updateType();
		criterion2.operator = operand2;
		if ((value1 == null) || (value1.length() == 0))
			criterion2.value.setBlank();
		else if (operand2 == 2)
			criterion2.value.setString(value1);
		else if (!criterion2.value.parse(getFormatSettings(), value1, null))
			// fallthrough to text...
			criterion2.value.setString(value1);

		criterion2.updateType();

		// then compose the string values...
		criterion1.build();
		criterion2.build();

		// update the visibility
		this.visible = visible;

		// Setting plain criteria leaves top-N mode and drops showAll, so the filter reads as
		// active.
		advancedMode = false;

		// nuke the showall clause
		showAll = false;
	}

	private void resetState (boolean showAll) {
		advancedMode = false;
		percent = true;
		bottomMode = false;
		topCount = 10;
		visible = false;
		this.showAll = showAll;

		criterion1.clear();
		criterion2.clear();
	}

	protected void markDirty () {
		needsRefresh = true;
	}

	protected void readRecord (RecordReader rn) throws Exception {
		// The flags word comes before the two 10-byte operands, and any string literals follow
		// after them.
		short flags = rn.readShort();
		int stringIndex2 = readCriterion(rn, criterion1);
		int stringIndex1 = readCriterion(rn, criterion2);

		// extract string literals...
		if (stringIndex2 > 0)
			criterion1.value.setText(new TextBuffer(rn.getString(stringIndex2)));
		if (stringIndex1 > 0)
			criterion2.value.setText(new TextBuffer(rn.getString(stringIndex1)));

		criterion1.build();
		criterion2.build();

		advancedMode = ((flags & 0x10) != 0);
		if (advancedMode) {
			percent = ((flags & 0x20) != 0);
			bottomMode = ((flags & 0x40) != 0);
			// Bits 7 to 15 hold the count, so flags 0x530 give (0x500 >> 7) = 10.
			topCount = ((flags & 0xFF80) >> 7);
		}
		visible = ((flags & 1) == 0);
	}

	/**
	 * Each operand is a type byte, an operator byte and 8 payload bytes. Every case below uses
	 * exactly 8 bytes, for example a double, or a 4-byte RK value followed by 4 skipped bytes.
	 */
	private int readCriterion (RecordReader rn, FilterCriterion value) throws Exception {
		int stringIndex = 0;
		value.type = rn.readByte();
		value.operator = rn.readByte();
		switch (value.type) {
		case 0:
		case 10:
		case 12:
		case 14:
			rn.skip(8);
			break;
		case 2:
			// An RK operand is stored as type 4, so it is written back later as a double.
			value.value.setNumber(rn.readRk());
			rn.skip(4);
			value.type = 4;
			break;
		case 4:
			value.value.setNumber(rn.readDouble());
			break;
		case 6:
			rn.skip(4);
			// A nonzero index here makes readRecord take the literal from the reader's strings.
			stringIndex = rn.readByte();
			rn.skip(3);
			break;
		case 8:
			// A first byte of 0 marks a boolean, where 1 means true; any other value marks an
			// error, whose code comes from the next byte.
			if (rn.readByte() == 0)
				value.value.setBoolean(rn.readByte() == 1);
			else
				value.value.setError(rn.readByte());
			rn.skip(6);
			break;
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
		case 11:
		case 13:
		default:
			break;
		}
		return stringIndex;
	}

	private void setFiltered (boolean filtered) {
		this.filtered = filtered;
	}

	protected void setFilterObject (DrawingShape fo) {
		filterObject = fo;
		// lock in selection
		getSelection().setFilter(this);
		// The selection is bound to this filter before its showAll is read.
		showAll = getSelection().isShowAll();

		ShapeAnchor anchor = (ShapeAnchor)filterObject.getAnchor();
		scanRange.set(anchor.getFirstRow(), anchor.getFirstCol(), anchor.getFirstRow(),
			anchor.getFirstCol());
		// The tracked range is reduced to the shape's top-left cell.
		filterRange.setRange(scanRange);
		filterRange.attach(getSheet(), false);

		// The value list is rebuilt on the next read, because the anchor cell may now differ.
		markDirty();
	}

	protected void createFilterObject (int c, int r) {
		// The anchor spans one cell and has a fixed size; the shape is internal and of kind 2, and
		// it shares this filter's selection.
		ShapeAnchor range = new ShapeAnchor();
		range.setFirstRow(c);
		range.setFirstCol(r);
		range.setLastRow(c + 1);
		range.setLastCol(r + 1);
		range.fixedSize = true;
		DrawingShape fo = new DrawingShape(getSheet(), range);
		fo.setInternal(true);
		DrawingShape.ShapeData fd = (DrawingShape.ShapeData)fo.getData();
		fd.setKind(2);
		fd.setSelection(selection);

		fd.setEnabled(true);
		selection.setShapeData(fd);

		getSheet().getShapes().add(fo);
		fo.state.setChanged(true);
		setFilterObject(fo);
	}

	protected void removeFilterObject (boolean changed) throws SheetException {
		if (filterObject != null) {
			// Calling this again does nothing, because the reference is cleared here.
			getSheet().getShapes().remove(filterObject);
			filterObject = null;
			// cleanup filter
			if (!suppressRefresh)
				filterRange.detach(getSheet(), changed);
		}
	}

	protected void writeRecord (RecordWriter rn, int offset)
			throws Exception {
		// can skip writing the record if no active filter is placed on column...
		if ((criterion1.type == 0) && (criterion2.type == 0))
			return;

		// record header
		rn.beginRecord(0x9E);
		// The column offset goes right after the record header.
		rn.writeShort((short)offset);
		// pack the bit flags into a word...
		int flags = 0;

		// Bit 0 set means hidden, the inverse of visible.
		if (!visible)
			flags |= 1;

		if (advancedMode) {
			flags |= 0x10;

			if (percent)
				flags |= 0x20;

			if (bottomMode)
				flags |= 0x40;

			// The shift is applied before the mask; with advanced and percent set and a count of
			// 10 the word is 0x10 | 0x20 | 0x500 = 0x530. Outside advanced mode only bits 4 and 8
			// are used, one for each operand whose operator is 2.
			flags = (flags | topCount << 7 & 0xFF80);
		} else {
			// non-advanced just uses this flag.
			if (criterion1.type != 0 && criterion1.operator == 2)
				flags |= 4;

			if (criterion2.type != 0 && criterion2.operator == 2)
				flags |= 8;
		}
		rn.writeShort((short)flags);
		// write both operands, then their string literals
		int stringIndex2 = writeCriterion(rn, criterion1);
		int stringIndex1 = writeCriterion(rn, criterion2);
		if (stringIndex2 > 0) {
			rn.prepareText();
			rn.writeText(criterion1.value.text);
			rn.flushText();
		}
		if (stringIndex1 > 0) {
			rn.prepareText();
			rn.writeText(criterion2.value.text);
			rn.flushText();
		}

		rn.endRecord();
	}

	private int writeCriterion (RecordWriter rn, FilterCriterion value) throws Exception {
		// Returns the string index written into the operand, or 0 when no literal follows.
		int stringIndex = 0;
		switch (value.type) {
		case 0:
			rn.writeZeros(10);
			break;
		case 4:
			rn.writeByte((byte)value.type);
			rn.writeByte((byte)value.operator);
			rn.writeDouble(value.value.number);
			break;
		case 10:
		case 12:
		case 14:
			// The blank types fall through into the string layout, with the value blanked.
			value.value.setBlank();
		case 6:
			rn.writeByte((byte)value.type);
			rn.writeByte((byte)value.operator);
			rn.writeZeros(4);
			if (!value.value.isEmpty()) {
				rn.prepareText();
				stringIndex = rn.writeText(value.value.text);
			}
			rn.writeByte((byte)stringIndex);
			rn.writeZeros(3);
			break;
		case 8:
			rn.writeByte((byte)value.type);
			rn.writeByte((byte)value.operator);
			boolean error = value.value.isError();
			// This writes the marker byte for error or boolean, followed by the error code or the
			// boolean code, and then 6 zero bytes pad the payload to 8.
			rn.writeByte((byte)ValueCodes.toCode(error));
			rn.writeByte(error ? (byte)value.value.getErrorCode()
				: (byte)ValueCodes.toCode(value.value.getBoolean()));
			rn.writeZeros(6);
			break;
		case 1:
		case 2:
		case 3:
		case 5:
		case 7:
		case 9:
		case 11:
		case 13:
		default:
			break;
		}
		return stringIndex;
	}

	private int[] computeGroupSizes () {
		// collapse runs of equal keys into a single entry
		// and record the size of each run...
		IntList list = new IntList();
		// Merges runs of equal keys in the sorted list. For keys a, a, b, c, c, c the list becomes
		// a, b, c and the result is 2, 1, 3. A list of one entry or none gives a single size, for
		// example 0 for an empty list.
		list.ensureCapacity(criteria.getCount());

		if (criteria.getCount() > 1) {
			int i = 0;
			while (i < criteria.getCount()) {
				int start = i;
				TextBuffer key = getKey(i);
				while ((++i < criteria.getCount())
					&& (key.compare(getFormatSettings(), getKey(i), true) == 0)) {
				}

				int len = i - start;
				// remove the duplicates of this run
				if (len > 1) {
					// After the duplicates are removed, i is moved back so that it points just
					// past the one entry that remains.
					criteria.removeRange(start + 1, len - 1);
					i -= len - 1;
				}
				list.add(len);
			}

			list.shrink();
		} else
			list.add(criteria.getCount());

		return list.toArray();
	}

	private void validateState () throws SheetException {
	}

	protected int getTopCount () {
		return topCount;
	}

	public boolean isUnfiltered () {
		// Either showAll being set or both criteria having type 0 counts as unfiltered.
		return showAll
			|| ((criterion1.type == 0) && (criterion2.type == 0));
	}

	protected void reset () throws SheetException {
		resetState(true);
		validateState();
	}

	public void setTextCriteria (String value2, String value1) throws SheetException {
		// Both operands use operator 2, the second only when value1 is given, and the filter is
		// marked hidden.
		applyCriteria(2, (value1 != null ? 2 : 0),
			value2, value1, false);
	}

	public void setCriteria (int oper2, int oper1, String value2, String value1, boolean visible)
		throws SheetException {
		applyCriteria(oper2, oper1, value2, value1, visible);
	}

	public void setTopN (String value, boolean percent, boolean bottom, int count) {

		showAll = false;

		// enter into topn mode...
		advancedMode = true;
		// Percent mode uses operator 6 and count mode uses operator 3; the type is set directly
		// rather than through updateType.
		if (percent)
			criterion1.operator = 6;
		else
			criterion1.operator = 3;
		// Text that is not numeric makes Double.parseDouble throw before any of the remaining
		// fields change.
		criterion1.value.setNumber(Double.parseDouble(value));
		criterion1.type = 4;

		this.percent = percent;
		bottomMode = bottom;
		topCount = count;

		criterion1.build();
		criterion2.build();
	}

	private String formatValue (CellValue value) {
		if (value == null || value.isEmpty())
			return null;
		if (value.isText()) {
			TextBuffer buf = new TextBuffer();
			value.format(buf, getFormatSettings());
			return buf.toString();
		} else if (value.isNumber()) {
			double dbl = value.getNumber();
			// A whole number that fits in an int is printed without a fraction, so 3.0 gives "3"
			// and 2.5 gives "2.5"; 1e10 overflows the cast and gives "1.0E10".
			int conv = (int)dbl;
			if (conv == dbl)
				return String.valueOf(conv);
			else
				return String.valueOf(dbl);
		} else if (value.isBoolean()) {
			return String.valueOf(value.getBoolean());
		} else
			return null;
	}

	public String getCriterion1Value () {
		return formatValue(criterion1.value);
	}

	public String getCriterion2Value () {
		return formatValue(criterion2.value);
	}

	public int getOperator1 () {
		return criterion1.operator;
	}

	public int getOperator2 () {
		return criterion2.operator;
	}

	public boolean isVisible () {
		return isVisibleFlag();
	}

	public boolean isPercentMode () {
		return isPercent();
	}

	public boolean isBottom () {
		return isBottomMode();
	}

	public int getTopN () {
		return getTopCount();
	}

	/**
	 * Unlike isUnfiltered, showAll is not taken into account here.
	 */
	public boolean hasNoCriteria () {
		if (criterion1.type == 0 && criterion2.type == 0)
			return true;
		return false;
	}
}
