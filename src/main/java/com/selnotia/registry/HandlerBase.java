package com.selnotia.registry;

import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FontOwner;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedBase;

/**
 * A handler of the registry objects of a kind: it is attached to an object, saves the state of
 * the object, and applies or restores it later. Subclasses keep the state of their parts and
 * make and copy instances through doNewInstance and doCopy.
 */
public abstract class HandlerBase extends SharedBase implements HandlerOwner
{
	private final HandlerParent parent;
	private SheetRef attached;

	protected HandlerBase(HandlerParent parent)
	{
		this.parent = parent;
	}

	public FormatEnv getRoot()
	{
		return parent.getRoot();
	}

	/**
	 * The owner of the fonts that the handler makes.
	 */
	public FontOwner getContext()
	{
		return parent.getContext();
	}

	protected abstract Mutable doNewInstance(CopyInfo copyInfo);

	protected abstract void doCopy(Const source, CopyInfo copyInfo);

	@Override
	public Mutable newInstance(CopyInfo copyInfo)
	{
		return doNewInstance(copyInfo);
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		doCopy(source, copyInfo);
	}

	/**
	 * Attaches the handler to the object.
	 */
	public void attach(SheetRef ref)
	{
		attached = ref;
	}

	/**
	 * Detaches the handler from the object, where it is attached to it.
	 */
	public void detach(SheetRef ref)
	{
		if (attached == ref)
			attached = null;
	}

	/**
	 * Writes the saved state back to the object; the base keeps no state of its own.
	 */
	public void applyState(SheetRef ref)
	{
	}

	/**
	 * Saves the state of the object; the base keeps no state of its own.
	 */
	public void saveState(SheetRef ref) throws BadRefException
	{
	}

	/**
	 * Keeps the saved state only where it still matches the object; the base keeps none.
	 */
	public void restoreState(SheetRef ref) throws BadRefException
	{
	}
}
