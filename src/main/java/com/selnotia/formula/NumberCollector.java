package com.selnotia.formula;

/**
 * Collects the numbers of the arguments into row 0 of the grid of an operand, as ValueCollector
 * does, leaving out error values or the cells of hidden rows when AGGREGATE asks for it.
 */
class NumberCollector extends ValueCollector
{
	/**
	 * Collects the numbers of the count arguments from first on into the grid of target; the
	 * walk is that of collectValues of visitor.
	 */
	void collect(Evaluator eval, Operand target, int first, int count, boolean ignoreError, boolean ignoreHidden,
			ExtendedFunction visitor)
	{
		this.operand = target;
		// Empty, text or boolean scalars become numbers before being turned into an array.
		if (target.kind == Operand.VALUE && (target.isEmpty() || target.isText() || target.isBool()))
			target.coerceToNumber(eval);
		target.prepareArray();
		this.store = target.array;
		if (this.store == null)
			this.store = target.createArray();
		this.capacity = this.store.getCapacity(0);
		visitor.collectValues(eval, this, count, first, ignoreError, ignoreHidden);
	}

	/**
	 * Leaves a reference as it was and makes an array a value entry: its grid, one row of the
	 * numbers taken, holds them for the function that reads them, whose result is one value, or a
	 * grid that it makes an array.
	 */
	@Override
	void finish(Operand operand)
	{
		this.store.setDimensions(1, this.size);
		if (this.operand.isArray())
			this.operand.kind = Operand.VALUE;
	}
}
