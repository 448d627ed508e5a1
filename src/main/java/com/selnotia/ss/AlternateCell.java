package com.selnotia.ss;

/**
 * A cell of a sheet that holds a formula in place of its value.
 */
public class AlternateCell
{
	private Formula formula;

	public AlternateCell(Formula formula)
	{
		this.formula = formula;
	}

	public Formula getFormula()
	{
		return formula;
	}

	public void setFormula(Formula formula)
	{
		this.formula = formula;
	}
}
