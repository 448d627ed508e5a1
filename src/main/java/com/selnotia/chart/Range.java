package com.selnotia.chart;

/**
 * A value of a chart series at one point: its number, its index and its kind.
 */
public class Range
{
	private double value;
	private boolean percentage;
	private int index;
	private short kind;

	public double getValue()
	{
		return value;
	}

	/**
	 * Sets the value; percentage tells whether it is a percentage of the series total.
	 */
	public void setValue(double value, boolean percentage, boolean notify)
	{
		this.value = value;
		this.percentage = percentage;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public short getKind()
	{
		return kind;
	}

	public void setKind(short kind)
	{
		this.kind = kind;
	}
}
