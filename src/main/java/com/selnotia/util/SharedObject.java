package com.selnotia.util;

/**
 * A shared object whose plain copy is made by createInstance and filled by copyFrom, which runs
 * copyBase; a subclass adds its state in either and calls super.
 */
public abstract class SharedObject extends SharedBase
{
	/**
	 * Identifies one state of a shared object; a subclass marks its snapshots with it.
	 */
	public static class Marker
	{
		protected Marker()
		{
		}
	}

	/**
	 * The format environment the object is shared in; null for an object made without one.
	 */
	protected FormatEnv formatEnv;

	protected SharedObject()
	{
	}

	protected SharedObject(FormatEnv formatEnv)
	{
		this.formatEnv = formatEnv;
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
