package com.selnotia.ss.pivotcache;

/**
 * A test that a range condition stands for: an operator and the values it compares with.
 */
public class Condition
{
	private final int operator;
	private final Object[] values;

	public Condition(int operator, Object[] values)
	{
		this.operator = operator;
		this.values = values;
	}

	public int getOperator()
	{
		return operator;
	}

	public Object[] getValues()
	{
		return values;
	}
}
