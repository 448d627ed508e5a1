package com.selnotia.spreadsheet;

import com.selnotia.formula.RecalcEngine;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ContextSlot;
import com.selnotia.util.EngineContext;

import java.util.ArrayList;

/**
 * The workbooks of one engine context, in the order they joined it, and the formula engine they
 * share: the engine works out the formulas of every workbook here, and references between them
 * are found through it.
 */
public class SheetCollection extends ArrayList<Workbook>
{
	private static final ContextSlot slot = new ContextSlot()
	{
		@Override
		protected Object create(EngineContext context)
		{
			return new SheetCollection(context);
		}
	};

	private final RecalcEngine engine = new RecalcEngine();

	/**
	 * The copy operation that the styles of the workbooks are copied under.
	 */
	private final CopyContext styleSet = new CopyContext();

	/**
	 * The engine that works out the formulas of the workbooks in the background.
	 */
	public final RecalcEngine calculator = engine;

	private final EngineContext context;

	private SheetCollection(EngineContext context)
	{
		this.context = context;
		engine.attach(this, context);
	}

	/**
	 * The workbooks of context, made on first request.
	 */
	public static SheetCollection forContext(EngineContext context)
	{
		return (SheetCollection) slot.get(context);
	}

	public void addSheet(Workbook book)
	{
		if (!contains(book))
			add(book);
	}

	public void removeSheet(Workbook book)
	{
		remove(book);
	}

	public int getSheetCount()
	{
		return size();
	}

	public Workbook getSheet(int index)
	{
		return get(index);
	}

	/**
	 * The workbook whose file name is name, or null.
	 */
	public Workbook findSheet(CharBuffer name)
	{
		for (int i = 0; i < size(); i++)
		{
			Workbook book = get(i);
			if (book.isInBookDir(name, true))
				return book;
		}
		return null;
	}

	/**
	 * The workbook whose book name is path, or null.
	 */
	public Workbook find(String path)
	{
		for (int i = 0; i < size(); i++)
		{
			Workbook book = get(i);
			if (path != null && book.getBookName() != null && context.namesEqual(book.getBookName(), path))
				return book;
		}
		return null;
	}

	public RecalcEngine getFormulaEngine()
	{
		return engine;
	}

	public CopyContext getStyleSet()
	{
		return styleSet;
	}

	/**
	 * The defined names of a workbook changed: the engine binds the names of formulas again.
	 */
	public void notifyBefore()
	{
		engine.markDirty();
	}

	/**
	 * A formula that others refer to was replaced: the engine works out what depends on it.
	 */
	public void notifyAfter()
	{
		engine.markPending();
	}
}
