/*
 * Returns a character table for a code page, resolving the page first and then reusing an entry
 * from the workbook or building a new one and handing it to the workbook. The new table's onInit
 * registers nine fixed code-point ranges, then primary and secondary data.
 */
package com.selnotia.util;

public class UnicodeRangeTable extends com.selnotia.util.CharTable
{
	// registers the character ranges handled by this table
	@Override
	protected void onInit()
	{
		loadRange((char)0x0000, (char)0x036f, "");
		loadRange((char)0x1e00, (char)0x1eff, "");
		loadRange((char)0x2000, (char)0x267f, "");
		loadRange((char)0x2700, (char)0x27bf, "");
		loadRange((char)0x2800, (char)0x28ff, "");
		loadRange((char)0xfb00, (char)0xfb4f, "");
		loadRange((char)0xfe20, (char)0xfe2f, "");
		loadRange((char)0xfe50, (char)0xfe6f, "");
		loadRange((char)0xff00, (char)0xffef, "");
		loadPrimary("");
		loadSecondary("");
	}
	public static UnicodeRangeTable getInstance(EngineContext book)
	{
		// A null book passes 0, which the overload replaces with the factory id.
		return getInstance(book, book!=null?book.getVersion():0);
	}
	public static UnicodeRangeTable getInstance(EngineContext book, int codePage)
	{
		if (codePage == 0)
			codePage = LocaleIdUtil.getFactoryId();
		// Every code page that fails isSortKindNone is replaced by one fixed value.
		if (!LocaleIdUtil.isSortKindNone(codePage))
			codePage = 1415342;
		CharTable result = null;
		// reuse a table already cached by the workbook for this code page
		com.selnotia.util.CellRef entry = book!=null?book.obtainRef(getDefaultFlags(), codePage, codePage):null;
		if (entry == null)
		{
			try
			{
				result = new UnicodeRangeTable();
			}
			catch(Throwable e)
			{
				result = new UnicodeRangeTable();
			}
			// With a null book nothing is cached, so each call builds and loads a fresh table.
			result.loadTables(codePage);
			if (book != null)
				book.recycleRef(result);
		}
		else
			result = (UnicodeRangeTable) entry;
		return (UnicodeRangeTable) result;
	}
}
