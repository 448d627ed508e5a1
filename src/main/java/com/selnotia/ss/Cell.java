package com.selnotia.ss;

import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

/**
 * A cell of a sheet and the value it holds. The low bits of typeFlags give the kind of value
 * (as CellValue numbers them: 0 empty, 1 number, 2 text, 3 boolean, 4 error); the bits from 12 up
 * give the sub-type of the cell, which is 2 or more for a formula cell.
 */
public class Cell extends MutableBase
{
	static final short EMPTY = 0;
	static final short NUMBER = 1;
	static final short TEXT = 2;
	static final short BOOLEAN = 3;
	static final short ERROR = 4;

	private static final int KIND_MASK = 0x0FFF;

	protected short typeFlags;

	public Sheet sheet;
	public CellFormat format;

	/** The number of a number cell; 1 or 0 for a boolean cell. */
	public double number;

	/** The text of a text cell. */
	public String text;

	private short errorCode;

	/** The calculation stamp of the last change of the value. */
	private int stamp;

	/** The rank that recalculation gives the cell. */
	private int rank;

	public Cell(Sheet sheet, CellFormat format)
	{
		this.sheet = sheet;
		this.format = format;
	}

	protected Cell(Cell source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new Cell(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		Cell cell = (Cell) source;
		sheet = cell.sheet;
		format = cell.format;
		typeFlags = cell.typeFlags;
		number = cell.number;
		text = cell.text;
		errorCode = cell.errorCode;
		stamp = cell.stamp;
		rank = cell.rank;
	}

	/**
	 * Takes the value of another cell in a copy between sheets.
	 */
	protected void setValueFrom(Cell from, CopyContext context)
	{
		typeFlags = from.typeFlags;
		number = from.number;
		text = from.text;
		errorCode = from.errorCode;
	}

	/**
	 * Takes the value, keeping the sub-type of the cell.
	 */
	protected void setValue(CellValue value)
	{
		short kind = value.getType();
		typeFlags = (short) ((typeFlags & ~KIND_MASK) | kind);
		number = value.number;
		text = kind == TEXT ? String.valueOf(value.text) : null;
		errorCode = kind == ERROR ? value.getErrorCode() : 0;
	}

	/**
	 * Marks the objects that the cell refers to as used; a value cell refers to none besides its
	 * format.
	 */
	public void markUsed(boolean ignoreOnlyResult, boolean ignoreSingleRef)
	{
	}

	/**
	 * Drops the value and the format of the cell.
	 */
	public void release()
	{
		typeFlags = (short) (typeFlags & ~KIND_MASK);
		text = null;
		format = null;
	}

	protected final int getKind()
	{
		return typeFlags & KIND_MASK;
	}

	public int getSubType()
	{
		return (typeFlags >>> 12) & 0xF;
	}

	public boolean isFormula()
	{
		return getSubType() >= 2;
	}

	@Override
	public boolean isEmpty()
	{
		return getKind() == EMPTY;
	}

	public boolean isNumber()
	{
		return getKind() == NUMBER;
	}

	public boolean isText()
	{
		return getKind() == TEXT;
	}

	public boolean isBoolean()
	{
		return getKind() == BOOLEAN;
	}

	public boolean isError()
	{
		return getKind() == ERROR;
	}

	public short getErrorCode()
	{
		return errorCode;
	}

	public int getStamp()
	{
		return stamp;
	}

	public void setStamp(int stamp)
	{
		this.stamp = stamp;
	}


	public void setRank(int rank)
	{
		this.rank = rank;
	}
}
