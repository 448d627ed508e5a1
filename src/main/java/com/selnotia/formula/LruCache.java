package com.selnotia.formula;

import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;

/**
 * A function that walks its arguments value by value: reset, then one call for each operand that
 * is not a reference and one for each cell value of the references, then finish writes the
 * result. Each step may be overridden under any of its names.
 */
abstract class LruCache
{
	abstract void reset();

	/** Takes an operand that is not a reference. */
	void evaluate(Evaluator evaluator, Operand value)
	{
		addOperand(evaluator, value);
	}

	void addOperand(Evaluator evaluator, Operand value)
	{
	}

	/** Takes the value of a cell of a reference. */
	void accumulate(EngineContext context, CellValue value)
	{
		addValue(context, value);
	}

	void addValue(EngineContext context, CellValue value)
	{
	}

	final void add(Evaluator evaluator, Operand value)
	{
		evaluate(evaluator, value);
	}

	final void add(EngineContext context, CellValue value)
	{
		accumulate(context, value);
	}

	/** Writes the result into result. */
	void finish(Operand result)
	{
		writeResult(result);
	}

	void writeResult(Operand result)
	{
		storeResult(result);
	}

	void storeResult(Operand result)
	{
	}
}
