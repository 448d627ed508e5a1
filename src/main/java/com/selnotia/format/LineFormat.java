package com.selnotia.format;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The format of a line: automatic while the line takes its look from its chart.
 */
public class LineFormat extends AbstractValue
{
	protected boolean automatic;

	public LineFormat()
	{
	}

	protected LineFormat(LineFormat source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new LineFormat(this, copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		automatic = ((LineFormat) source).automatic;
		super.copy(source, copyInfo);
	}

	/**
	 * Back to the format of a new line, set by hand.
	 */
	public void setDefaults()
	{
		automatic = false;
	}

	/**
	 * Checks the settings of the line; a line with no settings beyond its flag has none to check.
	 */
	public void validate()
	{
	}
}
