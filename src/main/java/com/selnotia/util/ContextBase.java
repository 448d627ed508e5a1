package com.selnotia.util;

/**
 * Base of the objects that other objects of a workbook share: copied once per copy operation,
 * through createCopy and copyState.
 */
public class ContextBase extends SharedBase
{
	public ContextBase()
	{
	}

	protected ContextBase(ContextBase source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}
}
