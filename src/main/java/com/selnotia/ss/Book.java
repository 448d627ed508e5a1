package com.selnotia.ss;

import com.selnotia.SpreadsheetView;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetPrintJob;
import com.selnotia.util.EngineContext;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A workbook as formulas and the spreadsheet component see it: its sheets, the names defined in
 * it and on its sheets, its calculator, and the view model and sheet container
 * that show and hold it.
 */
public class Book
{
	/** 1 when formulas of the book may call add-in functions. */
	public int addinMode;

	/** The calculator of the book's formulas. */
	public Calculator calc;

	private final SheetModel model;
	private final SheetController container;
	private final ViewDocument document = new ViewDocument();
	private final ArrayList<CellFormat> styles = new ArrayList<>();
	private final ArrayList<Sheet> sheets = new ArrayList<>();
	private final HashMap<String, DefinedName> globalNames = new HashMap<>();
	private final HashMap<Sheet, HashMap<String, DefinedName>> sheetNames = new HashMap<>();
	private boolean readOnly;

	public Book(SheetModel model, SheetController container)
	{
		this.model = model;
		this.container = container;
	}

	public SheetModel getModel()
	{
		return model;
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
	 * The number of rows of the workbook's sheet that the view shows, up to the last that holds
	 * cells.
	 */
	public int getRowCount()
	{
		return model.getShownSheet().getLastRow() + 1;
	}

	/**
	 * The number of columns of the workbook's sheet that the view shows, up to the last that
	 * holds cells.
	 */
	public int getColCount()
	{
		return model.getShownSheet().getLastCol() + 1;
	}

	/**
	 * The document that the view shows.
	 */
	public ViewDocument getDocument()
	{
		return document;
	}

	/**
	 * The sheet whose listeners are told of the events of the view.
	 */
	public Sheet getEventSource()
	{
		return getSheet();
	}

	/**
	 * Reads the workbook file into the workbook of the sheet that the view shows, under the
	 * book's engine context, as the reads of a file into a book are made.
	 */
	public void open(String fileName) throws NoValueException
	{
		EngineContext context = getSheet().getWorkbook().getContext();
		context.startBatch();
		try
		{
			getSheet().getWorkbook().loadFile(fileName);
		}
		catch (IOException e)
		{
			throw new NoValueException(e.toString());
		}
		catch (XlsException e)
		{
			throw toNoValue(e);
		}
		finally
		{
			context.endBatch();
		}
		getSheet().setFileName(fileName);
		fireLoad();
	}

	/**
	 * Reads the workbook from the bytes into the workbook of the sheet that the view shows, and
	 * returns the file type read.
	 */
	public short loadBytes(byte[] data) throws NoValueException, IOException
	{
		int type;
		EngineContext context = getSheet().getWorkbook().getContext();
		context.startBatch();
		try
		{
			type = getSheet().getWorkbook().readStream(new ByteArrayInputStream(data));
		}
		catch (XlsException e)
		{
			throw toNoValue(e);
		}
		finally
		{
			context.endBatch();
		}
		fireLoad();
		return (short) type;
	}

	/**
	 * Saves the workbook to the file it was read from, when it has one.
	 */
	public void handleSave()
	{
		String fileName = getSheet().getFileName();
		Workbook workbook = getSheet().getWorkbook();
		if (fileName == null || workbook.getSheetCount() == 0)
			return;
		workbook.getContext().startBatch();
		try
		{
			workbook.writeFile(workbook.getSheet(0), fileName, SAVE_TYPE, null, (short) 0);
			getSheet().setModified(false);
		}
		catch (IOException | XlsException e)
		{
			throw new IllegalStateException("Save failed: " + fileName, e);
		}
		finally
		{
			workbook.getContext().endBatch();
		}
	}

	/**
	 * Prints the workbook with the printer job, or the default one; promptDialog first lets the
	 * user choose the printer and settings, and a cancelled dialog prints nothing.
	 */
	public void print(boolean promptDialog, PrinterJob printerJob, PrintRequestAttributeSet aset)
			throws NoValueException
	{
		PrinterJob job = printerJob != null ? printerJob : PrinterJob.getPrinterJob();
		if (promptDialog && !(aset != null ? job.printDialog(aset) : job.printDialog()))
			return;
		Workbook workbook = getSheet().getWorkbook();
		try
		{
			new SheetPrintJob(new com.selnotia.Book(workbook, workbook.getContext()), job, 0).print(aset);
		}
		catch (XlsException e)
		{
			throw toNoValue(e);
		}
		for (SpreadsheetView.ViewListener listener : model.getListeners())
			listener.onPrint();
	}

	/**
	 * The range that the reference names, such as "A1:D4", "B2" or "Sheet1!$A$1:$C$3".
	 */
	public Range getRange(String rangeName) throws NoValueException
	{
		String text = rangeName.trim();
		int bang = text.lastIndexOf('!');
		if (bang >= 0)
			text = text.substring(bang + 1);
		int colon = text.indexOf(':');
		int[] first = parseCell(colon >= 0 ? text.substring(0, colon) : text, rangeName);
		int[] last = colon >= 0 ? parseCell(text.substring(colon + 1), rangeName) : first;
		return new Range(Math.min(first[0], last[0]), Math.min(first[1], last[1]), Math.max(first[0], last[0]),
				Math.max(first[1], last[1]));
	}

	/**
	 * The row and column of a cell reference such as "B2" or "$B$2".
	 */
	private static int[] parseCell(String ref, String rangeName) throws NoValueException
	{
		String text = ref.trim().replace("$", "").toUpperCase();
		int i = 0;
		int col = 0;
		while (i < text.length() && text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
			col = col * 26 + (text.charAt(i++) - 'A' + 1);
		if (i == 0 || i == text.length())
			throw new NoValueException("InvalidReference " + rangeName);
		int row;
		try
		{
			row = Integer.parseInt(text.substring(i));
		}
		catch (NumberFormatException e)
		{
			throw new NoValueException("InvalidReference " + rangeName);
		}
		if (row < 1)
			throw new NoValueException("InvalidReference " + rangeName);
		return new int[] { row - 1, col - 1 };
	}

	public void selectCell(int row, int col) throws NoValueException
	{
		if (row < 0 || col < 0)
			throw new NoValueException("InvalidArgument");
		model.select(new Range(row, col, row, col));
	}

	public void selectRange(String rangeName) throws NoValueException
	{
		model.select(getRange(rangeName));
	}

	/**
	 * Recalculates the workbook under its engine context, so that no background pass runs beside,
	 * and tells the listeners of the view.
	 */
	public void recalcAll() throws NoValueException
	{
		EngineContext context = getSheet().getWorkbook().getContext();
		context.startBatch();
		try
		{
			getSheet().getWorkbook().calculateAll();
		}
		catch (XlsException e)
		{
			throw toNoValue(e);
		}
		finally
		{
			context.endBatch();
		}
		for (SpreadsheetView.ViewListener listener : model.getListeners())
			listener.onRecalc(true);
	}

	/**
	 * The index of the style of the row: the place of the format of its first cell among the
	 * formats met so far, from 1; 0 for a row without a formatted cell.
	 */
	public int getStyleIndex(int row) throws NoValueException
	{
		if (row < 0)
			throw new NoValueException("InvalidArgument");
		Row r = getSheet().getRow(row);
		if (r == null)
			return 0;
		for (int col = 0; col <= r.getLastCol(); col++)
		{
			Cell cell = r.cells[col];
			if (cell != null && cell.format != null)
			{
				int index = styles.indexOf(cell.format);
				if (index < 0)
				{
					styles.add(cell.format);
					index = styles.size() - 1;
				}
				return index + 1;
			}
		}
		return 0;
	}

	/**
	 * Stores in clip the area, in pixels, that the cells from row1, col1 to row2, col2 take when
	 * drawn, and returns 0.
	 */
	public short exportRange(int row1, int col1, int row2, int col2, Rectangle clip) throws NoValueException
	{
		if (row1 < 0 || col1 < 0 || row2 < row1 || col2 < col1)
			throw new NoValueException("InvalidArgument");
		Workbook workbook = getSheet().getWorkbook();
		new com.selnotia.Book(workbook, workbook.getContext()).computeBounds(row1, col1, row2, col2, clip);
		return 0;
	}

	/**
	 * Repaints the view.
	 */
	public void refresh()
	{
		model.repaint();
	}

	public void repaintAll()
	{
		model.repaint();
	}

	public void refreshLayout()
	{
		model.relayout();
	}

	private void fireLoad()
	{
		model.showSheetView();
		for (SpreadsheetView.ViewListener listener : model.getListeners())
			listener.onLoad();
		model.repaint();
	}

	private static NoValueException toNoValue(XlsException e)
	{
		if (e instanceof NoValueException)
			return (NoValueException) e;
		NoValueException wrapped = new NoValueException(e.getCode());
		wrapped.initCause(e);
		return wrapped;
	}

	/** The file type that a save writes: the type the workbook component saves in. */
	private static final int SAVE_TYPE = 11;
}
