/*
 * Runs the base aggregate into cells[x] and squares a numeric result, so 3 becomes 9.
 */
package com.selnotia.formula;

class SquaringOp extends AggregateOp
{

	@Override
	public void evaluate(Evaluator e, Operand[] cells, int x)
	{
		super.evaluate(e, cells, x);
		Operand d = cells[x];
		if (d.isNumber())
			d.number = d.number * d.number;
	}
}
