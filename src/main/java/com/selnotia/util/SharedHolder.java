package com.selnotia.util;

/**
 * Holds an item that is created on first use: get creates it through create when none is held.
 * A copy of the holder takes a copy of the item, or the item itself when it is no Const.
 */
public abstract class SharedHolder extends AbstractValue
{
	private Object item;

	/**
	 * Creates the item the first get returns.
	 */
	protected abstract SharedItem create();

	/**
	 * The object that owns the held item, or null.
	 */
	protected SharedConst getOwner()
	{
		return null;
	}

	public Object get()
	{
		if (item == null)
			item = create();
		return item;
	}

	public boolean isPresent()
	{
		return item != null;
	}

	public void set(Object item)
	{
		this.item = item;
	}

	@Override
	public void clear()
	{
		item = null;
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		Object other = ((SharedHolder) source).item;
		item = other instanceof Const ? ((Const) other).clone(copyInfo) : other;
	}
}
