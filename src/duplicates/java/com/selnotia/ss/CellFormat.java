/*
 * Adds cell protection (locked, hidden) and an indent level to the base format, and keeps indent
 * and horizontal alignment consistent. A nonzero indent switches an explicitly flagged alignment
 * to left unless it is already left or right. Setting an alignment other than left or right clears
 * a nonzero flagged indent. Each setter also raises its flag, even for false or zero, so the flags
 * record which attributes were given.
 */
package com.selnotia.ss;

import com.selnotia.model.AlignmentFormat;
import com.selnotia.model.FormatBase;
import com.selnotia.model.FormatTable;
import com.selnotia.util.CodedException;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Flagged;
import com.selnotia.util.Mutable;
import com.selnotia.util.UnsupportedKeyException;

public class CellFormat extends FormatBase implements FormatFlags
{
	private boolean locked;

	private boolean hidden;

	private int indent;

	protected CellFormat(CellFormat cellFormat,CopyInfo ctx)
	{
		super(cellFormat,ctx);
	}

	public CellFormat(FormatTable baseFormat)
	{
		super(baseFormat);
	}

	@Override
	public void initDefaults()
	{
		super.initDefaults();
		// Assigned to the field directly, so the overridden setHorizontalAlignment and its indent
		// check do not run here.
		this.horizontal = ALIGN_GENERAL;
		return;
	}

	@Override
	public Mutable newInstance(CopyInfo ctx)
	{
		return new CellFormat(this,ctx);
	}

	@Override
	public void copy(Const from,CopyInfo ctx)
	{
		// from must be a CellFormat; any other Const throws ClassCastException.
		CellFormat cellFormat= (CellFormat)from;
		this.locked = cellFormat.locked;
		this.hidden = cellFormat.hidden;
		this.indent = cellFormat.indent;
		super.copy(from,ctx);
		return;
	}

	public boolean getHidden()
	{
		return this.hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
		setFlag(HIDDEN,true);
		return;
	}

	public boolean getLocked()
	{
		return this.locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
		setFlag(LOCKED,true);
		return;
	}

	public int getIndent()
	{
		return this.indent;
	}

	public void setIndent(int indent)
	{
		// Clamped to 0..250, so 300 becomes 250 and -5 becomes 0.
		this.indent = Math.max(0, Math.min(indent, 250));
		setFlag(INDENT, true);
		if ((this.indent != 0) && (isFlagSet(HORIZONTAL_ALIGNMENT)) && (horizontal != ALIGN_LEFT) && (horizontal != ALIGN_RIGHT))
		{
			// With ALIGN_LEFT the alignment setter's own check fails, so it does not call
			// setIndent back.
			setHorizontalAlignment(ALIGN_LEFT);
		}
	}

	@Override
	public void setHorizontalAlignment(AlignmentFormat.Horizontal vertical)
	{
		super.setHorizontalAlignment(vertical);
		if ((vertical != ALIGN_LEFT) && (vertical != ALIGN_RIGHT) && (isFlagSet(INDENT))
				&& (this.indent != 0))
		{
			// setIndent(0) leaves indent at zero, so its own alignment check fails and the two
			// setters stop here.
			setIndent(0);
		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void checkKey(Flagged.Key key) throws UnsupportedKeyException
	{
		try
		{
			// A key the base rejects is still accepted if it is an alignment key; any other
			// rejection is rethrown.
			super.checkKey(key);
		} catch (UnsupportedKeyException ex)
		{
			if (!(key instanceof AlignmentFormat.Key))
				throw ex;
		}
		return;
	}

	@Override
	public AlignmentFormat.Horizontal toHorizontal(short index) throws CodedException
	{
		// Codes 0, 4 and 6 map to general, fill and center-across; every other code goes to the
		// base mapping.
		switch (index)
		{
			case 0:
				return ALIGN_GENERAL;

			case 4:
				return ALIGN_FILL;

			case 6:
				return ALIGN_CENTER_ACROSS;
		}
		return super.toHorizontal(index);
	}
}
