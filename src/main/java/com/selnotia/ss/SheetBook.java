package com.selnotia.ss;

import com.selnotia.border.PageSetup;
import com.selnotia.border.SheetInfo;
import com.selnotia.pool.DrawingId;
import com.selnotia.pool.SheetSettings;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatOptions;

import java.util.HashMap;

/**
 * The book the sheets of a view belong to, as the sheets read it: its page setup, view, sheet
 * settings and sheet information, the format environment, and the drawings by id.
 */
public class SheetBook
{
	private final HashMap<DrawingId, DrawingEntry> drawings = new HashMap<DrawingId, DrawingEntry>();
	private FormatEnv formatEnv;
	private PageSetup pageSetup = new PageSetup();
	private FormatOptions view;
	private SheetSettings sheetSettings = new SheetSettings();
	private SheetInfo sheetInfo = new SheetInfo();

	public SheetBook(FormatEnv formatEnv)
	{
		this.formatEnv = formatEnv;
	}

	public FormatEnv getFormatEnv()
	{
		return formatEnv;
	}

	public void setFormatEnv(FormatEnv formatEnv)
	{
		this.formatEnv = formatEnv;
	}

	public PageSetup getPageSetup()
	{
		return pageSetup;
	}

	public void setPageSetup(PageSetup pageSetup)
	{
		this.pageSetup = pageSetup;
	}

	public FormatOptions getView()
	{
		return view;
	}

	public void setView(FormatOptions view)
	{
		this.view = view;
	}

	public SheetSettings getSheetSettings()
	{
		return sheetSettings;
	}

	public void setSheetSettings(SheetSettings sheetSettings)
	{
		this.sheetSettings = sheetSettings;
	}

	public SheetInfo getSheetInfo()
	{
		return sheetInfo;
	}

	public void setSheetInfo(SheetInfo sheetInfo)
	{
		this.sheetInfo = sheetInfo;
	}

	public void addDrawing(DrawingEntry entry)
	{
		drawings.put(entry.getId(), entry);
	}

	/**
	 * The drawing of the book with the id, or null.
	 */
	public DrawingEntry findDrawing(DrawingId id)
	{
		return drawings.get(id);
	}

	/**
	 * The page setup as this book holds it. The book keeps page setups in the form they are given,
	 * so the setup is returned as it is.
	 */
	public PageSetup convertPageSetup(PageSetup pageSetup)
	{
		return pageSetup;
	}

	/**
	 * The view as this book holds it; views are kept in the form they are given.
	 */
	public FormatOptions convertView(FormatOptions view)
	{
		return view;
	}
}
