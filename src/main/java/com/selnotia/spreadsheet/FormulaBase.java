package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartSheet;
import com.selnotia.chart.Rect;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.NumberFormatList;
import com.selnotia.util.SharedBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Base of the table that links a chart to cells: the formulas of its title, axis titles, series
 * and categories, parsed and evaluated in the workbook of the sheet the chart is placed on.
 * Public calls of a table are bracketed by beginEdit and endEdit, which hold the engine context
 * of that workbook.
 */
public abstract class FormulaBase extends SharedBase {

	/**
	 * How the values of the formulas are read.
	 */
	static final class Settings {
		/**
		 * Whether only the cells shown are plotted; taken from the chart at each edit.
		 */
		boolean flag;
	}

	/**
	 * What the rows of the table are laid out by: the default names of the series, the number of
	 * categories and the flags of what the chart must take again from the table.
	 */
	final class Context {
		private int flags;

		/**
		 * The name a series shows at the position row when no formula gives one.
		 */
		TextBuffer getLocation(int row) {
			return new TextBuffer("Series" + (row + 1));
		}

		/**
		 * The number of categories: the largest number of values of a series.
		 */
		int getColumnCount() {
			int count = 0;
			for (int i = getRowCount(); i-- > 0;)
				count = Math.max(count, getRowSlotCount(i));
			return count;
		}

		/**
		 * The number of values of a series that are plotted, and so looked at: one per category.
		 */
		int getMaxRows() {
			return getColumnCount();
		}

		/**
		 * Sets the flags and marks the plot of the chart to be laid out again.
		 */
		void setFlags(int flags) {
			this.flags = flags;
			getWorkbook().getChartGroups().setDirty(true);
		}
	}

	/**
	 * Set when the formulas must be evaluated again before their values are read.
	 */
	boolean pending;

	final Settings settings = new Settings();

	/**
	 * The number formats of the elements of the chart.
	 */
	public final NumberFormatList numberFormats = new NumberFormatList();

	private TextRun run;

	private final Context context = new Context();

	private int editDepth;

	FormulaBase(TextRun run) {
		this.run = run;
	}

	protected FormulaBase(FormulaBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
		run = source.run;
	}

	/**
	 * A new table for the copy of this one in copyInfo.
	 */
	public abstract Mutable duplicate(CopyInfo copyInfo);

	@Override
	protected Mutable createInstance(CopyInfo copyInfo) {
		return duplicate(copyInfo);
	}

	@Override
	protected void copyContent(Const source, CopyInfo copyInfo) {
		super.copyContent(source, copyInfo);
		FormulaBase other = (FormulaBase) source;
		settings.flag = other.settings.flag;
		pending = other.pending;
	}

	/**
	 * The copy of this table in copyInfo, which the rows and cells copied with it belong to.
	 */
	protected final Object copyTarget(CopyInfo copyInfo) {
		return copyShared(copyInfo);
	}

	public abstract String getText(short index, int row) throws XlsException;

	public abstract String getSheetText();

	public abstract short getKind();

	public abstract void setFormulaAt(short index, int row, String text) throws XlsException;

	public abstract void setText(String text) throws XlsException;

	public abstract void reset() throws XlsException;

	public abstract void fillValues(MutableArray array);

	public abstract CellValue getCellValue(short index, int row);

	public abstract CellValue getValueAt(int row, int slot, int index);

	/**
	 * The category of the value at the index in the row, text or number, as its category cell
	 * holds it.
	 */
	public abstract CellValue getCategoryAt(int row, int index);

	public abstract int getRowSlotCount(int row);

	public abstract int getRowCount();

	public abstract CellValue getFirstValue(int row);

	public abstract CellValue getSheetValue();

	public abstract boolean isEditable(int row);

	public abstract void recalculate();

	/**
	 * Evaluates the formulas again, so that their values follow the cells.
	 */
	public void refresh() {
		beginEdit();
		try {
			pending = true;
			recalculate();
		} finally {
			endEdit();
		}
	}

	abstract void compact();

	abstract DrawObject getTokenAt(int index);

	abstract DrawObjectMapper getMapperAt(int index);

	abstract int countTokens();

	abstract void flush();

	/**
	 * Starts a call on the table: holds the engine context of the workbook, and takes the plot
	 * settings of the chart.
	 */
	void beginEdit() {
		getOptions().lock();
		if (editDepth++ == 0)
			settings.flag = getWorkbook().isPlotVisibleOnly();
	}

	/**
	 * Ends the call that beginEdit started.
	 */
	void endEdit() {
		editDepth--;
		getOptions().unlock();
	}

	/**
	 * Marks the formulas for evaluation, and the chart takes its series again.
	 */
	void notifyChange() {
		pending = true;
		run.invalidate();
		getWorkbook().loadSeries();
	}

	/**
	 * Whether the points of the chart have x values of their own (a scatter or bubble chart): the
	 * second formula of a series then gives them instead of the shared categories.
	 */
	boolean isEditing() {
		short type = getWorkbook().getType();
		return type == 8 || type == 9;
	}

	/**
	 * Whether the points of the chart have a size as their third value (a bubble chart), which the
	 * third formula of a series gives.
	 */
	boolean isWritable() {
		return getWorkbook().isBubbleLike();
	}

	/**
	 * The sheet the chart is placed on.
	 */
	SheetImpl getSheet() {
		return run.getSheet();
	}

	/**
	 * The workbook the formulas are parsed and evaluated in: that of the chart's sheet.
	 */
	public Workbook getHost() {
		return getSheet().workbook;
	}

	RecalcEngine getEngine() {
		return getHost().calcEngine();
	}

	/**
	 * The engine context of the workbook.
	 */
	EngineContext getOptions() {
		return getHost().getContext();
	}

	/**
	 * The format context the number formats of the chart are read and written in.
	 */
	public FormatContext getFormatContext() {
		return FormatContext.of(getOptions());
	}

	/**
	 * The number formats of the chart, with the format context of the workbook.
	 */
	public NumberFormatList getNumberFormats() {
		numberFormats.setContext(getFormatContext());
		return numberFormats;
	}

	/**
	 * The chart the table gives its data to.
	 */
	ChartSheet getWorkbook() {
		return run.getChart();
	}

	Context getContext() {
		return context;
	}

	/**
	 * The value category index shows when no formula gives the categories: its number, counted
	 * from 1.
	 */
	CellValue getSheetValue(int index) {
		return getWorkbook().createNumber(index + 1);
	}

	/**
	 * The plot of the chart.
	 */
	Rect getRect() {
		return getWorkbook().getFormatInfo();
	}
}
