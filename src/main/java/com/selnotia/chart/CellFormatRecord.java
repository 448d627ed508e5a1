/*
 * Keeps a label format's flags word, kind and text, each tracked by a FlagBase bit, and checks new
 * flag values against the owning chart sheet. applyFrom merges a LabelFormat in field by field,
 * and writeTo copies only the valid fields back out. Storing flags with bit 0x08 set also turns
 * off auto layout on the owning workbook.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortEnum;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

public class CellFormatRecord extends FlagBase
{
	public static final class FlagId extends ValueBase.ValueKind
	{
		/**
		 * Counter shared by every FlagId; each nextId call returns the next integer, starting at
		 * 0.
		 */
		private static int nextId = 0;

		public int nextId()
		{
			return FlagId.nextId++;
		}
	}

	public static final class FormatKind extends ShortEnum
	{
		public FormatKind(short c)
		{
			super(c);
		}
	}

	public static final FlagId flagsFlag = new FlagId();
	public static final FlagId kindFlag = new FlagId();
	public static final FlagId textFlag = new FlagId();

	/**
	 * Twelve shared kind constants for codes 0 to 11; kindOf returns these instances, so a stored
	 * kind is always one of them.
	 */
	public static final FormatKind kind0 = new FormatKind((short) 0);
	public static final FormatKind kind1 = new FormatKind((short) 1);
	public static final FormatKind kind2 = new FormatKind((short) 2);
	public static final FormatKind kind3 = new FormatKind((short) 3);
	public static final FormatKind kind4 = new FormatKind((short) 4);
	public static final FormatKind kind5 = new FormatKind((short) 5);
	public static final FormatKind kind6 = new FormatKind((short) 6);
	public static final FormatKind kind7 = new FormatKind((short) 7);
	public static final FormatKind kind8 = new FormatKind((short) 8);
	public static final FormatKind kind9 = new FormatKind((short) 9);
	public static final FormatKind kind10 = new FormatKind((short) 10);
	public static final FormatKind kind11 = new FormatKind((short) 11);

	private FormatKind kind;
	private Workbook owner2;
	private ChartSheet context;
	private int flags;
	private String text;

	public CellFormatRecord(ChartSheet context, Workbook owner)
	{
		super(context);
		this.owner2 = owner;
		this.context = context;
	}

	public Mutable newInstance(CopyInfo cci)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(Const from, CopyInfo cci)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Besides the base reset, kind goes back to kind0; flags and text keep their values.
	 */
	public void resetFlags()
	{
		super.resetFlags();
		kind = kind0;
	}

	public FormatKind getKind()
	{
		return kind;
	}

	public String getText()
	{
		return text;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Marks kindFlag through setFlagBoth; writeTo copies the kind only while that bit is valid.
	 */
	public void setAlignment(FormatKind k)
	{
		kind = k;
		setFlagBoth(kindFlag, true);
	}

	public void setText(String s)
	{
		text = s;
		setFlagBoth(textFlag, true);
	}

	/**
	 * Both the ArgumentChecks rule and isFlagAllowed must pass; either failure throws XlsException
	 * before flags change, whereas storeFlags checks nothing.
	 */
	public void setFlags(int flags) throws XlsException
	{
		if (!ArgumentChecks.isValidLabelFlags(flags))
			throw new XlsException("InvalidArgument");
		if (!isFlagAllowed(flags))
			throw new XlsException("InvalidArgument");
		storeFlags(flags);
	}

	public void setKindIndex(short value) throws XlsException
	{
		setAlignment(kindOf(value));
	}

	/**
	 * If bit 0x08 is set, workbook auto layout is switched off; storing flags without that bit
	 * later does not switch it back on.
	 */
	public void storeFlags(int flags)
	{
		this.flags = flags;
		setFlagBoth(flagsFlag, true);
		if ((this.flags & 0x08) != 0)
			owner2.setAutoLayout(false);
	}

	public void validateKind(ValueBase.ValueKind k) throws XlsException
	{
		if (!(k instanceof FlagId))
		{
			throw new XlsException("InvalidArgument");
		}
	}

	/**
	 * Codes outside 0 to 11 throw XlsException; e.g. 3 gives kind3, while 12 or -1 fail.
	 */
	protected FormatKind kindOf(short value) throws XlsException
	{
		switch (value)
		{
		case 0:
			return kind0;
		case 1:
			return kind1;
		case 2:
			return kind2;
		case 3:
			return kind3;
		case 4:
			return kind4;
		case 5:
			return kind5;
		case 6:
			return kind6;
		case 7:
			return kind7;
		case 8:
			return kind8;
		case 9:
			return kind9;
		case 10:
			return kind10;
		case 11:
			return kind11;
		}
		throw new XlsException("InvalidArgument");
	}

	/**
	 * Bit 0x10 needs a bubble-like sheet and bit 0x08 needs a sheet that is not editable, and
	 * other bits pass here; e.g. 0x18 on an editable bubble-like sheet fails because of 0x08.
	 */
	private boolean isFlagAllowed(int value)
	{
		if ((value & 0x10) != 0)
		{
			if (!this.context.isBubbleLike())
				return false;
		}
		if ((value & 0x08) != 0)
		{
			if (this.context.isEditable())
				return false;
		}
		return true;
	}

	/**
	 * A field already marked changed keeps its bit set only if it was valid and equals the other
	 * format's value; an untouched field takes the other's value. Flags are handled first, so a
	 * bad alignment throwing from kindOf leaves the flags already stored.
	 */
	void applyFrom(LabelFormat other) throws XlsException
	{
		if (isChangedBit(flagsFlag))
			setFlagBoth(flagsFlag, isValidBit(flagsFlag) && flags == other.flags);
		else
			storeFlags(other.flags);

		if (isChangedBit(kindFlag))
			setFlagBoth(kindFlag, isValidBit(kindFlag) && kind.getValue() == other.alignment);
		else
			setAlignment(kindOf(other.alignment));

		if (isChangedBit(textFlag))
			setFlagBoth(textFlag, isValidBit(textFlag) && other.separatorEquals(text));
		else
			setText(other.separator);
	}

	/**
	 * Flags are narrowed to short, so bits above 16 are dropped; writing the kind also marks the
	 * owner's sheet info dirty when the owner has a chart.
	 */
	void writeTo(LabelFormat to)
	{
		if (isValidBit(flagsFlag))
			to.flags = (short) flags;
		if (isValidBit(kindFlag))
		{
			to.alignment = kind.getValue();
			if (to.owner.hasChart())
				to.owner.getSheetInfo().setDirty(true);
		}
		if (isValidBit(textFlag))
			to.separator = text;
	}
}
