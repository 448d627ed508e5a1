package com.selnotia.ss;

import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.util.BookEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A workbook as formulas and the spreadsheet component see it: its sheets, the names defined in
 * it and on its sheets, its environment and calculator, and the view model and sheet container
 * that show and hold it.
 */
public class Book
{
	/** 1 when formulas of the book may call add-in functions. */
	public int addinMode;

	/** The calculator of the book's formulas. */
	public Calculator calc;

	private final SheetModel model;
	private final SheetContainer container;
	private final ArrayList<Sheet> sheets = new ArrayList<>();
	private final HashMap<String, DefinedName> globalNames = new HashMap<>();
	private final HashMap<Sheet, HashMap<String, DefinedName>> sheetNames = new HashMap<>();
	private BookEnvironment environment;
	private boolean readOnly;

	public Book(SheetModel model, SheetContainer container)
	{
		this.model = model;
		this.container = container;
	}

	public SheetModel getModel()
	{
		return model;
	}


	public BookEnvironment getEnvironment()
	{
		return environment;
	}

	public void setEnvironment(BookEnvironment environment)
	{
		this.environment = environment;
	}

	/**
	 * The sheet that the view shows.
	 */
	public Sheet getSheet()
	{
		return model.getSheet();
	}

	public void addSheet(Sheet sheet)
	{
		sheets.add(sheet);
		sheet.owner = this;
	}

	public Sheet getSheet(int index)
	{
		return sheets.get(index);
	}

	/**
	 * Defines the name on the sheet, or in the whole book where sheet is null.
	 */
	public void addName(String name, Sheet sheet, DefinedName definedName)
	{
		if (sheet == null)
			globalNames.put(name.toUpperCase(), definedName);
		else
			sheetNames.computeIfAbsent(sheet, s -> new HashMap<>()).put(name.toUpperCase(), definedName);
	}

	/**
	 * The name defined in the whole book, or null. Names are compared without case.
	 */
	public DefinedName findGlobalName(String name)
	{
		return globalNames.get(name.toUpperCase());
	}

	/**
	 * The name defined on the sheet, or null.
	 */
	public DefinedName findName(String name, Sheet sheet)
	{
		HashMap<String, DefinedName> names = sheetNames.get(sheet);
		return names != null ? names.get(name.toUpperCase()) : null;
	}

	/**
	 * The name defined on the sheet that the view shows, or else in the whole book; null when
	 * neither defines it.
	 */
	public DefinedName findName(String name)
	{
		DefinedName found = findName(name, getSheet());
		return found != null ? found : findGlobalName(name);
	}

	public boolean canEdit()
	{
		return !readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	/**
	 * The number of rows of the sheet that the view shows that hold cells.
	 */
	public int getRowCount()
	{
		return getSheet().getLastRow() + 1;
	}
}
