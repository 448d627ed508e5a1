package com.selnotia;

import com.selnotia.formula.Operand;

/**
 * Argument is used as formula argument.  If the class is cell reference, its reference values
 * are kept and can be retrieved through <code>isCell()</code>
 */
public class Argument
{
	/**
	 * Every accessor delegates to this value, so a null cv makes each of them throw
	 * NullPointerException.
	 */
	private Operand calcValue;

	/**
	 * The value is kept by reference, so later changes to cv show through this Argument.
	 */
	public Argument(Operand cv)
	{
		calcValue = cv;
	}

	/**
	 * Returns the wrapped object itself rather than a copy, so changes made through it affect
	 * every accessor here.
	 */
	public Operand getCalcValue()
	{
		return calcValue;
	}

	/**
	 * True if this Argument represents single cell
	 *
	 * @return boolean
	 */
	public boolean isCell()
	{
		// isCell, isRange, isLogical, isNumber and isText are all answered by the wrapped value.
		// This class adds no rules of its own.
		return calcValue.isCell();
	}

	/**
	 * The Sheet is the Sheet this Argument points to.
	 *
	 * @return the sheet of this Argument references
	 */
	public Sheet getSheet()
	{
		return calcValue.getSheet();
	}

	/**
	 * The row1 is the starting row index of this Argument.
	 * For example, the row index is 2 if A2:A5 is referenced.
	 *
	 * @return in
	 */
	public int getRow1()
	{
		return calcValue.getRow1();
	}

	/**
	 * The row2 is the end row index of this Argument.
	 * For example, the row index is 5 if A2:A5 is referenced.
	 *
	 * @return int
	 */
	public int getRow2()
	{
		return calcValue.getRow2();
	}

	/**
	 * The column1 is the starting column index of this Argument
	 * For example,the column index is 0 if A3:B5 is referenced.
	 *
	 * @return int
	 */
	public int getCol1()
	{
		return calcValue.getCol1();
	}

	/**
	 * The column2 is the end column index of this Argument
	 * For example,the column index is 1 if A3:B5 is referenced.
	 *
	 * @return int
	 */
	public int getCol2()
	{
		return calcValue.getCol2();
	}

	/**
	 * indicate if this referenced cell is a range cell
	 *
	 * @return true if this Argument is a range.
	 */
	public boolean isRange()
	{
		return calcValue.isRange();
	}

	/**
	 * indicate if this referenced cell is a logical value
	 *
	 * @return true if this Argument represents boolean value
	 */
	public boolean isLogical()
	{
		return calcValue.isLogical();
	}


	/**
	 * indicate if this referenced cell is a numeric value
	 *
	 * @return true if this Argument represents numeric value
	 */
	public boolean isNumber()
	{
		return calcValue.isNumber();
	}

	/**
	 * The number of the current CalcValue
	 *
	 * @return the possible numeric value
	 */
	public double getNumber()
	{
		return calcValue.getNumber();
	}

	/**
	 * indicate if the formula represents text
	 *
	 * @return true if the formula represents text
	 */
	public boolean isText()
	{
		return calcValue.isText();
	}

	/**
	 * The string of the current CalcValue
	 *
	 * @return the possible text value
	 */
	public String getText()
	{
		return calcValue.getText();
	}

	/**
	 * The row count of this Argument
	 */
	public int getRowCount()
	{
		return calcValue.getRowCount();
	}

	/**
	 * The column count of this Argument
	 */
	public int getColCount()
	{
		return calcValue.getColCount();
	}
}
