package com.selnotia.formula;

import com.selnotia.spreadsheet.Record;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellWriter;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.TextBuffer;

/**
 * Writes the text of a formula. Each token, taken in order, pushes the text of its value on a
 * stack of buffers or joins the texts of its operands, so that the text of the whole formula ends
 * at the bottom of the stack. References are written for the cell at row and col.
 */
public class EvalStack
{
	final RecalcEngine engine;
	/** Link in the engine's pool. */
	EvalStack next;
	/** The stack of texts; top is the index of the last one pushed. */
	public final TextBuffer[] buffers;
	public int top = -1;
	public Workbook book;
	public SheetImpl sheet;
	public ArrayFormula formula;
	/** The cell the formula belongs to. */
	public int row;
	public int col;
	/** Whether references are written in R1C1 form. */
	public boolean r1c1;
	/** Whether relative references are written relative to the cell. */
	public boolean relative;
	/** Set when the formula is written without checking it for changes first. */
	public boolean skipCheck;
	/** The separator of function arguments and of the union operator. */
	public CellWriter separator;
	/** The separators of the columns and of the rows of an array constant. */
	public CellWriter columnSeparator;
	public CellWriter rowSeparator;
	public FormatOptions options;
	/** The record that writes the text of the references, or null. */
	Record target;

	public EvalStack(RecalcEngine engine, TextBuffer[] buffers)
	{
		this.engine = engine;
		this.buffers = buffers;
	}

	public void init(Workbook book, SheetImpl sheet, ArrayFormula formula, int row, int col)
	{
		this.book = book;
		this.sheet = sheet;
		this.formula = formula;
		this.row = row;
		this.col = col;
		this.top = -1;
	}

	/** Sets the record that writes the text of the references; null for none. */
	public void record(Record target)
	{
		this.target = target;
	}

	public int getRow()
	{
		return this.row;
	}

	public int getCol()
	{
		return this.col;
	}

	public int currentRow()
	{
		return this.row;
	}

	public int currentCol()
	{
		return this.col;
	}

	/**
	 * Writes the formula through a RenderContext with the format settings of the book and returns
	 * its text. A maxLength of -1 keeps the whole text; offset is the number of leading characters
	 * of the formula text to leave out.
	 */
	public TextBuffer evaluate(int maxLength, FormatOptions options, int offset)
	{
		this.options = options;
		RenderContext printer = new RenderContext(engine, buffers);
		printer.init(book, sheet, formula, row, col);
		printer.options = options;
		printer.target = this.target;
		printer.r1c1 = this.r1c1;
		printer.relative = this.relative;
		com.selnotia.util.FormatSettings settings = book.getFormatSettings();
		printer.separator = settings.argSeparator;
		printer.columnSeparator = settings.unionSeparator;
		printer.rowSeparator = settings.arraySeparator;
		TextBuffer result = new TextBuffer();
		result.append(printer.render(-1, settings, settings.options));
		if (offset > 0)
			result.delete(0, Math.min(offset, result.length));
		if (maxLength >= 0 && result.length > maxLength)
			result.truncate(maxLength);
		return result;
	}
}
