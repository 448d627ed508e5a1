/*
 * Extends the style-level cell format with bold, a boolean underline and an indent, each marked
 * under a defined key. Underline codes 0, 4 and 6 map to three shared LineStyle constants. A
 * nonzero indent and an underline other than none or double clear each other, under the conditions
 * in setIndent and setUnderline.
 */
package com.selnotia.spreadsheet;

import com.selnotia.style.StrategyRegistry;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

public class CellFormat2 extends com.selnotia.style.CellFormat2
{
	private boolean bold;
	private boolean underline2;
	private int indent2;
	
	public static final SequenceKey boldKey = new SequenceKey();
	public static final SequenceKey indentKey = new SequenceKey();
		
	/**
	 * Underline: 0 (the default).
	 */
	public static final LineStyle defaultAlign = new LineStyle(((short) 0));
	/**
	 * Underline: 4.
	 */
	public static final LineStyle centerAlign = new LineStyle(((short) 4));
	/**
	 * Underline: 6.
	 */
	public static final LineStyle rightAlign = new LineStyle(((short) 6));

	// Constructors
	protected CellFormat2(CellFormat2 source, CopyInfo cTable)
	{
		super(source, cTable);
	}

	/**
	 * Constructs a new {@code CellFormat2} with the given registry.
	 */
	public CellFormat2(StrategyRegistry registry)
	{
		super(registry);
	}

	/** Sets the underline to its default. */
	@Override
	public void initDefaults()
	{
		super.initDefaults();
		// Replaces the superclass underline with the code-0 constant.
		super.underline = defaultAlign;
	}

	// Methods
	@Override
	public Mutable newInstance(CopyInfo cTable)
	{
		CellFormat2 result = new CellFormat2(this, cTable);
		return result;
	}

	@Override
	public void copy(Const source, CopyInfo cTable)
	{
		// Copies its own fields before the superclass state; the cast fails unless source is this
		// type.
		CellFormat2 src = (CellFormat2) source;
		this.bold = src.bold;
		this.underline2 = src.underline2;
		this.indent2 = src.indent2;
		
		super.copy(source, cTable);
	}

	public boolean isUnderline()
	{
		return underline2;
	}

	public void setUnderline(boolean underline)
	{
		underline2 = underline;
		// Marks flagKey as defined; there is no separate key for this flag.
		setDefined(flagKey, true);
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
		setDefined(boldKey, true);
	}

	public int getIndent2() {
		return indent2;
	}

	public void setIndent(int indent)
	{
		// Clamps to 0..250, so 300 becomes 250 and -3 becomes 0. A nonzero indent with fillKey
		// defined resets an underline other than none or double to none. That call does not come
		// back here, since none skips the indent reset.
		indent2 = Math.max(0, Math.min(indent, 250));
		setDefined(indentKey, true);
		if (indent2 != 0 && isDefined(fillKey) && underline != styleNone && underline != styleDouble)
		{
			setUnderline(styleNone);
		}
	}

	@Override
	public void setUnderline(LineStyle underline)
	{
		super.setUnderline(underline);
		// Resets a defined nonzero indent to 0 for underlines other than none and double;
		// setIndent(0) stops there because its own check needs a nonzero indent.
		if (underline != styleNone && underline != styleDouble && isDefined(CellFormat2.indentKey) && indent2 != 0)
		{
			setIndent(0);
		}
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Sequence keys that the superclass rejects are ignored.
	 */
	@Override
	public void validateProperty(ValueBase.ValueKind kind) throws XlsException
	{
		try
		{
			super.validateProperty(kind);
		}
		catch(XlsException ex)
		{
			// Only SequenceKey kinds are excused; other failures are rethrown.
			if(!(kind instanceof SequenceKey))
				throw ex;
		}
	}

	@Override
	public LineStyle underlineFromCode(short code) throws XlsException
	{
		switch (code)
		{
		case 0:
			return defaultAlign;
		case 4:
			return centerAlign;
		case 6:
			return rightAlign;
		default:
			// Codes other than 0, 4 and 6 use the superclass mapping.
			return super.underlineFromCode(code);
		}
	}
}
