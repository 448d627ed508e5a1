package com.selnotia.style;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.ValueBase.ValueKind;
import com.selnotia.util.XlsException;

/**
 * Base of the format states that note which of their keys were changed since they were reset,
 * so that only the changed keys are written back. The palette comes from the book when it gives
 * one.
 */
public abstract class StyleBase extends ParameterList
{
	protected StyleBase(StyleBase source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	protected StyleBase(Object book)
	{
		super(book instanceof StrategyRegistry ? (StrategyRegistry) book : null);
	}

	/**
	 * Forgets every change.
	 */
	public void reset()
	{
		resetFill();
	}

	/**
	 * Rejects a key that does not belong to this kind of state.
	 */
	public void setKind(ValueKind kind) throws XlsException
	{
		checkKey(kind);
	}

	public void setKeyFlag(ValueKind key, boolean changed)
	{
		setFlag(key, changed);
	}

	/**
	 * True when the key was changed.
	 */
	public boolean isChanged(ValueKind key)
	{
		return isFlagSet(key);
	}

	/**
	 * True when any key was changed.
	 */
	public boolean isPending()
	{
		return isChanged();
	}

	/**
	 * Brings an indexed colour up to date with the palette.
	 */
	protected void applyColor(RgbColor color)
	{
		refresh(color);
	}
}
