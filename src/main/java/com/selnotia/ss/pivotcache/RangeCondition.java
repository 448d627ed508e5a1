package com.selnotia.ss.pivotcache;

/**
 * A condition on the rows or cells of a range that a pivot cache applies: it is evaluated
 * against the records of a sheet and matched against ranges and cells.
 */
public abstract class RangeCondition
{
	/**
	 * The condition this one stands for, or null.
	 */
	abstract Condition getCondition();

	/**
	 * Whether this condition matches filter.
	 */
	abstract boolean matches(RangeCondition filter);

	/**
	 * Applies the condition to the records; returns whether any row took it.
	 */
	abstract boolean evaluate(SheetRecords rec);

	/**
	 * Forgets what earlier evaluations found.
	 */
	abstract void reset();

	abstract boolean matchRange(SheetRecords rec, int headerRow, int rowCount);

	protected abstract boolean isApplicable();

	/**
	 * Whether the result can change without the records changing.
	 */
	abstract boolean isVolatile();

	abstract boolean matchCell(CellContext cex, CellRange.FixedCell fixedCell, int offset);
}
