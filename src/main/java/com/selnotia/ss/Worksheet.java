package com.selnotia.ss;

import com.selnotia.model.Font;
import com.selnotia.util.EngineContext;
import com.selnotia.util.NameRef;
import com.selnotia.util.NumberFormatter;

import java.util.ArrayList;

/**
 * A sheet held by a sheet container: its cells, whether it was deleted, and the bindings that
 * span from it to other sheets.
 */
public class Worksheet
{
	/** Set once the sheet is deleted; lookups by name pass over it. */
	public boolean deleted;

	/** The cells of the sheet; the first cellCount entries are in use. */
	public Cell[] cells = new Cell[0];
	public int cellCount;

	private final ArrayList<SpanBinding> bindings = new ArrayList<>();

	/** The number formats the records of the book refer to by index. */
	private final ArrayList<NumberFormatter> names = new ArrayList<>();

	/** The fonts of the drawing texts of the book. */
	private final ArrayList<Font> fonts = new ArrayList<>();

	private String name;

	/** The engine context of the book, which formats and parses its values. */
	private EngineContext book;

	/** The depth of nested beginUpdate calls. */
	private int updateDepth;

	/** The container that holds the sheet, or null before it is added to one. */
	private SheetContainer context;

	public boolean hasCells()
	{
		return cellCount > 0;
	}

	/**
	 * Adds the cell after the cells of the sheet.
	 */
	public void addCell(Cell cell)
	{
		if (cellCount == cells.length)
		{
			Cell[] grown = new Cell[Math.max(8, cells.length * 2)];
			System.arraycopy(cells, 0, grown, 0, cellCount);
			cells = grown;
		}
		cells[cellCount++] = cell;
	}

	/**
	 * Records a binding that spans from this sheet to the other one.
	 */
	public void linkBinding(Worksheet other, SpanBinding binding)
	{
		if (other != this && !bindings.contains(binding))
			bindings.add(binding);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Whether the name is the sheet's, ignoring case.
	 */
	public boolean matchesName(NameRef ref, boolean checkHidden)
	{
		return ref != null && name != null && ref.matches(name);
	}

	public EngineContext getBook()
	{
		return book;
	}

	public void setBook(EngineContext book)
	{
		this.book = book;
	}

	/**
	 * The number format of the book equal to name, which is added when there is none; an added
	 * format takes the next index.
	 */
	public NumberFormatter addName(NumberFormatter name)
	{
		for (NumberFormatter existing : names)
			if (existing.equals(name))
				return existing;
		name.setLegacyNewIndex(names.size());
		names.add(name);
		return name;
	}

	/**
	 * The number format at the index, or null.
	 */
	public NumberFormatter getName(int index)
	{
		return index >= 0 && index < names.size() ? names.get(index) : null;
	}

	public int getNameCount()
	{
		return names.size();
	}

	/**
	 * The font of the book with the name and size of font, which is added when there is none.
	 */
	public Font addFont(Font font)
	{
		for (Font existing : fonts)
		{
			String name = existing.getName();
			if ((name == null ? font.getName() == null : name.equals(font.getName())) && existing.getSize() == font.getSize())
				return existing;
		}
		fonts.add(font);
		return font;
	}

	/**
	 * The container that holds the sheet, or null.
	 */
	public SheetContainer getContext()
	{
		return context;
	}

	public void setContext(SheetContainer context)
	{
		this.context = context;
	}

	/**
	 * Starts a batch of changes; each call is paired with endUpdate.
	 */
	public void beginUpdate()
	{
		updateDepth++;
	}

	public void endUpdate()
	{
		if (updateDepth > 0)
			updateDepth--;
	}
}
