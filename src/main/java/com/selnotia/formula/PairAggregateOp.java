package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A function of two arguments of the same size whose values are taken in pairs, one from each
 * argument at the same position. Pairs where either value is not a number are left out; an error
 * value in either argument is the result. The result goes into the first argument.
 */
abstract class PairAggregateOp
{
	/** The number of pairs taken. */
	int count;
	/** The operand that receives the result. */
	Operand result;
	Operand resultCell;

	void reset()
	{
	}

	/** Takes one pair: x from the first argument, y from the second. */
	void accumulatePair(double x, double y)
	{
		addPair(x, y);
	}

	void addPair(double x, double y)
	{
	}

	void finish(Operand result)
	{
		storeResult(result);
	}

	void storeResult(Operand result)
	{
	}

	/**
	 * Runs over the values of values[x] and values[x + 1] and writes the result into values[x].
	 */
	public void evaluate(Evaluator evaluator, Operand[] values, int x)
	{
		Operand first = values[x];
		Operand second = values[x + 1];
		this.result = this.resultCell = first;
		this.count = 0;
		reset();
		List<CellValue> a = valuesOf(first);
		List<CellValue> b = valuesOf(second);
		if (a.size() != b.size())
		{
			first.setError((short) 6);
			return;
		}
		for (int i = 0; i < a.size(); i++)
		{
			CellValue u = a.get(i);
			CellValue v = b.get(i);
			if (u.isError() || v.isError())
			{
				first.setError(u.isError() ? u.getErrorCode() : v.getErrorCode());
				return;
			}
		}
		for (int i = 0; i < a.size(); i++)
		{
			CellValue u = a.get(i);
			CellValue v = b.get(i);
			if (u.isNumber() && v.isNumber())
			{
				this.count++;
				accumulatePair(u.number, v.number);
			}
		}
		first.clearValue();
		finish(first);
	}

	/**
	 * The values of an argument: the cells of a reference or of an array, row by row, or the
	 * argument itself.
	 */
	static List<CellValue> valuesOf(Operand arg)
	{
		List<CellValue> out = new ArrayList<CellValue>();
		if (arg.isRange())
		{
			Evaluator.RangeIterator it = new Evaluator.RangeIterator();
			it.init(arg.sheet, arg.row1, arg.col1, arg.row2, arg.col2);
			for (boolean more = it.first(); more; more = it.next())
			{
				CellValue copy = new CellValue();
				copy.assign(it.value);
				out.add(copy);
			}
		}
		else if (arg.isArray())
		{
			CellGrid grid = arg.getArray();
			for (int r = 0; r < grid.getRows(); r++)
				for (int c = 0; c < grid.getRowLength(r); c++)
					out.add(grid.getCell(r, c));
		}
		else
			out.add(arg);
		return out;
	}
}
