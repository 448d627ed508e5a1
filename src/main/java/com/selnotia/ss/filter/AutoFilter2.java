/*
 * Keeps the state of one column's auto filter: two conditions, a top-N setting, the drop-down
 * check box placed on the sheet, and a sorted list of the column's non-blank values in which equal
 * values are merged. evaluate rebuilds that list from the sheet while it is dirty, computeGroups
 * records the size of each merged run, and applyTopCount turns a top-N setting into a single
 * threshold condition. readFrom and writeRecord move the conditions and flags to and from a binary
 * record of type 158. applyToSheet and applyFilter pass the column span and conditions to the
 * owning RowGroup, which refreshes the rows and the sheet.
 */
package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.RecordStream;
import com.selnotia.spreadsheet.Selection;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetObject;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.SortedIntList;
import com.selnotia.util.AbstractValue;
import com.selnotia.util.XlsException;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CellValueList;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.MutableArray;

import java.util.List;

public class AutoFilter2 extends ContextBase {

	public class FilterFormat extends SheetObject {
		@Override
		public Selection withBounds(CopyInfo copyInfo) {
			// Returns the filterFormat of the row entry whose index is this filter's position in
			// the owning RowGroup, read from the sheet of the copy target.
			return ((CopyContext) copyInfo).getSheet().getFormatInfo().getRow(AutoFilter2.this.context.indexOfRow(AutoFilter2.this)).filterFormat;
		}

		@Override
		protected void onDetached() {
			// Setting modified here makes detach skip detachSheet, so a format whose onDetached
			// has already run is not detached again.
			AutoFilter2.this.modified = true;
		}

		@Override
		public boolean setStyle(short flagMask) {
			// Succeeds only when the base call succeeds and bit 4 of the mask is set; for example
			// mask 6 can pass, but mask 3 never does.
			return super.setStyle(flagMask) && (flagMask & 4) != 0;
		}

		FilterFormat(SheetImpl sheet) {
			// Starts with zero bounds; attach later assigns the one-cell anchor span.
			super(sheet, 0, 0, 0, 0, Selection.FILTER_KIND, 254);
		}
	}

	public static class AutoFilterArray extends MutableArray {
		private AutoFilter2[] filters;

		@Override
		protected void setArray(Object[] os) {
			super.setArray(os);
			// setArray keeps a typed view of the backing array so that getFilterAt needs no cast;
			// the constructor passes AutoFilter2.class as the element type.
			filters = (AutoFilter2[]) os;
		}

		protected AutoFilter2 getFilterAt(int index) {
			return filters[index];
		}

		public AutoFilterArray() {
			super(AutoFilter2.class);
		}
	}

	/**
	 * One criterion: operator indexes OPERATOR_SYMBOLS, operatorCode is the value-kind code
	 * written to the record (0 means unused), firstValue is the operand and secondValue the
	 * display text that writeTo builds.
	 */
	public class FilterCondition extends AbstractValue {
		public int operator;
		public int operatorCode;
		public CellValue firstValue = new CellValue();
		CellValue secondValue = new CellValue();;

		@Override
		public void clear() {
			operator = 0;
			operatorCode = 0;
			firstValue.clear();
			secondValue.clear();
		}

		@Override
		public boolean isEmpty() {
			return firstValue.isEmpty();
		}

		@Override
		public Mutable newInstance(CopyInfo copyInfo) {
			// This is an inner class, so the new condition is created on the AutoFilter2 that the
			// copy resolves to, not on this one.
			return ((AutoFilter2) AutoFilter2.this.resolveCopy(copyInfo)).new FilterCondition();
		}

		@Override
		public void copy(Const source, CopyInfo copyInfo) {
			FilterCondition other = (FilterCondition) source;
			operator = other.operator;
			operatorCode = other.operatorCode;
			firstValue.assign(other.firstValue);
			secondValue.assign(other.secondValue);
		}

		/**
		 * With an empty operand, operator 2 ("=") gives code 12, operator 5 ("<>") gives 14 and
		 * any other operator gives 10; otherwise typeCode 1 gives 4, typeCodes 3 and 4 give 8, and
		 * all other typeCodes give 6.
		 */
		protected void computeOperator() {
			if (firstValue.isEmpty()) {
				if (operator == 2) {
					operatorCode = 12;
				} else if (operator == 5) {
					operatorCode = 14;
				} else {
					operatorCode = 10;
				}
				return;
			}
			switch (firstValue.typeCode()) {
			case 1:
				operatorCode = 4;
				break;
			case 3:
			case 4:
				operatorCode = 8;
				break;
			default:
				operatorCode = 6;
				break;
			}
		}

		// secondValue receives the criteria text, prefixed with the operator symbol
		protected void writeTo() {
			TextBuffer text = new TextBuffer();
			firstValue.writeTo(text, getFormatContext());
			// The symbol is prepended only when both the code and the operator are set; for
			// example operator 4 with an operand rendered as "10" gives ">10", while operator 0
			// leaves "10".
			if (operatorCode != 0 && operator != 0) {
				text.insert(OPERATOR_SYMBOLS[operator], 0);
			}
			secondValue.setString(text.toString());
		}

		FilterCondition() {
		}
	}

	/**
	 * Indexed by FilterCondition.operator; slot 0 is null and is never inserted, because writeTo
	 * requires a non-zero operator.
	 */
	private static final String[] OPERATOR_SYMBOLS = { null, "<", "=", "<=", ">", "<>", ">=" };

	private static final short[][] OPERATOR_CODE_TABLE = { { 60, 61 }, { 62, 61 }, { 60, 62 }, { 60 }, { 61 }, { 62 } };

	private static final short[] OPERATOR_CODES = { 3, 6, 5, 1, 2, 4 };

	/**
	 * The cell rectangle of the filtered column, refilled by writeSpan before each evaluation and
	 * paste.
	 */
	private final transient CellRange2 span = new CellRange2();
	final transient CellValue criteria = new CellValue();
	final transient TextRunBuilder rangeSet = new TextRunBuilder();
	private transient CollateInfo comparator;
	/**
	 * applyTopCount reads groupSizes[i] as the number of sorted cells that item i of cellList
	 * stands for.
	 */
	private int[] groupSizes;
	/**
	 * Guards against re-entry: evaluate calls countRows, which calls evaluate again; the flag
	 * makes that inner call return at once, so countRows reports the size of the old list.
	 */
	private boolean evaluating;
	/**
	 * Starts true so that the first countRows builds the list.
	 */
	private boolean dirty = true;
	private transient boolean modified;
	private final FilterFormat filterFormat;
	private final CellValueList cellList = new CellValueList(CellValue.class);
	private final AutoFilter2.FilterCondition firstCondition = new FilterCondition();
	private final AutoFilter2.FilterCondition secondCondition = new FilterCondition();
	private boolean filtered;
	/**
	 * When true, isEmptyFilter reports no filter whatever the conditions are, and applyFilter
	 * passes false to updateStyle.
	 */
	private boolean reapplyAll;
	private final TextBuffer lastKey = new TextBuffer();
	private boolean custom;
	private boolean descending;
	private boolean percent;
	/**
	 * A count of items, or a percentage when percent is set; it is packed into bits 7 to 15 of the
	 * flags word, so at most 511 survives a write.
	 */
	private int topCount;
	/**
	 * Stored inverted in bit 0 of the flags word.
	 */
	private boolean enabled;
	private final transient RowGroup context;
	private CheckBoxObject filterRecord;
	private AutoFilter cellRange = new AutoFilter(null);

	public List<String> valueList;

	public int selectedIndex = -1;

	public boolean dirtyFlag = false;
	public boolean autoRecalc = true;

	protected AutoFilter2(AutoFilter2 source, CopyInfo copyInfo) {
		super(source, copyInfo);
		// The group is copied through copyInfo, so the copy refers to the copied RowGroup; a new
		// FilterFormat is made on that group's sheet, and copyBase fills in the remaining fields.
		context = (RowGroup) DeepCopy.copyOf((SharedConst) source.context, copyInfo);
		filterFormat = new FilterFormat(getSheet());
	}

	AutoFilter2(RowGroup context) {
		this.context = context;
		filterFormat = new FilterFormat(getSheet());
		// The defaults are top 10, descending, not custom, disabled, reapplyAll true, and both
		// conditions cleared.
		reset(true);
	}

	@Override
	protected Mutable createInstance(CopyInfo copyInfo) {
		return new AutoFilter2(this, copyInfo);
	}

	@Override
	protected void copyBase(Const source, CopyInfo copyInfo) {
		AutoFilter2 other = (AutoFilter2) source;
		modified = other.modified;
		filterFormat.copy(other.filterFormat, copyInfo);
		cellList.copy(other.cellList, copyInfo);
		firstCondition.copy(other.firstCondition, copyInfo);
		secondCondition.copy(other.secondCondition, copyInfo);
		filtered = other.filtered;
		reapplyAll = other.reapplyAll;
		lastKey.assign(other.lastKey);
		custom = other.custom;
		descending = other.descending;
		percent = other.percent;
		topCount = other.topCount;
		enabled = other.enabled;
		super.copyBase(source, copyInfo);
		filterRecord = (CheckBoxObject) DeepCopy.copyOf((SharedConst) other.filterRecord, copyInfo);
		cellRange = (AutoFilter) DeepCopy.copyOf((SharedConst) other.cellRange, copyInfo);
	}

	private final CollateInfo getComparator() {
		if (comparator == null) {
			// Built on first use from the book's format environment and reused for every sort and
			// group comparison.
			comparator = new CollateInfo(getFormatContext());
		}
		return comparator;
	}

	private final SheetImpl getSheet() {
		return context.getSheet();
	}

	private final Workbook getBook2() {
		return getSheet().getBook();
	}

	FormatEnv getFormatContext() {
		return FormatEnv.of(getBook2().getContext());
	}

	public int countVisible() {
		// The column of this filter relative to the first column of the group's range; for example
		// 5 minus 3 gives 2.
		return getRange().getTop10Count() - context.getCurrentRange().getFirstColumn();
	}

	protected int countRows() {
		refreshIfDirty();
		// Caps the count at 1000 and rebuilds the list first if it is dirty; a list of 1500 items
		// reports 1000.
		return cellList.count() <= 1000 ? cellList.count() : 1000;
	}

	protected void writeSpan(CellRange2 r) {
		// Copies the group's range, lets the group adjust it, then narrows it to the single column
		// that getTop10Count gives.
		r.set(context.getCurrentRange());
		context.captureRange(r);
		r.setFirstCol(getRange().getTop10Count());
		r.setLastColumn(getRange().getTop10Count());
	}

	private TextBuffer keyAt(int index) {
		return buildKey(itemAt(index));
	}

	private TextBuffer buildKey(CellValue cf) {
		// A null cell gives an empty key, so it compares equal only to other empty keys.
		TextRunBuilder key = new TextRunBuilder();
		if (cf != null) {
			cf.writeTo(key, getFormatContext());
		}
		return key;
	}

	protected CellValue itemAt(int index) {
		return (CellValue) cellList.get(index);
	}

	public boolean isFiltered() {
		return filtered;
	}

	protected boolean isEnabled() {
		return enabled;
	}

	public boolean isCustom() {
		return custom;
	}

	protected boolean isDescending() {
		return descending;
	}

	protected boolean isPercent() {
		return percent;
	}

	protected void applyToSheet() throws XlsException {
		if (custom) {
			// The top-N threshold is worked out again from the column's current values.
			dirty = true;
			evaluate(true);
			applyTopCount();
		}
		writeSpan(span);
		RangePaster paster = context.selectPaster(true, false);
		paster.pasteIntoSheet(getSheet(), span.toString());
		// Hands over both display texts, the column and the enabled flag as the prepared range.
		paster.pasteWith(paster.prepareRange(firstCondition.secondValue, secondCondition.secondValue, getRange().getTop10Count(),
				enabled));
	}

	private void refreshIfDirty() {
		evaluate(true);
	}

	private void evaluate(boolean fromScratch) {
		// Returns at once while the list is clean or while a rebuild is already running.
		if (dirty == false || evaluating) {
			return;
		}
		AutoFilter range = getRange();
		evaluating = true;
		writeSpan(span);
		// apply cursor: find the "previously selected" value in the new sort order
		int deselectedIndex = range.getFilterIndex();
		CellValue oldCursor = null;
		if (deselectedIndex > -1 && deselectedIndex < countRows()) {
			oldCursor = itemAt(deselectedIndex);
		} else if (deselectedIndex >= countRows()) {
			deselectedIndex -= countRows();
		}
		int relativeIndex = 0;
		// addItem sets filtered again only if it meets a blank cell.
		cellList.clear();
		setFiltered(false);
		// build unsorted list
		if (fromScratch) {
			cellList.setSorted(false);
			int end = span.getRowCount();
			// Row 0 of the span is the header, so only offsets 1 to end are read; an 11-row span
			// reads rows 1 to 10.
			--end;
			lastKey.append(buildKey(getSheet().getCell(span.getFirstRow(), range.getTop10Count())));
			// When the group supplies row indices, only those rows are read; otherwise every row
			// under the header is read.
			SortedIndexList iterator = context.buildPasteRanges(countVisible());
			if (iterator.isEmpty()) {
				for (int i = 1; i <= end; i++) {
					addItem(getSheet().getCell(span.getFirstRow() + i, range.getTop10Count()));
				}
			} else {
				// The cursor is restored only on the indexed path, and only when a cursor was set.
				relativeIndex = oldCursor == null && deselectedIndex <= -1 ? 0 : 1;
				while (iterator.hasNext()) {
					addItem(getSheet().getCell(iterator.next(), range.getTop10Count()));
				}
			}

			// sort the collected values
			cellList.sort(true, false, getComparator());
			// Must run after the sort, because it merges only neighbouring equal keys.
			groupSizes = computeGroups();
			if (relativeIndex != 0) {
				adjustCursor(deselectedIndex, oldCursor, buildKey(oldCursor));
			}
		}
		// A list cleared without being rebuilt stays dirty, so that its next use rebuilds it.
		dirty = !fromScratch;
		evaluating = false;
	}

	// blank cells are not listed; they only mark the filter as having blanks
	private void addItem(CellValue c) {
		// Text cells of type 2 whose text is null or of zero length are treated as blank as well.
		if (c == null || c.isEmpty() || (c.type == 2 && (c.text == null || c.text.length() == 0))) {
			setFiltered(true);
		} else {
			cellList.add(c);
		}
	}

	private void adjustCursor(int deselectedIndex, CellValue oldCursor, TextBuffer key) {
		// The cursor was past the end of the old list, so it is placed at the same offset past the
		// new end.
		if (deselectedIndex > -1 && oldCursor == null) {
			getRange().applyFilterIndex(countRows() + deselectedIndex);
		} else {
			boolean restore = false;
			// locate the cursor: there may be a number of items with identical sort-value
			int found = cellList.indexOf(oldCursor);
			int newIndex = found;
			// A negative found is applied unchanged; when the key at found already matches, found
			// is kept.
			if (found >= 0 && key.compare(getFormatContext(), keyAt(found), true) != 0) {
				// search forward among items with the same sort value
				newIndex++;
				CollateInfo comp = getComparator();
				while (newIndex < countRows() && oldCursor.compare(itemAt(newIndex), comp) == 0) {
					if (key.compare(getFormatContext(), keyAt(newIndex), true) == 0) {
						restore = true;
						break;
					}
					newIndex++;
				}
				// search backward among items with the same sort value
				if (!restore) {
					newIndex = found - 1;
				}
				while (!restore && newIndex >= 0 && oldCursor.compare(itemAt(newIndex), comp) == 0) {
					if (key.compare(getFormatContext(), keyAt(newIndex), true) == 0) {
						restore = true;
						break;
					}
					--newIndex;
				}
				// No item with an exactly matching key was found in the equal-sort run, so the
				// cursor is cleared.
				if (!restore) {
					newIndex = -1;
				}
			}
			getRange().applyFilterIndex(newIndex);
		}
	}

	protected int getFormatIndex() {
		// The first column of the format object, which attach sets to the anchor column.
		return filterFormat.getFirstCol();
	}

	protected CheckBoxObject.ControlSettings getFilterStyle() {
		// Valid only while a drop-down is attached; filterRecord is null before attach and after
		// detach.
		return (CheckBoxObject.ControlSettings) filterRecord.getSettings();
	}

	protected AutoFilter getRange() {
		return cellRange;
	}

	public FilterCondition getFirstCondition() {
		return firstCondition;
	}

	public FilterCondition getSecondCondition() {
		return secondCondition;
	}

	private void reset(boolean showAll) {
		custom = false;
		descending = true;
		percent = false;
		topCount = 10;
		enabled = false;
		reapplyAll = showAll;
		firstCondition.clear();
		secondCondition.clear();
	}

	protected void invalidate() {
		dirty = true;
	}

	protected void readFrom(RecordReader in) throws Exception {
		// The layout is a flags word, two 10-byte condition blocks, then the texts whose lengths
		// the blocks gave, first condition then second.
		short flags = in.readShort();
		int optOffset1 = readCondition(in, firstCondition);
		int optOffset2 = readCondition(in, secondCondition);
		if (optOffset1 > 0) {
			firstCondition.firstValue.setString(in.readStringData(null, 0, optOffset1).toString());
		}
		if (optOffset2 > 0) {
			secondCondition.firstValue.setString(in.readStringData(null, 0, optOffset2).toString());
		}
		// The display texts are rebuilt only after the trailing strings are read, so secondValue
		// matches the loaded operands.
		firstCondition.writeTo();
		secondCondition.writeTo();
		custom = (flags & 0x10) != 0;
		if (custom) {
			descending = (flags & 0x20) != 0;
			percent = (flags & 0x40) != 0;
			// For example flags 0x0530 give custom and descending, not percent, and top count
			// (0x500 >> 7) = 10; bit 0 is clear, so the filter is enabled.
			topCount = (flags & 0xFF80) >> 7;
		}
		enabled = (flags & 1) == 0;
	}

	private int readCondition(RecordReader in, AutoFilter2.FilterCondition fi) throws Exception {
		// returns the length of the text that follows the record, if any
		int countField = 0;
		// A block is a code byte, an operator byte and eight data bytes.
		fi.operatorCode = in.readByte();
		fi.operator = in.readByte();
		switch (fi.operatorCode) {
		case 0:
		case 10:
		case 12:
		case 14:
			in.skipBytes(8);
			break;
		case 2:
			fi.firstValue.setNumber(in.readRkNumber());
			in.skipBytes(4);
			// An RK-encoded number is stored as code 4, so writeCondition later writes it as a
			// double.
			fi.operatorCode = 4;
			break;
		case 4:
			fi.firstValue.setNumber(in.readDouble());
			break;
		case 6:
			in.skipBytes(4);
			// The text length sits in the fifth data byte; readFrom reads that many characters
			// after both blocks.
			countField = in.readByte();
			in.skipBytes(3);
			break;
		case 8:
			// A first data byte of 0 means a boolean, where 1 is true; any other value means the
			// next byte is an error code.
			if (in.readByte() == 0) {
				fi.firstValue.setBoolean(in.readByte() == 1);
			} else {
				fi.firstValue.setError(in.readByte());
			}
			in.skipBytes(6);
			break;
		default:
			break;
		}
		return countField;
	}

	// HELPERS
	private void setFiltered(boolean state) {
		filtered = state;
	}

	protected void attach(CheckBoxObject record) {
		this.filterRecord = record;
		// Registers this filter with the range and decides reapplyAll from whether the range holds
		// a single filter.
		getRange().setFilterRows(this);
		reapplyAll = getRange().isSingleFilter();
		ControlAnchor anchor = (ControlAnchor) filterRecord.getAnchor();
		// The span and format cover only the anchor's top-left cell.
		span.setBounds(anchor.getFirstRow(), anchor.getFirstColumn(), anchor.getFirstRow(), anchor.getFirstColumn());
		filterFormat.assign(span);
		filterFormat.attachSheet(getSheet(), false);
		// Marks the list dirty so the next use rebuilds it for the new column.
		invalidate();
	}

	protected void initRange(int rowIndex, int colIndex) {
		{
			// A one-cell anchor from (row, col) to (row + 1, col + 1) that moves with cells; the
			// check box is given style 2, owned by cellRange and added to the sheet's objects
			// before attach reads its anchor.
			ControlAnchor anchor = new ControlAnchor();
			anchor.setStartRow(rowIndex);
			anchor.setStartColumn(colIndex);
			anchor.setEndRow(rowIndex + 1);
			anchor.setEndColumn(colIndex + 1);
			anchor.moveWithCells = true;
			CheckBoxObject checkBox = new CheckBoxObject(getSheet(), anchor);
			checkBox.visible = true;
			CheckBoxObject.ControlSettings settings = (CheckBoxObject.ControlSettings) checkBox.getSettings();
			settings.setStyle(2);
			settings.setOwner(cellRange);
			settings.setAttached(true);
			cellRange.initialize(settings);
			getSheet().getObjects().add(checkBox);
			settings.setEnabled(true);
			attach(checkBox);
		}
	}

	protected void detach(boolean force) throws XlsException {
		if (filterRecord != null) {
			// Removing the check box from the sheet's objects leaves getFilterStyle unusable until
			// a new attach.
			getSheet().getObjects().remove(filterRecord);
			filterRecord = null;
			if (!modified) {
				filterFormat.detachSheet(getSheet(), force);
			}
		}
	}

	// WRITING
	protected void writeRecord(RecordWriter out, int index) throws Exception {
		// Nothing is written while both conditions are unused.
		if (firstCondition.operatorCode == 0 && secondCondition.operatorCode == 0) {
			return;
		}
		out.setRecordType(158);
		out.writeShort((short) index);
		int countField = 0;
		if (!enabled) {
			countField |= 1;
		}
		if (custom) {
			countField |= 0x10;
			if (descending) {
				countField |= 0x20;
			}
			if (percent) {
				countField |= 0x40;
			}
			// Bits above the mask are lost; for example topCount 512 is written as 0.
			countField |= (topCount << 7) & 0xFF80;
		} else {
			// Bits 2 and 3 mark a used "=" condition and are only set outside custom mode.
			if (firstCondition.operatorCode != 0 && firstCondition.operator == 2) {
				countField |= 4;
			}
			if (secondCondition.operatorCode != 0 && secondCondition.operator == 2) {
				countField |= 8;
			}
		}
		out.writeShort((short) countField);
		int optOffset1 = writeCondition(out, firstCondition);
		int optOffset2 = writeCondition(out, secondCondition);
		// The strings follow both blocks in the same order in which readFrom expects them.
		if (optOffset1 > 0) {
			out.writeString(firstCondition.firstValue.text.toString());
		}
		if (optOffset2 > 0) {
			out.writeString(secondCondition.firstValue.text.toString());
		}
		out.flushBuffer();
	}

	private int writeCondition(RecordWriter out, FilterCondition fi) throws Exception {
		int optOffset = 0;
		// Each case writes ten bytes: code 0 writes all zeros, code 4 writes code, operator and an
		// 8-byte double, and code 8 writes an error flag followed by either the error code or the
		// boolean.
		switch (fi.operatorCode) {
		case 0:
			out.writeBytes(new byte[10], 0, 10);
			break;
		case 4:
			out.writeByte((byte) fi.operatorCode);
			out.writeByte((byte) fi.operator);
			out.writeDouble(fi.firstValue.number);
			break;
		case 10:
		case 12:
		case 14:
			// The empty codes clear the operand and then use the text layout, so their length byte
			// is 0 and no string follows.
			fi.firstValue.setEmpty();
		case 6:
			out.writeByte((byte) fi.operatorCode);
			out.writeByte((byte) fi.operator);
			out.writeBytes(new byte[4], 0, 4);
			if (!fi.firstValue.isEmpty()) {
				// The returned length tells writeRecord to append the operand text after both
				// blocks.
				optOffset = fi.firstValue.text.length();
			}
			out.writeByte((byte) optOffset);
			out.writeBytes(new byte[3], 0, 3);
			break;
		case 8: {
			out.writeByte((byte) fi.operatorCode);
			out.writeByte((byte) fi.operator);
			boolean flag = fi.firstValue.isError();
			out.writeByte((byte) RecordStream.booleanToInt(flag));
			out.writeByte(flag ? (byte) fi.firstValue.getErrorCode() : (byte) RecordStream.booleanToInt(fi.firstValue.getBoolean()));
			out.writeBytes(new byte[6], 0, 6);
			break;
		}
		default:
			break;
		}
		return optOffset;
	}

	// GROUPING FUNCTIONS
	private int[] computeGroups() {
		// Each run of neighbouring items with equal keys is cut down to its first item, and the
		// run size is recorded; keys a, a, b, c, c, c leave items a, b, c with sizes 2, 1, 3.
		SortedIntList list = new SortedIntList(null, false, true, false);
		list.setCapacity(cellList.count());
		// merge runs of items with equal keys and record the size of each run
		if (cellList.count() > 1) {
			for (int startingIndex = 0; startingIndex < cellList.count();) {
				int offset = startingIndex;
				TextBuffer key = keyAt(startingIndex);
				startingIndex++;
				for (; startingIndex < cellList.count()
						&& key.compare(getFormatContext(), keyAt(startingIndex), true) == 0; startingIndex++) {
				}
				int size = startingIndex - offset;
				if (size > 1) {
					cellList.removeRange(offset + 1, size - 1);
					// Moves the index back so it points just after the kept item; with a run of
					// size 2 at offset 0 it returns from 2 to 1.
					startingIndex -= size - 1;
				}
				list.insertIndex(size);
			}
			list.shrink();
		} else {
			// Zero or one item gives a single entry equal to that count.
			list.insertIndex(cellList.count());
		}
		return list.getArray();
	}

	private void applyCondition(short operator, CellValue item) {
		firstCondition.operator = operator;
		firstCondition.firstValue.assign(item);
		firstCondition.writeTo();
		// The code is forced to 4, the number code; applyTopCount only calls this with numeric
		// items.
		firstCondition.operatorCode = 4;
	}

	private void refreshAll() throws XlsException {
		applyFilter(/* fromScratch: */false);
	}

	protected void applyFilter(boolean fromScratch) throws XlsException {
		// With fromScratch false, a dirty list is only cleared and is rebuilt on its next use.
		evaluate(fromScratch);
		if (custom) {
			applyTopCount();
		}
		context.captureRange(span);
		context.validateRange(span);
		context.refreshRows();
		if (filterRecord != null) {
			// The drop-down flag is set when conditions are in force, that is, when reapplyAll is
			// false.
			updateStyle(!reapplyAll);
		}
		context.refreshSheet(false);
	}

	private void applyTopCount() {
		int startIndex = -1;
		int endIndex = -1;
		int totalItems = 0;
		// Finds the first and last numeric items and sums their run sizes; if there are no
		// numbers, the conditions are left unchanged.
		for (int i = 0; i < cellList.count(); i++) {
			if (itemAt(i).isNumber()) {
				if (startIndex < 0) {
					startIndex = i;
				}
				totalItems += groupSizes[i];
				endIndex = i;
			}
		}
		if (totalItems > 0) {
			// A percentage uses integer division; 10 percent of 25 cells gives 2, and 10 percent
			// of 5 gives 0, which the first step of either loop already meets.
			int absoluteCount = percent ? (topCount * totalItems / 100) : topCount;
			int runningCount = 0;
			if (descending) {
				// For example run sizes 1, 2, 3 at indexes 0 to 2 with a count of 4: the sum is 3
				// at index 2 and 5 at index 1, so item 1 becomes the ">=" threshold.
				for (int i = endIndex; i >= startIndex; i--) {
					runningCount += groupSizes[i];
					if (runningCount >= absoluteCount) {
						applyCondition((short) 6, itemAt(i));
						break;
					}
				}
				// When there are fewer numeric cells than requested, the threshold falls back to
				// the outermost numeric item, so all numbers qualify.
				if (runningCount > 0 && runningCount < absoluteCount) {
					applyCondition((short) 6, itemAt(startIndex));
				}
			} else {
				for (int i = startIndex; i <= endIndex; i++) {
					runningCount += groupSizes[i];
					if (runningCount >= absoluteCount) {
						applyCondition((short) 3, itemAt(i));
						break;
					}
				}
				if (runningCount > 0 && runningCount < absoluteCount) {
					applyCondition((short) 3, itemAt(endIndex));
				}
			}
		}
	}

	/**
	 * Shows on the drop-down whether the filter hides rows; a filter read from a file may have no
	 * drop-down.
	 */
	protected void updateStyle(boolean selectedInRange) {
		if (filterRecord != null) {
			getFilterStyle().setFlag(1, selectedInRange);
		}
	}

	protected int getTopCount() {
		return topCount;
	}

	public boolean isEmptyFilter() {
		// Like hasNoConditions, but reapplyAll also counts as having no filter.
		return reapplyAll || (firstCondition.operatorCode == 0 && secondCondition.operatorCode == 0);
	}

	protected void reapply() throws XlsException {
		// reset(true) clears both conditions and sets reapplyAll before the filter is applied
		// again.
		reset(true);
		refreshAll();
	}

	private void setConditions(int first, int second, String val1, String val2, boolean _enabled) {
		firstCondition.operator = first;
		// A null or empty value leaves an empty operand; operator 2 keeps the text as typed, and
		// other operators try to parse it through the book's format environment, falling back to
		// text.
		if (val1 == null || val1.length() == 0) {
			firstCondition.firstValue.setEmpty();
		} else {
			if (first == 2) {
				firstCondition.firstValue.setText(val1);
			} else if (!firstCondition.firstValue.parse(getFormatContext(), val1, null)) {
				firstCondition.firstValue.setText(val1);
			}
		}
		// For example setFilter("x", null) leaves the second condition with operator 0 and an
		// empty operand, so its code becomes 10 and it still counts as used.
		firstCondition.computeOperator();
		secondCondition.operator = second;
		if (val2 == null || val2.length() == 0) {
			secondCondition.firstValue.setEmpty();
		} else {
			if (second == 2) {
				secondCondition.firstValue.setText(val2);
			} else if (!secondCondition.firstValue.parse(getFormatContext(), val2, null)) {
				secondCondition.firstValue.setText(val2);
			}
		}
		secondCondition.computeOperator();
		firstCondition.writeTo();
		secondCondition.writeTo();
		enabled = _enabled;
		// Setting explicit conditions ends top-N mode and turns off reapplyAll.
		custom = false;
		reapplyAll = false;
	}

	public void setFilter(String value1, String value2) throws XlsException {
		// Both conditions use "=" unless value2 is null, and enabled is passed as false.
		setConditions(2, value2 == null ? 0 : 2, value1, value2, false);
	}

	public void setFilterCondition(int operatorSelection1, int operatorSelection2, String value1, String value2, boolean enabled) throws XlsException {
		setConditions(operatorSelection1, operatorSelection2, value1, value2, enabled);
	}

	public void setNumericCondition(String value, boolean descending, boolean percent, int topCount) {
		reapplyAll = false;
		custom = true;
		if (descending) {
			firstCondition.operator = 6;
		} else {
			firstCondition.operator = 3;
		}
		// Double.parseDouble throws on null or non-numeric text before any condition field is
		// changed, though reapplyAll and custom have already been set.
		firstCondition.firstValue.setNumber(Double.parseDouble(value));
		firstCondition.operatorCode = 4;
		this.descending = descending;
		this.percent = percent;
		this.topCount = topCount;
		firstCondition.writeTo();
		// Only the second condition's text is rebuilt here; its operand and operator stay
		// unchanged.
		secondCondition.writeTo();
	}

	private String formatValue(CellValue value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (value.isText()) {
			TextBuffer sb = new TextBuffer();
			value.writeTo(sb, getFormatContext());
			return sb.toString();
		} else if (value.isNumber()) {
			double num = value.getNumber();
			// Whole numbers print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; a
			// value outside the int range such as 1e10 fails the check and prints as "1.0E10".
			int i = (int) num;
			if (i == num)
				return String.valueOf(i);
			else
				return String.valueOf(num);
		} else if (value.isBoolean()) {
			return String.valueOf(value.getBoolean());
		}
		// Errors and any other kind of value give null, just as an empty value does.
		return null;
	}

	public String getFirstValue() {
		return formatValue(firstCondition.firstValue);
	}

	public String getSecondValue() {
		return formatValue(secondCondition.firstValue);
	}

	public int getFirstOperator() {
		return firstCondition.operator;
	}

	public int getSecondOperator() {
		return secondCondition.operator;
	}

	public boolean isAllowed() {
		return isEnabled();
	}

	public boolean isDescendingFlag() {
		return isDescending();
	}

	public boolean isPercentFlag() {
		return isPercent();
	}

	public int getTopCountValue() {
		return getTopCount();
	}

	public boolean hasNoConditions() {
		if (firstCondition.operatorCode == 0 && secondCondition.operatorCode == 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setValues(String value1, String value2, List<String> values) {
		// The list reference is stored as given, and the conditions are then set the same way
		// setFilter sets them.
		valueList = values;
		setConditions(2, value2 == null ? 0 : 2, value1, value2, false);
	}
}
