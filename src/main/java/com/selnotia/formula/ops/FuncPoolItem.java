package com.selnotia.formula.ops;

import com.selnotia.formula.Evaluator;

/**
 * An evaluator of the pool of a FuncPool.
 */
public class FuncPoolItem extends Evaluator
{
	public FuncPoolItem(FuncPool pool)
	{
		super(pool);
	}
}
