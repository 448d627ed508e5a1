package com.selnotia.ss;

/**
 * A column of a table part: its id, name and unique name, the query table field it takes its
 * values from, the label and function of its totals row, its calculated column formula and any
 * raw XML kept for it.
 */
public class TableColumn
{
	/**
	 * XML of the column kept as it was read, written back inside the tableColumn element.
	 */
	public String rawXml;

	private int id;
	private String name;
	private String uniqueName;
	private String queryTableFieldId;
	private String totalsRowLabel;
	private String totalsRowFunction;
	private String formula;
	private Formula totalsRowFormula;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public void setUniqueName(String uniqueName)
	{
		this.uniqueName = uniqueName;
	}

	public String getQueryTableFieldId()
	{
		return queryTableFieldId;
	}

	public void setQueryTableFieldId(String queryTableFieldId)
	{
		this.queryTableFieldId = queryTableFieldId;
	}

	public String getTotalsRowLabel()
	{
		return totalsRowLabel;
	}

	public void setTotalsRowLabel(String totalsRowLabel)
	{
		this.totalsRowLabel = totalsRowLabel;
	}

	/**
	 * The name of the totals row function: none, average, count, countNums, max, min, sum,
	 * stdDev, var or custom.
	 */
	public String getTotalsRowFunction()
	{
		return totalsRowFunction;
	}

	public void setTotalsRowFunction(String totalsRowFunction)
	{
		this.totalsRowFunction = totalsRowFunction;
	}

	/**
	 * The text of the calculated column formula, or null.
	 */
	public String getFormula()
	{
		return formula;
	}

	public void setFormula(String formula)
	{
		this.formula = formula;
	}

	/**
	 * The formula of a custom totals row function, or null.
	 */
	public Formula getTotalsRowFormula()
	{
		return totalsRowFormula;
	}

	public void setTotalsRowFormula(Formula totalsRowFormula)
	{
		this.totalsRowFormula = totalsRowFormula;
	}
}
