/*
 * Holds the criteria for one column of an autofilter. The criteria are either two conditions
 * joined by the invert flag, or an extended numeric rule with top, bottom and flag bits. It also
 * keeps a sorted list of the distinct values found in that column. The list is rebuilt lazily:
 * markDirty sets dirty, and getVisibleCount calls refresh and recalculate, which read the column
 * over the range from writeRange, sort the values, collapse duplicate texts and restore the
 * selection. Conditions are loaded by readRecord, saved by writeRecord, or set from strings by the
 * setCriteria methods. bindRange or createRule attaches a range and a ValueRule to the sheet, and
 * releaseRange removes them.
 */
package com.selnotia.ss.filter;

import com.selnotia.ss.BaseText;
import com.selnotia.ss.BoolCodec;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotAreaWriter;
import com.selnotia.ss.RangeRef;
import com.selnotia.ss.RecordReader2;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.SheetContext2;
import com.selnotia.ss.SheetEngine;
import com.selnotia.util.ArrayStrategy;
import com.selnotia.util.BaseElement;
import com.selnotia.util.BaseObject;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharSink;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyUtil;
import com.selnotia.util.AxisFieldList;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ValueComparator;

public class FilterCriteria extends BaseElement
{
	/**
	 * Scratch range: recalculate fills it through writeRange, while bindRange collapses it to the
	 * range's top-left cell and hands it to the rule.
	 */
	private final transient CellRange cursor = new CellRange();

	final transient CellValue sharedValue = new CellValue();

	final transient TextBuffer textBuffer = new TextBuffer();

	/**
	 * Built on first use by getComparator from the workbook's format settings; being transient, a
	 * copy builds its own.
	 */
	private transient ValueComparator comparator;

	/**
	 * One entry per distinct text left in values after computeGroupSizes, giving how many sorted
	 * entries were merged into it.
	 */
	private int[] groupSizes;

	/**
	 * Re-entry guard: recalculate calls getVisibleCount, which calls refresh again, and while this
	 * is true that nested call returns at once instead of rebuilding the list it is reading.
	 */
	private boolean updating;

	/**
	 * Starts true so the first getVisibleCount builds the value list; it is not copied by
	 * copyState, so a copy also starts dirty.
	 */
	private boolean dirty = true;

	/**
	 * Set by ValueRule.onDetach once the rule has been detached, so releaseRange does not detach
	 * it a second time.
	 */
	private transient boolean suspended;

	private final ValueRule rule;

	private final AxisFieldList values = new AxisFieldList(CellValue.class);

	private final Condition firstCondition = new Condition();

	private final Condition secondCondition = new Condition();

	/**
	 * Cleared at the start of each rebuild and set by addValue when any scanned cell is null,
	 * empty or empty text.
	 */
	private boolean noMatch;

	/**
	 * When true, isAllValues reports true whatever the conditions hold; reset sets it from its
	 * argument and every setCriteria path clears it.
	 */
	private boolean applied;

	/**
	 * Text of the header cell in the first row of the column range, refreshed on each rebuild.
	 */
	private final CharSink criteriaText = new CharSink();

	private boolean extended;

	private boolean topFlag;

	private boolean bottomFlag;

	/**
	 * Set to 10 by reset; in extended mode it is stored in option bits 7 to 15, so only values 0
	 * to 511 survive a writeRecord and readRecord round trip.
	 */
	private int flags;

	/**
	 * Written as option bit 0 being clear; applyCriteria sets it from its logicalOr argument.
	 */
	private boolean invert;

	private final transient AutoFilter context;

	private RangeRef sourceRange;

	/**
	 * The column this criteria filters, together with its current selection index into the visible
	 * values.
	 */
	private FilterColumn position = new FilterColumn(null);

	/**
	 * Indexed by Condition.operator; index 0 is null so operator 0 gets no prefix, and for example
	 * operator 4 maps to ">".
	 */
	private static final String[] operatorNames = new String[] { null, "<", "=", "<=", ">", "<>", ">="};

	/**
	 * Character spellings of the six operators, filled in the static block, with the two-character
	 * spellings placed before the one-character ones.
	 */
	private static final short[][] operatorCodes;

	/**
	 * Entry i is the operatorNames index whose text equals operatorCodes[i]: for example
	 * operatorCodes[0] is "<=" and operatorNames[3] is "<=".
	 */
	private static final short[] operatorIndex = new short[] { 3, 6, 5, 1, 2, 4};
	static
	{
		operatorCodes = new short[6][];
		operatorCodes[0] = new short[] { '<', '='};
		operatorCodes[1] = new short[] { '>', '='};
		operatorCodes[2] = new short[] { '<', '>'};
		operatorCodes[3] = new short[] { '<'};
		operatorCodes[4] = new short[] { '='};
		operatorCodes[5] = new short[] { '>'};
	}

	/**
	 * One comparison: operator indexes operatorNames, and valueType selects the record layout. The
	 * operand holds the value, and altOperand holds the display text built by buildFormula.
	 */
	class Condition extends BaseObject
	{
		CellValue operand = new CellValue();

		CellValue altOperand = new CellValue();

		int operator;

		int valueType;

		public void clear()
		{
			operator = 0;
			valueType = 0;
			operand.clear();
			altOperand.clear();
		}

		public boolean isEmpty()
		{
			return operand.isEmpty();
		}

		/**
		 * Creates the inner instance on the copy target's FilterCriteria, so the new Condition
		 * belongs to the new outer object rather than this one.
		 */
		public Mutable newInstance(CopyInfo info)
		{
			return ((FilterCriteria) getCopy(info)).new Condition();
		}

		public void copy(Const value, CopyInfo info)
		{
			Condition condition = (Condition) value;
			operator = condition.operator;
			valueType = condition.valueType;
			operand.assignFrom(condition.operand);
			altOperand.assignFrom(condition.altOperand);
		}

		/**
		 * Derives the record type from the operand. An empty operand gives 12 for operator 2, 14
		 * for operator 5 and 10 otherwise. Operand type 1 gives 4, the double layout. Types 3 and
		 * 4 give 8, the bool or error layout. Any other type gives 6, the string layout.
		 */
		protected void updateType()
		{
			if (operand.isEmpty())
			{
				if (operator == 2)
				{
					valueType = 12;
				}
				else if (operator == 5)
				{
					valueType = 14;
				}
				else
				{
					valueType = 10;
				}
				return;
			}
			switch (operand.getType())
			{
				case 1:
				{
					valueType = 4;
					break;
				}
				case 3:
				case 4:
				{
					valueType = 8;
					break;
				}
				default:
				{
					valueType = 6;
				}
			}
		}

		/**
		 * The display text is the operand text with the operator spelling in front, for example
		 * operand text 5 with operator 3 becomes "<=5"; no prefix is added when valueType or
		 * operator is 0.
		 */
		protected void buildFormula()
		{
			CharSink sb = new CharSink();
			operand.writeText(sb, getSettings());
			if (valueType != 0 && operator != 0)
			{
				sb.insert(operatorNames[operator], 0);
			}
			altOperand.setTextBuffer(sb);
		}
	}

	/**
	 * Context goes through CopyUtil so the copy refers to the target's AutoFilter; the rule is
	 * created empty here and filled later by copyState.
	 */
	protected FilterCriteria(FilterCriteria other, CopyInfo info)
	{
		super(other, info);
		context = (AutoFilter) CopyUtil.copyOf((SharedConst) other.context, info);
		rule = new ValueRule(getSheetRef());
	}

	FilterCriteria(AutoFilter context)
	{
		this.context = context;
		rule = new ValueRule(getSheetRef());
		// Leaves applied set and both conditions cleared, so a new criteria reports isAllValues as
		// true.
		reset(true);
	}

	protected Mutable createCopy(CopyInfo paramCopyInfo)
	{
		return new FilterCriteria(this, paramCopyInfo);
	}

	protected void copyState(Const value, CopyInfo info)
	{
		FilterCriteria filter = (FilterCriteria) value;
		suspended = filter.suspended;
		rule.copy(filter.rule, info);
		values.copy(filter.values, info);
		firstCondition.copy(filter.firstCondition, info);
		secondCondition.copy(filter.secondCondition, info);
		noMatch = filter.noMatch;
		applied = filter.applied;
		criteriaText.copyFrom(filter.criteriaText);
		extended = filter.extended;
		topFlag = filter.topFlag;
		bottomFlag = filter.bottomFlag;
		flags = filter.flags;
		invert = filter.invert;
		super.copyState(value, info);
		// Range and position are mapped through CopyUtil after super.copyState, so the copy refers
		// to objects on the copy target's side.
		sourceRange = (RangeRef) CopyUtil.copyOf((SharedConst) filter.sourceRange, info);
		position = (FilterColumn) CopyUtil.copyOf((SharedConst) filter.position, info);
	}

	private ValueComparator getComparator()
	{
		if (comparator == null)
		{
			comparator = new ValueComparator(getSettings());
		}
		return comparator;
	}

	private SheetContext2 getSheetRef()
	{
		return context.getSheet();
	}

	private SheetEngine getBook2()
	{
		return (SheetEngine)getSheetRef().getBook();
	}

	private FormatEnv getSettings()
	{
		return getBook2().getFormatEnv();
	}

	/**
	 * Returns the column's offset inside the filter area, for example area first column 2 and
	 * position column 5 gives 3; recalculate passes it to context.getRows.
	 */
	public int getRowCount()
	{
		return getPosition().getColumn() - context.getArea().getFirstCol();
	}

	/**
	 * Caps the count at 1000, so a column with 1500 distinct values shows 1000; called during a
	 * rebuild it returns the current size without rebuilding, because of the updating guard.
	 */
	protected int getVisibleCount()
	{
		refresh();
		return values.size() <= 1000 ? values.size() : 1000;
	}

	/**
	 * Takes the whole filter area, lets the context adjust it, then narrows it to the single
	 * column of this criteria.
	 */
	protected void writeRange(CellRange r)
	{
		r.assign(context.getArea());
		context.adjustRange(r);
		r.setFirstCol(getPosition().getColumn());
		r.setLastCol(getPosition().getColumn());
	}

	private CharSink getCellValues(int row)
	{
		return evaluate(getItem(row));
	}

	private CharSink evaluate(CellValue value)
	{
		TextBuffer sb = new TextBuffer();
		if (value != null)
		{
			value.writeText(sb, getSettings());
		}
		return sb;
	}

	protected CellValue getItem(int row)
	{
		final CellValue value = (CellValue) values.get(row);
		return value;
	}

	public boolean isNoMatch()
	{
		return noMatch;
	}

	protected boolean isRecalcAllowed()
	{
		return getSheetRef().isAllowed(4096);
	}

	protected boolean isInvertSet()
	{
		return invert;
	}

	public boolean isExtended()
	{
		return extended;
	}

	protected boolean isTopFlag()
	{
		return topFlag;
	}

	protected boolean isBottomFlag()
	{
		return bottomFlag;
	}

	private void refresh()
	{
		recalculate(true);
	}

	private void recalculate(boolean calc)
	{
		if (dirty && !updating)
		{
			FilterColumn pos = getPosition();
			updating = true;
			writeRange(cursor);
			// The selection is read before the list is cleared. If it points into the visible
			// list, its value is remembered so it can be found again. If it lies past the end,
			// only its offset past the end is kept: with 10 visible values, selection 12 keeps
			// offset 2.
			int index = pos.getSelection();
			CellValue currentCell = null;
			if (index > -1 && index < getVisibleCount())
			{
				currentCell = getItem(index);
			}
			else if (index >= getVisibleCount())
			{
				index -= getVisibleCount();
			}
			int count = 0;
			values.clear();
			setNoMatch(false);
			if (calc)
			{
				values.setSorted(false);
				// Number of rows below the header row, which is excluded from the values.
				int n = cursor.getRowCount() - 1;
				// the first row of the range holds the header text
				criteriaText.setText(evaluate(getSheetRef().getCell(cursor.getFirstRow(), pos.getColumn())));
				RowIterator rows = context.getRows(getRowCount());
				// When the rows are contiguous every row below the header is read; otherwise only
				// the rows the iterator yields are read, and only in that branch is the selection
				// restored afterwards.
				if (rows.isContiguous())
				{
					for (int j = 1; j <= n; ++j)
					{
						addValue(getSheetRef().getCell(cursor.getFirstRow() + j, pos.getColumn()));
					}
				}
				else
				{
					if (currentCell != null || index > -1)
					{
						count = 1;
					}
					while (rows.hasNext())
					{
						addValue(getSheetRef().getCell(rows.next(), pos.getColumn()));
					}
				}
				// Sorting first puts equal texts next to each other, which computeGroupSizes
				// relies on when it merges runs.
				values.sort(true, false, getComparator());
				groupSizes = computeGroupSizes();
				if (count != 0)
				{
					locateIndex(index, currentCell, evaluate(currentCell));
				}
			}
			dirty = false;
			updating = false;
		}
	}

	private void addValue(CellValue value)
	{
		// Null cells, empty cells and empty text of type 2 are not listed, but each one sets
		// noMatch.
		if (value == null || value.isEmpty() || value.type == (byte) 2 && (value.text == null || value.text.length() == 0))
		{
			setNoMatch(true);
		}
		else
		{
			values.add(value);
		}
	}

	/**
	 * Restores the selection after a rebuild. An offset past the end is re-added to the new
	 * visible count. Otherwise the remembered value is looked up again. Among entries that compare
	 * equal, the one whose text also matches is chosen, searching forward and then backward. The
	 * selection becomes -1 when no text matches.
	 */
	private void locateIndex(int index, CellValue currentCell, CharSink currentText)
	{
		if (index > -1 && currentCell == null)
		{
			getPosition().setSelection(getVisibleCount() + index);
		}
		else
		{
			// If indexOf finds nothing the negative index is stored as is, since the text search
			// runs only for a found entry.
			index = values.indexOf(currentCell);
			int j = index;
			if (index >= 0)
			{
				// among equal values, look for the one whose text matches exactly
				if (currentText.compareText(getSettings(), getCellValues(index), true) != 0)
				{
					boolean found = false;
					j = index + 1;
					ValueComparator comparator = getComparator();
					while (j < getVisibleCount() && currentCell.compare(getItem(j), comparator) == 0)
					{
						if (currentText.compareText(getSettings(), getCellValues(j), true) == 0)
						{
							found = true;
							break;
						}
						++j;
					}
					if (!found)
					{
						j = index - 1;
						while (j >= 0 && currentCell.compare(getItem(j), comparator) == 0)
						{
							if (currentText.compareText(getSettings(), getCellValues(j), true) == 0)
							{
								found = true;
								break;
							}
							--j;
						}
					}
					if (!found)
					{
						j = -1;
					}
				}
			}
			getPosition().setSelection(j);
		}
	}

	protected int getStartIndex()
	{
		return rule.getIndex();
	}

	protected RangeRef getSourceRange()
	{
		return sourceRange;
	}

	protected RangeRef.Info getRangeInfo()
	{
		return (RangeRef.Info)sourceRange.getInfo();
	}

	protected FilterColumn getPosition()
	{
		return position;
	}

	protected Condition getFirstCondition()
	{
		return firstCondition;
	}

	protected Condition getSecondCondition()
	{
		return secondCondition;
	}

	private void reset(boolean value)
	{
		extended = false;
		topFlag = true;
		bottomFlag = false;
		flags = 10;
		invert = false;
		applied = value;
		firstCondition.clear();
		secondCondition.clear();
	}

	protected void markDirty()
	{
		dirty = true;
	}

	/**
	 * The record holds an options short and two condition blocks, followed by the text of any
	 * string conditions in the same order, with lengths taken from the blocks.
	 */
	protected void readRecord(RecordReader2 reader) throws Exception
	{
		short options = reader.readShort();
		int len1 = readCondition(reader, firstCondition);
		int len2 = readCondition(reader, secondCondition);
		if (len1 > 0)
		{
			firstCondition.operand.setTextBuffer(new CharSink(reader.readString(len1)));
		}
		if (len2 > 0)
		{
			secondCondition.operand.setTextBuffer(new CharSink(reader.readString(len2)));
		}
		firstCondition.buildFormula();
		secondCondition.buildFormula();
		// Bit 0x10 marks the extended form, whose top, bottom and flag fields live in bits 0x20,
		// 0x40 and 7 to 15; invert is set when bit 0 is clear.
		extended = (options & 0x10) != 0;
		if (extended)
		{
			topFlag = (options & 0x20) != 0;
			bottomFlag = (options & 0x40) != 0;
			flags = (options & 0xFF80) >> 7;
		}
		invert = (options & 0x1) == 0;
	}

	/**
	 * Each block is a type byte, an operator byte and 8 payload bytes. A string block carries only
	 * its text length in the fifth payload byte. A bool or error block carries a flag byte and a
	 * value. A type 2 value is widened to a double and retagged as type 4.
	 */
	private int readCondition(RecordReader2 reader, Condition condition) throws Exception
	{
		int len = 0;
		condition.valueType = reader.readByte();
		condition.operator = reader.readByte();
		switch (condition.valueType)
		{
			case 0:
			case 10:
			case 12:
			case 14:
			{
				reader.skip(8);
				break;
			}
			case 6:
			{
				reader.skip(4);
				len = reader.readByte();
				reader.skip(3);
				break;
			}
			case 8:
			{
				if (reader.readByte() == 0)
				{
					condition.operand.setBool(reader.readByte() == 1);
				}
				else
				{
					condition.operand.setErrorFromCode(reader.readByte());
				}
				reader.skip(6);
				break;
			}
			case 4:
			{
				condition.operand.setNumber(reader.readDouble());
				break;
			}
			case 2:
			{
				condition.operand.setNumber(reader.readRk());
				reader.skip(4);
				condition.valueType = 4;
				break;
			}
		}
		return len;
	}

	private void setNoMatch(boolean value)
	{
		noMatch = value;
	}

	/**
	 * Binds the column to this criteria, takes applied from its show-all state, and points the
	 * rule at the range's top-left cell. The value list is marked for rebuild.
	 */
	protected void bindRange(RangeRef range)
	{
		sourceRange = range;
		getPosition().setFilter(this);
		applied = getPosition().isShowAll();
		PivotAreaWriter rect = (PivotAreaWriter) range.getBounds();
		cursor.set(rect.getFirstRow(), rect.getFirstCol(), rect.getFirstRow(), rect.getFirstCol());
		rule.setRange(cursor);
		rule.attach(getSheetRef(), false);
		markDirty();
	}

	/**
	 * Builds an absolute two-by-two system range at the given corner. The range is linked to the
	 * column and registered with the sheet's ranges before bindRange attaches it.
	 */
	protected void createRule(int firstRow, int firstCol)
	{
		PivotAreaWriter rect = new PivotAreaWriter();
		rect.setFirstRow(firstRow);
		rect.setFirstCol(firstCol);
		rect.setLastRow(firstRow + 1);
		rect.setLastCol(firstCol + 1);
		rect.absolute = true;
		RangeRef range = new RangeRef(getSheetRef(), rect);
		range.setSystem(true);
		RangeRef.Info info = (RangeRef.Info) range.getInfo();
		info.setKind(2);
		info.setColumn(position);
		info.setActive(true);
		position.setRangeInfo(info);
		getSheetRef().getRanges().add(range);
		range.options.setEnabled(true);
		bindRange(range);
	}

	/**
	 * Does nothing when no range is bound; the rule is detached only if onDetach has not already
	 * run.
	 */
	protected void releaseRange(boolean notify) throws NoValueException
	{
		if (sourceRange != null)
		{
			getSheetRef().getRanges().remove(sourceRange);
			sourceRange = null;
			if (!suspended)
			{
				rule.detach(getSheetRef(), notify);
			}
		}
	}

	protected void writeRecord(RecordWriter writer, int index) throws Exception
	{
		// A criteria with no conditions writes no record at all.
		if (firstCondition.valueType == 0 && secondCondition.valueType == 0)
		{
			return;
		}
		writer.startRecord(158);
		writer.writeShort((short) index);
		int options = 0;
		if (!invert)
		{
			options |= 1;
		}
		if (extended)
		{
			options |= 16;
			if (topFlag)
			{
				options |= 32;
			}
			if (bottomFlag)
			{
				options |= 64;
			}
			// Shifts flags into bits 7 to 15 and masks with 65408, so for example flags 10 becomes
			// 1280.
			options |= ((flags << 7) & 65408);
		}
		else
		{
			// Outside the extended form, bits 4 and 8 mark a first or second condition whose
			// operator is 2.
			if (firstCondition.valueType != 0 && firstCondition.operator == 2)
			{
				options |= 4;
			}
			if (secondCondition.valueType != 0 && secondCondition.operator == 2)
			{
				options |= 8;
			}
		}
		writer.writeShort((short) options);
		int len1 = writeCondition(writer, firstCondition);
		int len2 = writeCondition(writer, secondCondition);
		// The texts follow both blocks, matching the order in which readRecord reads them.
		if (len1 > 0)
		{
			writer.beginText();
			writer.writeString(firstCondition.operand.text);
			writer.endText();
		}
		if (len2 > 0)
		{
			writer.beginText();
			writer.writeString(secondCondition.operand.text);
			writer.endText();
		}
		writer.endRecord();
	}

	/**
	 * Returns the value writeString gave for the operand text, which is also stored as the block's
	 * length byte, so writeRecord knows whether to append the text.
	 */
	private int writeCondition(RecordWriter writer, Condition condition) throws Exception
	{
		int len = 0;
		switch (condition.valueType)
		{
			case 0:
			{
				writer.writeZeros(10);
				break;
			}
			case 4:
			{
				writer.writeByte((byte) condition.valueType);
				writer.writeByte((byte) condition.operator);
				writer.writeDouble(condition.operand.number);
				break;
			}
			// These types carry no operand, so it is cleared and the block falls into the string
			// layout below.
			case 10:
			case 12:
			case 14:
			{
				// these types carry no operand; fall through to write an empty string
				condition.operand.clearValue();
			}
			case 6:
			{
				writer.writeByte((byte) condition.valueType);
				writer.writeByte((byte) condition.operator);
				writer.writeZeros(4);
				if (!condition.operand.isEmpty())
				{
					writer.beginText();
					len = writer.writeString(condition.operand.text);
				}
				writer.writeByte((byte) len);
				writer.writeZeros(3);
				break;
			}
			// Mirrors readCondition: a flag byte of 1 followed by the error code, or 0 followed by
			// 1 or 0 for a non-zero value.
			case 8:
			{
				writer.writeByte((byte) condition.valueType);
				writer.writeByte((byte) condition.operator);
				boolean isError = condition.operand.isError();
				writer.writeByte((byte) BoolCodec.toInt(isError));
				writer.writeByte(isError ? (byte) condition.operand.getErrorCode() : (byte) BoolCodec.toInt(condition.operand.isNonZero()));
				writer.writeZeros(6);
				break;
			}
		}
		return len;
	}

	/**
	 * Sorted texts a, a, b, c, c, c leave values a, b, c and return sizes 2, 1, 3. A list of zero
	 * or one value returns its size alone, so an empty list gives a single 0.
	 */
	private int[] computeGroupSizes()
	{
		com.selnotia.util.array.IntList sizes = new com.selnotia.util.array.IntList();
		sizes.ensureCapacity(values.size());
		if (values.size() > 1)
		{
			// collapse runs of entries with the same text, recording each run's length
			for (int j = 0; j < values.size();)
			{
				int start = j;
				CharSink text = getCellValues(j++);
				while (j < values.size() && text.compareText(getSettings(), getCellValues(j), true) == 0)
				{
					++j;
				}
				int n = j - start;
				if (n > 1)
				{
					values.removeRange(start + 1, n - 1);
					// Pulls j back by the number of removed entries so it points just past the
					// kept entry in the shortened list.
					j -= n - 1;
				}
				sizes.add(n);
			}
			sizes.shrink();
		}
		else
		{
			sizes.add(values.size());
		}
		return sizes.toArray();
	}

	private void prepare() throws NoValueException
	{
	}

	protected int getFlags()
	{
		return flags;
	}

	public boolean isAllValues()
	{
		return applied || (firstCondition.valueType == 0 && secondCondition.valueType == 0);
	}

	protected void resetAll() throws NoValueException
	{
		reset(true);
		prepare();
	}

	/**
	 * Operator 2 keeps the given text as a string. Any other operator first tries to evaluate the
	 * text as a value. Null or empty text clears the operand. Both conditions then get their type
	 * and display text, the form becomes non-extended and applied is cleared.
	 */
	private void applyCriteria(int firstOp, int secondOp, String firstValue, String secondValue, boolean logicalOr)
	{
		firstCondition.operator = firstOp;

		if (firstValue != null && firstValue.length() != 0)
		{
			if (firstOp == 2)
			{
				firstCondition.operand.setString(firstValue);
			}
			else
			{
				// keep the text as it is when it does not evaluate to a value
				boolean evaluated = firstCondition.operand.evaluateString(getSettings(), firstValue, null);
				if (!evaluated)
				{
					firstCondition.operand.setString(firstValue);
				}
			}
		}
		else
		{
			firstCondition.operand.clearValue();
		}
		firstCondition.updateType();

		secondCondition.operator = secondOp;
		if (secondValue != null && secondValue.length() != 0)
		{
			if (secondOp == 2)
			{
				secondCondition.operand.setString(secondValue);
			}
			else
			{
				boolean evaluated = secondCondition.operand.evaluateString(getSettings(), secondValue, null);
				if (!evaluated)
				{
					secondCondition.operand.setString(secondValue);
				}
			}
		}
		else
		{
			secondCondition.operand.clearValue();
		}
		secondCondition.updateType();

		firstCondition.buildFormula();
		secondCondition.buildFormula();
		invert = logicalOr;
		extended = false;
		applied = false;
	}

	/**
	 * The first condition always uses operator 2; the second uses operator 2 when a second value
	 * is given and 0 otherwise, and the two are not inverted.
	 */
	public void setCriteria(String firstValue, String secondValue) throws NoValueException
	{
		int op = 2;
		if (secondValue != null)
		{
			op = 2;
		}
		else
		{
			op = 0;
		}
		applyCriteria(2, op, firstValue, secondValue, false);
	}

	public void setCriteriaOps(int firstOp, int secondOp, String firstValue, String secondValue, boolean logicalOr) throws NoValueException
	{
		applyCriteria(firstOp, secondOp, firstValue, secondValue, logicalOr);
	}

	/**
	 * Switches to the extended form with a numeric first condition: operator 6 when topFlag is
	 * set, otherwise 3. Double.parseDouble throws NumberFormatException for text that is not a
	 * number. The second condition is left as it is apart from its display text.
	 */
	public void setNumericCriteria(String value, boolean topFlag, boolean bottomFlag,
				int flags)
	{
		applied = false;
		extended = true;
		if (topFlag)
		{
			firstCondition.operator = 6;
		}
		else
		{
			firstCondition.operator = 3;
		}
		firstCondition.operand.setNumber(Double.parseDouble(value));
		firstCondition.valueType = 4;
		this.topFlag = topFlag;
		this.bottomFlag = bottomFlag;
		this.flags = flags;
		firstCondition.buildFormula();
		secondCondition.buildFormula();
	}

	/**
	 * A whole number prints without a fraction, so 3.0 gives "3" while 2.5 gives "2.5". Values
	 * outside int range do not survive the cast unchanged and print in double form, for example
	 * "1.0E10". Values that are not text, number or bool give null.
	 */
	private String formatValue(CellValue value)
	{
		if (value != null && !value.isEmpty())
		{
			if (value.isText())
			{
				CharSink sb = new CharSink();
				value.writeText(sb, getSettings());
				return sb.toString();
			}
			else if (value.isNumber())
			{
				double db = value.getNumber();
				int in = (int) db;
				if (in == db)
				{
					return String.valueOf(in);
				}
				else
				{
					return String.valueOf(db);
				}
			}
			else if (value.isBool())
			{
				return String.valueOf(value.isNonZero());
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	public String getFirstText()
	{
		return formatValue(firstCondition.operand);
	}

	public String getSecondText()
	{
		return formatValue(secondCondition.operand);
	}

	public int getFirstOperator()
	{
		return firstCondition.operator;
	}

	public int getSecondOperator()
	{
		return secondCondition.operator;
	}

	public boolean isInverted()
	{
		return isInvertSet();
	}

	public boolean hasTopFlag()
	{
		return isTopFlag();
	}

	public boolean hasBottomFlag()
	{
		return isBottomFlag();
	}

	public int getFlagsValue()
	{
		return getFlags();
	}

	public boolean isNoCriteria()
	{
		if (firstCondition.valueType == 0 && secondCondition.valueType == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Rule attached to the sheet for the criteria's range; it accepts a short only when the base
	 * class accepts it and its bit 4 is set.
	 */
	public class ValueRule extends BaseText
	{
		/**
		 * An in-place copy keeps this rule. Otherwise the rule is taken from the filter at the
		 * same index in the copy target's autofilter.
		 */
		public com.selnotia.ss.ObjectRef resolve(CopyInfo info)
		{
			if (info.isInPlace())
			{
				return this;
			}
			else
			{
				return ((com.selnotia.ss.CopyInfo)info).getTarget().getAutoFilter().getFilter(context.indexOf(FilterCriteria.this)).rule;
			}
		}

		protected void onDetach()
		{
			FilterCriteria.this.suspended = true;
		}

		public boolean accepts(short paramShort)
		{
			return (super.accepts(paramShort)) && ((paramShort & 4) != 0);
		}

		ValueRule(SheetContext2 sheetRef)
		{
			super(sheetRef, 0, 0, 0, 0, DEFAULT_MODE, 254);
		}
	}

	/**
	 * Keeps a typed view of the backing array whenever it is replaced, so getRule can index
	 * FilterCriteria entries by column.
	 */
	public static class CriteriaArray extends ArrayStrategy
	{
		private FilterCriteria[] rules;

		protected void setArray(Object[] array)
		{
			super.setArray(array);
			rules = (FilterCriteria[]) array;
		}

		protected FilterCriteria getRule(int column)
		{
			return rules[column];
		}

		public CriteriaArray()
		{
			super(FilterCriteria.class);
		}
	}
}
