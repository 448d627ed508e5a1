package com.selnotia.util;

/**
 * A shared object whose plain copy is made by createInstance and filled by copyFrom, which runs
 * copyBase; a subclass adds its state in either and calls super.
 */
public abstract class SharedObject extends SharedBase
{
	protected SharedObject()
	{
	}

	protected SharedObject(SharedObject source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo)
	{
		copyBase(source, copyInfo);
	}

	/**
	 * Copies the state that the base classes keep.
	 */
	protected void copyBase(Const source, CopyInfo copyInfo)
	{
		super.copyFrom(source, copyInfo);
	}

	/**
	 * Resets the object to its empty state; this class keeps no state of its own.
	 */
	public void clear()
	{
	}
}
