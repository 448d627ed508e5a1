package com.selnotia.util;

/**
 * Base of the objects that other objects of a workbook share: copied once per copy operation,
 * through createCopy and copyState. A subclass may hook the copy under the names createView or
 * createInstance (the empty instance), copyBase (its own state) and copyInto (the state shared
 * with the source), and its disposal under disposeInternal and release.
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

	@Override
	protected Mutable createCopy(CopyInfo copyInfo)
	{
		return createView(copyInfo);
	}

	/**
	 * The empty instance that the copy fills.
	 */
	protected Mutable createView(CopyInfo copyInfo)
	{
		return createInstance(copyInfo);
	}

	protected Mutable createInstance(CopyInfo copyInfo)
	{
		return copy(copyInfo);
	}

	/**
	 * A new object for the copy of this one in copyInfo.
	 */
	public Mutable copy(CopyInfo copyInfo)
	{
		return newCopy(copyInfo);
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo)
	{
		copyBase(source, copyInfo);
	}

	/**
	 * Copies the state of source into this object.
	 */
	protected void copyBase(Const source, CopyInfo copyInfo)
	{
		copyState(source, copyInfo);
	}

	@Override
	protected void copyShared(SharedConst source, CopyInfo copyInfo, boolean deep)
	{
		copyInto(source, copyInfo, deep);
	}

	/**
	 * Takes over the state shared with source; clearOld tells whether the old state is dropped.
	 */
	protected void copyInto(SharedConst source, CopyInfo copyInfo, boolean clearOld)
	{
	}

	@Override
	public void dispose()
	{
		disposeInternal();
	}

	/**
	 * Releases what the object holds when it is disposed.
	 */
	protected void disposeInternal()
	{
		release();
	}

	public void release()
	{
		clear();
	}

	/**
	 * The counterpart of this object in the copy operation: its shared copy.
	 */
	protected final Object resolveCopy(CopyInfo copyInfo)
	{
		return DeepCopy.copyOf(this, copyInfo);
	}
}
