package com.selnotia.ss;

import com.selnotia.formula.FormulaCell;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatEnv;

/**
 * The sheet that a spreadsheet component shows and edits, over the workbook that holds its data.
 * An engine made for a new component starts with a workbook of its own; before the component
 * shows it, the engine sets up its defaults and its view once.
 */
public class SpreadsheetEngine extends Sheet
{
	private boolean initialized;

	/**
	 * An engine over a new, empty workbook in the format environment.
	 */
	public SpreadsheetEngine(FormatEnv env)
	{
		super(new Workbook(env), env, null);
		getWorkbook().componentSheet = this;
	}

	/**
	 * An engine over the workbook, in the format environment the workbook was made with.
	 */
	public SpreadsheetEngine(Workbook workbook)
	{
		super(workbook, formatEnvOf(workbook), null);
	}

	private static FormatEnv formatEnvOf(Workbook workbook)
	{
		EngineContext context = workbook.getContext();
		return context instanceof FormatEnv ? (FormatEnv) context : null;
	}

	@Override
	protected Cell newCell(int row, int col, boolean formula)
	{
		return formula ? new FormulaCell(this, null, row, col) : new Cell(this, null);
	}

	/**
	 * Whether the defaults and the view are set up.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Gives the sheet the calculator that recalculates it, when it has none, and a workbook without
	 * sheets its first sheet, as a new workbook has.
	 */
	public void setupDefaults()
	{
		if (calculator == null)
			calculator = new Calculator(this);
		if (getWorkbook().getSheetCount() == 0)
			getWorkbook().reset();
	}

	/**
	 * Marks the sheet as ready to be shown.
	 */
	public void setupView()
	{
		initialized = true;
	}
}
