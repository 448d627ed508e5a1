package com.selnotia.util;

/**
 * Character table built from fixed Unicode ranges.
 */
public class UnicodeBlocks extends CharTable
{
	@Override
	protected void onInit()
	{
		loadRange((char) 0x0000, (char) 0x036f, "");
		loadRange((char) 0x1e00, (char) 0x1eff, "");
		loadRange((char) 0x2000, (char) 0x267f, "");
		loadRange((char) 0x2700, (char) 0x27bf, "");
		loadRange((char) 0x2800, (char) 0x28ff, "");
		loadRange((char) 0xfb00, (char) 0xfb4f, "");
		loadRange((char) 0xfe20, (char) 0xfe2f, "");
		loadRange((char) 0xfe50, (char) 0xfe6f, "");
		loadRange((char) 0xff00, (char) 0xffef, "");

		loadPrimary("");
		loadSecondary("");
	}

	/**
	 * Whether a sheet name must be quoted in a reference: an empty name, a name that starts with
	 * a digit, holds a character other than a letter, a digit, '_' or '.', or reads as a cell
	 * reference such as A1 or R1C1.
	 */
	public boolean needsQuoting(String name)
	{
		if (name == null || name.length() == 0 || Character.isDigit(name.charAt(0)))
			return true;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
				return true;
		}
		return name.matches("(?i)[A-Z]{1,3}[0-9]+") || name.matches("(?i)R[0-9]*C[0-9]*");
	}


	public static UnicodeBlocks getInstance(EngineContext ctx)
	{
		return getInstance(ctx, 0);
	}
	
	public static UnicodeBlocks getInstance(EngineContext ctx, int localeId)
	{
		CellRef ref = null;
		if(localeId == 0)
			localeId = LocaleIdUtil.getFactoryId();
		// unsupported locale ids fall back to a fixed default
		if (!LocaleIdUtil.isSortKindNone(localeId))
		{
			localeId = 1415342;
		}
		if (ctx != null)
			ref = ctx.obtainRef(getDefaultFlags(), localeId, localeId);

		UnicodeBlocks blocks;
		if (ref == null)
		{
			blocks = new UnicodeBlocks();
			blocks.loadTables(localeId);
			if (ctx != null)
				ctx.recycleRef(blocks);
		}
		else
		{
			blocks = (UnicodeBlocks) ref;
		}

		return blocks;
	}
}
