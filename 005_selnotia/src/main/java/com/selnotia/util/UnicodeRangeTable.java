package com.selnotia.util;

public class UnicodeRangeTable extends com.selnotia.util.RangeTable
{
	// registers the character ranges handled by this table
	@Override
	protected void defineRanges()
	{
		addRange((char)0x0000, (char)0x036f, "");
		addRange((char)0x1e00, (char)0x1eff, "");
		addRange((char)0x2000, (char)0x267f, "");
		addRange((char)0x2700, (char)0x27bf, "");
		addRange((char)0x2800, (char)0x28ff, "");
		addRange((char)0xfb00, (char)0xfb4f, "");
		addRange((char)0xfe20, (char)0xfe2f, "");
		addRange((char)0xfe50, (char)0xfe6f, "");
		addRange((char)0xff00, (char)0xffef, "");
		addCategory("");
		addAlias("");
	}
	public static UnicodeRangeTable getInstance(EngineContext book)
	{
		return getInstance(book, book!=null?book.getCodePage():0);
	}
	public static UnicodeRangeTable getInstance(EngineContext book, int codePage)
	{
		if (codePage == 0)
			codePage = Settings.getDefaultCodePage();
		if (!Settings.isValidCodePage(codePage))
			codePage = 1415342;
		RangeTable result = null;
		// reuse a table already cached by the workbook for this code page
		com.selnotia.util.CacheEntry entry = book!=null?book.findCached(getCacheKey(), codePage, codePage):null;
		if (entry == null)
		{
			try
			{
				result = (UnicodeRangeTable) com.selnotia.util.ObjectFactory.create(UnicodeRangeTable.class, codePage);
			}
			catch(Throwable e)
			{
				result = new UnicodeRangeTable();
			}
			result.initialize(codePage);
			if (book != null)
				book.addCached(result);
		}
		else
			result = (UnicodeRangeTable) entry;
		return (UnicodeRangeTable) result;
	}
}
