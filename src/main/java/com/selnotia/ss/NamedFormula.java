/*
 * Pairs a formula head, held as a CellHit, with a name. It can render that formula as text for a
 * given row and column through the sheet's context delegate.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.ss.NullSheetHooks;

public class NamedFormula extends MutableBase implements HitChain
{
	public CellHit formula;

	String name;

	@Override
	public Mutable newInstance(CopyInfo ctx)
	{
		// Ignores ctx; the new instance has no formula or name until copy or setHead fills it.
		return new NamedFormula();
	}

	@Override
	public int compare(Const other)
	{
		// Gives 0 when both formula and name match and 1 otherwise, never a negative value; two
		// nulls count as a match, a null against a non-null does not.
		NamedFormula nf = (NamedFormula) other;
		int result = 0;
		if (this.formula != null && nf.formula != null)
		{
			if (!this.formula.equals(nf.formula))
			{
				result = 1;
			}
		} else if (!(this.formula == null && nf.formula == null))
		{
			result = 1;
		}
		if (this.name != null && nf.name != null)
		{
			if (!this.name.equals(nf.name))
			{
				result = 1;
			}
		} else if (!(this.name == null && nf.name == null))
		{
			result = 1;
		}
		return result;
	}

	@Override
	public void copy(Const original, CopyInfo params)
	{
		NamedFormula form = (NamedFormula) original;
		// params must be a CopyContext, otherwise the cast throws ClassCastException; a null
		// formula stays null.
		this.formula = form.formula == null ? null
				: form.formula.attachScratch((CopyContext) params);
		this.name = form.name;
	}

	public CellHit getHead()
	{
		return formula;
	}

	/**
	 * Returns the head it replaced, which may be null.
	 */
	public CellHit setHead(CellHit hit)
	{
		CellHit old = this.formula;
		this.formula = hit;
		return old;
	}

	String toFormulaString(Worksheet ws, int row, int col,
			NullSheetHooks defaultHooks)
	{
		return formatFormula(ws, this.formula, row, col, defaultHooks);
	}

	/**
	 * A null hit gives null. Otherwise the text is formatted relative to row and col by the
	 * engine of the container that holds the sheet.
	 */
	static String formatFormula(Worksheet ws, CellHit hit, int row, int col,
			NullSheetHooks defaultHooks)
	{
		return hit == null ? null
				: ws.getContext().getDelegate().createResult(hit, ws, null, row, col, null)
						.toString();
	}

}
