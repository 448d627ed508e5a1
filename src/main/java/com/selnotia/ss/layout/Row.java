package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.CellValue;
import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * The entry that a row collection keeps for one column of its sheet range: where the entry
 * stands on the sheet, whether it is marked, and the conditions it filters its column by.
 */
public class Row
{
	/**
	 * The entries of a row collection, in column order.
	 */
	public static class RowList
	{
		private final ArrayList<Row> rows = new ArrayList<>();

		public int size()
		{
			return rows.size();
		}

		public Row get(int index)
		{
			return rows.get(index);
		}

		public int indexOf(Row row)
		{
			return rows.indexOf(row);
		}

		public void add(Object row)
		{
			rows.add((Row) row);
		}

		public void insert(Row row, int index)
		{
			rows.add(index, row);
		}

		public void clear()
		{
			rows.clear();
		}

		/**
		 * Makes this list hold the entries of the other list.
		 */
		public void copy(RowList other, CopyInfo state)
		{
			rows.clear();
			rows.addAll(other.rows);
		}
	}

	/**
	 * A condition of the entry: the operator code of the record (0 for none), the comparison
	 * operator and the value compared with.
	 */
	public static class Condition
	{
		public int operatorCode;
		public int operator;
		public final CellValue value = new CellValue();

		public void clear()
		{
			operatorCode = 0;
			operator = 0;
			value.clear();
		}
	}

	/**
	 * The column of the sheet the entry filters.
	 */
	public static class Header
	{
		private int index;

		public int getIndex()
		{
			return index;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}
	}

	/**
	 * The state bits of the drop-down of the entry; bit 1 marks a drop-down that filters.
	 */
	public static class Flags
	{
		private int bits;

		public void set(int bit, boolean on)
		{
			if (on)
				bits |= bit;
			else
				bits &= ~bit;
		}

		public boolean isSet(int bit)
		{
			return (bits & bit) != 0;
		}
	}

	private final RowCollection owner;
	private int row;
	private int col;
	private boolean marked;
	private final Condition first = new Condition();
	private final Condition second = new Condition();
	private final Header header = new Header();
	private final Flags flags = new Flags();
	/** Whether both conditions must hold; otherwise either one does. */
	private boolean join;
	/** Top-N mode: the top or bottom topCount items, or percent of them, pass. */
	private boolean custom;
	private boolean descending = true;
	private boolean percent;
	private int topCount = 10;
	/** Set while the entry shows every row. */
	private boolean showAll = true;
	private boolean dirty;

	public Row(RowCollection owner)
	{
		this.owner = owner;
	}

	public Condition getFirstCriteria()
	{
		return first;
	}

	public Condition getSecondCriteria()
	{
		return second;
	}

	public Header getHeader()
	{
		return header;
	}

	public Flags getFlags()
	{
		return flags;
	}

	public boolean getJoin()
	{
		return join;
	}

	/**
	 * Whether the entry filters nothing: it shows every row, or has no condition.
	 */
	public boolean isEmpty()
	{
		return showAll || (first.operatorCode == 0 && second.operatorCode == 0);
	}

	/**
	 * The range the entry filters: the rows of the collection's range in the entry's column.
	 */
	public void fillRange(CellRange3 range)
	{
		CellRange3 current = owner.firstSnapshot();
		if (current != null)
			range.set(current);
		owner.saveState(range);
		range.setColumns(header.getIndex(), header.getIndex());
	}

	/**
	 * The index of the entry's column among the columns of the collection's range.
	 */
	public int getFieldIndex()
	{
		CellRange3 current = owner.firstSnapshot();
		return header.getIndex() - (current != null ? current.getFirstColumn() : 0);
	}

	/**
	 * The column the entry's drop-down stands in.
	 */
	public int computeIndex()
	{
		return col;
	}

	/**
	 * Marks the entry's rows as to be worked out again.
	 */
	public void reset()
	{
		dirty = true;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Drops the conditions: the entry shows every row again.
	 */
	public void refresh()
	{
		custom = false;
		descending = true;
		percent = false;
		topCount = 10;
		join = false;
		showAll = true;
		first.clear();
		second.clear();
		dirty = true;
	}

	/**
	 * Reads the conditions of the entry from an AUTOFILTER record, after its index. Flag bit 1
	 * marks the conditions as alternatives, 0x10 top-N mode, 0x20 descending, 0x40 percent, and
	 * bits 7 to 15 hold the count.
	 */
	public void read(RecordReader reader) throws Exception
	{
		short bits = reader.readShort();
		int length1 = readCondition(reader, first);
		int length2 = readCondition(reader, second);
		if (length1 > 0)
			first.value.setString(reader.readString(length1));
		if (length2 > 0)
			second.value.setString(reader.readString(length2));
		custom = (bits & 0x10) != 0;
		if (custom)
		{
			descending = (bits & 0x20) != 0;
			percent = (bits & 0x40) != 0;
			topCount = (bits & 0xFF80) >> 7;
		}
		join = (bits & 1) == 0;
		showAll = false;
	}

	/**
	 * Reads the ten bytes of a condition; for text, the length of the text that follows the
	 * record is returned, else 0.
	 */
	private static int readCondition(RecordReader reader, Condition condition) throws Exception
	{
		int length = 0;
		condition.operatorCode = reader.readByte();
		condition.operator = reader.readByte();
		switch (condition.operatorCode)
		{
		case 2:
			condition.value.setNumber(reader.readRk());
			reader.skip(4);
			condition.operatorCode = 4;
			break;
		case 4:
			condition.value.setNumber(reader.readDouble());
			break;
		case 6:
			reader.skip(4);
			length = reader.readUByte();
			reader.skip(3);
			break;
		case 8:
			if (reader.readByte() == 0)
				condition.value.setBoolean(reader.readByte() == 1);
			else
				condition.value.setError(reader.readByte());
			reader.skip(6);
			break;
		default:
			reader.skip(8);
			break;
		}
		return length;
	}

	/**
	 * Writes the entry as an AUTOFILTER record (158) with its index; an entry without conditions
	 * writes nothing.
	 */
	public void write(RecordWriter writer, int index) throws Exception
	{
		if (first.operatorCode == 0 && second.operatorCode == 0)
			return;
		writer.startRecord(158);
		writer.writeShort((short) index);
		int bits = 0;
		if (!join)
			bits |= 1;
		if (custom)
		{
			bits |= 0x10;
			if (descending)
				bits |= 0x20;
			if (percent)
				bits |= 0x40;
			bits |= (topCount << 7) & 0xFF80;
		}
		else
		{
			if (first.operatorCode != 0 && first.operator == 2)
				bits |= 4;
			if (second.operatorCode != 0 && second.operator == 2)
				bits |= 8;
		}
		writer.writeShort((short) bits);
		int length1 = writeCondition(writer, first);
		int length2 = writeCondition(writer, second);
		if (length1 > 0)
			writer.writeString(first.value.text.toString());
		if (length2 > 0)
			writer.writeString(second.value.text.toString());
		writer.endRecord();
	}

	private static int writeCondition(RecordWriter writer, Condition condition)
	{
		int length = 0;
		switch (condition.operatorCode)
		{
		case 0:
			writer.writeBytes(new byte[10]);
			break;
		case 4:
			writer.writeByte((byte) condition.operatorCode);
			writer.writeByte((byte) condition.operator);
			writer.writeDouble(condition.value.number);
			break;
		case 10:
		case 12:
		case 14:
			condition.value.setEmpty();
			// fall through: written as text of length 0
		case 6:
			writer.writeByte((byte) condition.operatorCode);
			writer.writeByte((byte) condition.operator);
			writer.writeBytes(new byte[4]);
			if (!condition.value.isEmpty())
				length = condition.value.text.length();
			writer.writeByte((byte) length);
			writer.writeBytes(new byte[3]);
			break;
		case 8:
			writer.writeByte((byte) condition.operatorCode);
			writer.writeByte((byte) condition.operator);
			boolean error = condition.value.isError();
			writer.writeByte((byte) (error ? 1 : 0));
			writer.writeByte(error ? (byte) condition.value.getErrorCode() : (byte) (condition.value.getBoolean() ? 1 : 0));
			writer.writeBytes(new byte[6]);
			break;
		default:
			break;
		}
		return length;
	}

	/**
	 * Places the entry at the row and column of the sheet.
	 */
	public void setPosition(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	public void setFlag(boolean marked)
	{
		this.marked = marked;
	}
}
