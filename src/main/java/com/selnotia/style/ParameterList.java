package com.selnotia.style;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.ValueBase.ValueKind;
import com.selnotia.util.XlsException;

/**
 * Base of the format records that keep one flag per property. A flag is known once a value has
 * been stored for it, and then holds true or false: merging values that disagree leaves the flag
 * known but false. Indexed colours are refreshed from the registry's palette.
 */
public abstract class ParameterList extends AbstractValue
{
	private final StrategyRegistry registry;

	/** Bits of the flags that were stored at least once. */
	private long knownFlags;

	/** Bits of the flags that hold true. */
	private long valueFlags;

	protected ParameterList(ParameterList source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
		this.registry = source.registry;
	}

	public ParameterList(StrategyRegistry registry)
	{
		this.registry = registry;
	}

	public StrategyRegistry getRegistry()
	{
		return registry;
	}

	public IndexedPalette getPalette()
	{
		IndexedPalette palette = registry != null ? registry.getPalette() : null;
		return palette != null ? palette : new IndexedPalette();
	}

	/**
	 * The palette of the workbook that the record belongs to.
	 */
	public IndexedPalette getWorkbook()
	{
		return getPalette();
	}

	/**
	 * Brings the colour's RGB value up to date with the palette entry of its index.
	 */
	protected void refresh(RgbColor color)
	{
		if (color != null && color.isIndexed() && IndexedPalette.isValidIndex(color.getIndex()))
			color.setRgb(getPalette().getColor(color.getIndex()));
	}

	/**
	 * Forgets every flag.
	 */
	public void resetFill()
	{
		knownFlags = 0;
		valueFlags = 0;
	}

	/**
	 * Forgets every flag; subclasses then put their properties back to their defaults.
	 */
	public void initDefaults()
	{
		resetFill();
	}

	/**
	 * Rejects a key that does not belong to this kind of record.
	 */
	public void checkKey(ValueKind key) throws XlsException
	{
	}

	/**
	 * Rejects a property key that does not belong to this kind of record.
	 */
	public void validateProperty(ValueKind key) throws XlsException
	{
		checkKey(key);
	}

	/**
	 * Stores the flag: it becomes known and holds value.
	 */
	public void setFlag(ValueKind key, boolean value)
	{
		long mask = key.getMask();
		knownFlags |= mask;
		if (value)
			valueFlags |= mask;
		else
			valueFlags &= ~mask;
	}

	public boolean hasFlag(ValueKind key)
	{
		return (knownFlags & key.getMask()) != 0;
	}

	/**
	 * True when a value was stored for the flag.
	 */
	public boolean isTouched(ValueKind key)
	{
		return hasFlag(key);
	}

	public boolean getFlag(ValueKind key)
	{
		return (valueFlags & key.getMask()) != 0;
	}

	/**
	 * True when the flag is known and holds true.
	 */
	public boolean isFlagSet(ValueKind key)
	{
		long mask = key.getMask();
		return (knownFlags & mask) != 0 && (valueFlags & mask) != 0;
	}

	public void setFlagBoth(ValueKind key, boolean value)
	{
		setFlag(key, value);
	}

	public boolean isFlagEnabled(ValueKind key)
	{
		return isFlagSet(key);
	}

	public boolean isValidBit(ValueKind key)
	{
		return isFlagSet(key);
	}

	/**
	 * True when any flag is known.
	 */
	public boolean isChanged()
	{
		return knownFlags != 0;
	}

	public void setDefined(ValueKind key, boolean defined)
	{
		setFlag(key, defined);
	}

	public boolean isDefined(ValueKind key)
	{
		return isFlagSet(key);
	}

	public boolean isAnyDefined()
	{
		return (knownFlags & valueFlags) != 0;
	}

	@Override
	public void clear()
	{
		resetFill();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo)
	{
		ParameterList src = (ParameterList) source;
		this.knownFlags = src.knownFlags;
		this.valueFlags = src.valueFlags;
		super.copy(source, copyInfo);
	}

	/**
	 * Returns 0 when both records hold the same flags and 1 otherwise.
	 */
	@Override
	public int compare(Const other, CopyInfo copyInfo)
	{
		ParameterList src = (ParameterList) other;
		return knownFlags == src.knownFlags && valueFlags == src.valueFlags ? 0 : 1;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(known=0x" + Long.toHexString(knownFlags) + ",set=0x" + Long.toHexString(valueFlags) + ")";
	}
}
