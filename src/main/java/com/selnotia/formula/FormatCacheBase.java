package com.selnotia.formula;

import com.selnotia.util.CellGrid;

/**
 * k-th largest value (LARGE of AGGREGATE): the k-th smallest of the negated values, negated back.
 */
class FormatCacheBase extends KthValueOp
{
	/**
	 * Finds the k-th largest of the values of values[first]; k is values[first + 1], a number or
	 * an array of them, and the result goes to values[first].
	 */
	void collect(Evaluator eval, Operand[] values, int first, boolean ignoreError, boolean ignoreHidden,
			ExtendedFunction visitor)
	{
		evaluateWithVisitor(eval, values, first, ignoreError, ignoreHidden, visitor);
		Operand result = values[first];
		if (result.isError())
			return;
		if (result.isArray()) {
			CellGrid grid = result.array;
			for (int i = 0; i < grid.getRowCount(); i++)
				for (int j = 0; j < grid.getColCount(); j++)
					if (grid.get(i, j).isNumber())
						grid.get(i, j).number = -grid.get(i, j).number;
		} else if (result.isNumber())
			result.number = -result.number;
	}

	@Override
	void accumulate(double d)
	{
		super.accumulate(-d);
	}
}
