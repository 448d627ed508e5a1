/*
 * Describes one column of a table: index, width, name, title, caption, outline level, subtotal
 * function, and a column formula and a subtotal formula held as compiled tokens. The formula
 * setters compile text relative to the first cell of the table's refresh range, or (0, 0) when
 * that range is null. The getters evaluate the tokens back to text at the same cell, so set and
 * get share one anchor.
 */
package com.selnotia.spreadsheet;

import com.selnotia.TableColumn;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

import java.util.HashMap;
import com.selnotia.ss.Workbook;

public class Column implements TableColumn 
{
	private int columnIndex;
	private int width;
	private SpreadsheetTable sheet;
	private String name;	
	private String title;
	private int outlineLevel;
	private String caption;
	private String subtotalFunction;	
	private String rawFormula;	
	private String label;
	private DrawObject formulaTokens;
	private DrawObject subtotalTokens;		
	public ShapeRef style;
	public HashMap<String,FormatProperties> properties;  
		
	/**
	 * Create a column for a table.
	 */
	public Column(String name, int width, SpreadsheetTable sheet, int index)
	{
		this.name = name;
		this.width = width;
		this.sheet = sheet;
		this.columnIndex = index;
		this.properties = new HashMap<String,FormatProperties>();
	}

	public Column(Column col)
	{
		this.columnIndex = col.columnIndex;
		this.width = col.width;
		this.sheet = col.sheet;
		this.name = col.name;
		this.title = col.title;
		this.outlineLevel = col.outlineLevel;
		this.caption = col.caption;
		this.subtotalFunction = col.subtotalFunction;
		this.rawFormula = col.rawFormula;
		this.formulaTokens = col.formulaTokens;
		this.style = col.style;
		// label and subtotalTokens are not copied; properties starts empty instead of sharing the
		// source map. The other fields share references with the source.
		this.properties = new HashMap<String,FormatProperties>();
	}
	
	public String getRawFormula() 
	{
		return rawFormula;
	}

	public void setRawFormula(String rawFormula) 
	{
		this.rawFormula = rawFormula;
	}

	public String getLabel() 
	{
		return label;
	}

	public void setLabel(String label) 
	{
		this.label = label;
	}

	public DrawObject getFormulaTokens() 
	{
		return formulaTokens;
	}

	public void setFormulaTokens(DrawObject formulaTokens) 
	{
		this.formulaTokens = formulaTokens;
	}

	public DrawObject getSubtotalTokens() 
	{
		return subtotalTokens;
	}

	public void setSubtotalTokens(DrawObject subtotalTokens) 
	{
		this.subtotalTokens = subtotalTokens;
	}

	public String getFormula() 
	{
		// Returns null until a formula has been compiled.
		if(formulaTokens == null)
			return null;

		Workbook impl = sheet.getSheet().workbook;
		RecalcEngine engine = impl.calcEngine();
		CellRange2 range = sheet.refreshRange();
		// Anchor cell: first cell of the refresh range, or (0, 0) without one; setFormula compiles
		// against the same anchor.
		int row = (range != null)? range.getFirstRow() : 0;
		int col = (range != null)? range.getFirstCol() : 0;
		return engine.evalFormula(formulaTokens, impl, null, row, col, 
				impl.getContext().configFor(536870912)).toString();
	}

	public void setFormula(String formula) 
	{
		SheetImpl sheet = this.sheet.getSheet();
		Workbook impl = sheet.workbook;
		RecalcEngine engine = impl.calcEngine();
		EngineContext ctx = impl.getContext();	 
		CellRange2 range = this.sheet.refreshRange();
		// The buffer from obtainString is released in finally whether or not compiling succeeds.
		CharBuffer exp = ctx.obtainString(formula);
		// An XlsException is swallowed, so a formula that fails to compile leaves formulaTokens as
		// it was.
		try
		{
			StructuredRefResolver resolver = new StructuredRefResolver(impl);
			DrawObject tokens = engine.compileBufferStructured(
				exp, resolver, impl, sheet, 
				(range != null)? range.getFirstRow() : 0, 
				(range != null)? range.getFirstCol() : 0, 
				4198400, 
				null, impl.getContext().configFor(536870912));
			// The resolver is created for each call and cleared once the tokens are built.
			resolver.clear();
			formulaTokens = tokens;
		}
		catch(XlsException ex) {}
		finally
		{
			ctx.releaseBuffer(exp);
		}
	}

	public String getSubtotalFormula() 
	{
		if(subtotalTokens == null)
			return null;

		// Same evaluation path and anchor as getFormula, applied to subtotalTokens.
		Workbook impl = sheet.getSheet().workbook;
		RecalcEngine engine = impl.calcEngine();
		CellRange2 range = sheet.refreshRange();
		int row = (range != null)? range.getFirstRow() : 0;
		int col = (range != null)? range.getFirstCol() : 0;
		return engine.evalFormula(subtotalTokens, impl, null, row, col, 
			impl.getContext().configFor(536870912)).toString();
	}

	public void setSubtotalFormula(String formula) 
	{
		// Same compile path as setFormula, storing into subtotalTokens; a failure likewise keeps
		// the previous tokens.
		SheetImpl sheet = this.sheet.getSheet();
		Workbook impl = sheet.workbook;
		RecalcEngine engine = impl.calcEngine();
		EngineContext ctx = impl.getContext();	 
		CellRange2 range = this.sheet.refreshRange();
		CharBuffer exp = ctx.obtainString(formula);
		try
		{
			StructuredRefResolver resolver = new StructuredRefResolver(impl);
			DrawObject tokens = engine.compileBufferStructured(
				exp, resolver, impl, sheet, 
				(range != null)? range.getFirstRow() : 0, 
				(range != null)? range.getFirstCol() : 0, 
				4198400, 
				null, impl.getContext().configFor(536870912));
			resolver.clear();
			subtotalTokens = tokens;
		}
		catch(XlsException ex) {}
		finally
		{
			ctx.releaseBuffer(exp);
		}
	}

	public int getIndex() 
	{
		return columnIndex;
	}

	public void setIndex(int index) 
	{
		columnIndex = index;
	}

	public int getWidth() 
	{
		return width;
	}	

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{		
		this.name = name;
	}

	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{ 
		this.title = title;		
	}

	public int getOutlineLevel() 
	{
		return outlineLevel;
	}

	public void setOutlineLevel(int outlineLevel) 
	{
		this.outlineLevel = outlineLevel;
	}

	public StyleSource getRange() 
	{
		CellRange2 range = sheet.refreshRange();
		// Needs a non-null refresh range. The column is the table's first column plus width - 1:
		// first column 2 with width 3 gives column 4, at the range's last row.
		return new StyleSource(range.getLastRow(), range.getFirstCol() + width - 1, sheet.getSheet());
	}

	public String getSubtotalFunction() 
	{
		return subtotalFunction;
	}

	public void setSubtotalFunctionIndex(int index) 
	{
		// Indexes AggregateFunction.values(); an index outside that array throws
		// ArrayIndexOutOfBoundsException.
		this.subtotalFunction = AggregateFunction.values()[index].toString();		
	}

	public void setSubtotalFunction(String function) 
	{		
		this.subtotalFunction = function;
		
		// Calls getRange, so this also needs a non-null refresh range. With function SUM and name
		// Qty, the text built below is =SUBTOTAL(SUM,[Qty]).
		SheetImpl impl = (SheetImpl)getRange().getSheet();
		if(function != "None")
		{
			String formula = "=SUBTOTAL(" + function + ",[" + name + "])";
		}
	}

	public String getCaption() 
	{
		return caption;
	}

	public void setCaption(String title) 
	{
		this.caption = title;
	}
}
