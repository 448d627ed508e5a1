/*
 * Abstract value type that reports an RgbColor and whether a color is set, and refuses to create
 * instances through newInstance.
 */
package com.selnotia.style;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public abstract class ColorHolder extends AbstractValue
{
	public ColorHolder()
	{
		super();
	}

	protected ColorHolder( ColorHolder format , CopyInfo info )
	{
		super( format , info );
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
		{
		throw new UnsupportedOperationException();
		}

	public abstract RgbColor getColorFormat();

	public abstract boolean isColorSet();
}
