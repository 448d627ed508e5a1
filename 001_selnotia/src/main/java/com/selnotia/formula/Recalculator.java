package com.selnotia.formula;

import com.selnotia.ss.Calculator;
import com.selnotia.ss.Row;
import com.selnotia.ss.Table;

/**
 * This class manages the recalculation process for a workbook.
 */
public class Recalculator extends Calculator
{

	/**
	 * The three queues hold immediate, ordinary and slow formula cells. levelLists indexes the
	 * same queues by phase number, so phase n always walks queue n.
	 */
	CellQueue cellsLevel0, cellsLevel1, cellsLevel2;

	CellQueue[] levelLists = new CellQueue[3];

	/**
	 * Doubly linked queue threaded through the cells' own link fields. head is the oldest cell,
	 * and prevCell points toward newer cells, so walking head-to-tail follows prevCell. A cell can
	 * sit in only one queue at a time.
	 */
	static class CellQueue
	{
		FormulaCell head, tail;

		short level;

		void append(FormulaCell c)
		{
			// Appending stamps the cell with this queue's level, so a cell's level always names
			// the queue it was last put in.
			c.setLevel((int) level);

			if (tail == null) {
				head = tail = c;
				c.prevCell = null;
				c.nextCell = null;
			} else {
				tail.prevCell = c;
				c.nextCell = tail;
				c.prevCell = null;
				tail = c;
			}
		}

		/** Caller must supply valid node */
		void unlink(FormulaCell c)
		{
			// c must currently be in this queue. Ends are handled by moving head or tail instead
			// of touching a missing neighbour.
			if (head != c)
				c.nextCell.prevCell = c.prevCell;
			else
				head = c.prevCell;
			if (tail != c)
				c.prevCell.nextCell = c.nextCell;
			else
				tail = c.nextCell;

			c.nextCell = c.prevCell = null;
		}

		/**
		 * Links cell on the nextCell side of prev, which puts it before prev in head-to-tail
		 * order. When prev was the head, cell becomes the new head. tail never changes here
		 * because prev is non-null.
		 */
		void insertAfter(FormulaCell prev, FormulaCell cell)
		{
			cell.setLevel((int) level);

			FormulaCell tmpC = prev.nextCell;
			prev.nextCell = cell;
			cell.prevCell = prev;
			cell.nextCell = tmpC;
			if (tmpC != null)
				tmpC.prevCell = cell;
			else
				head = cell;
		}

		/**
		 * Only the ends are dropped. Stale links left in the cells are overwritten when they are
		 * appended again.
		 */
		void reset()
		{
			tail = head = null;
		}

		CellQueue(short level)
		{
			this.level = level;
		}
	}

	short state;

	boolean trackProgress;
	EvalContext context;

	/** Used only during recalc */
	Evaluator evaluator;

	boolean inRecalc;

	int lastStamp;

	short phase;

	boolean pending;

	FormulaCell currentCell;

	int iteration;

	int lastRow, lastCol;

	static Operand blankCell;

	double scratchX, scratchY;

	com.selnotia.util.Pool scratchPool;

    public Recalculator(com.selnotia.ss.Sheet owner)
    {
        super(owner);

        levelLists[0] = cellsLevel0 = new CellQueue((short) 0);
		levelLists[1] = cellsLevel1 = new CellQueue((short) 1);
		levelLists[2] = cellsLevel2 = new CellQueue((short) 2);

        scratchPool = new com.selnotia.util.Pool();

		lastStamp = 0;

		// When the sheet already has a calculator, it is flagged so the first pass rebuilds from
		// scratch.
		if (owner.calculator != null) {
			owner.needsRecalc = true;
		}
    }

    public void appendSheets(com.selnotia.ss.Sheet sheet1)
    {
    	Recalculator recalc = (Recalculator) sheet1.calculator;

    	com.selnotia.ss.Sheet[] nSheets = recalc.sheets;

    	com.selnotia.ss.Sheet[] tmpSheets = new com.selnotia.ss.Sheet[sheets.length + nSheets.length];

    	System.arraycopy(sheets, 0, tmpSheets, 0, sheets.length);

    	//
    	//	Force all sheets to recalculate
    	//
    	for (int i = 0; i < sheets.length; i++) {
    		tmpSheets[i].needsRecalc = true;	// Force recalculation of pre-existing sheets
    	}

    	for (int i = 0; i < nSheets.length; i++) {
    		com.selnotia.ss.Sheet nSheet = nSheets[i];

    		tmpSheets[sheets.length + i] = nSheet;

    		// Appended sheets are re-pointed at this calculator. Resetting state and lastStamp
    		// below forces the next recalculate to rebuild every queue.
    		nSheet.calculator = this;
    		nSheet.needsRecalc = true;	// Force recalculation of the appended sheet
    	}

    	sheets = tmpSheets;

    	state = 0;
    	lastStamp = 0;

		invalidateAll();
    }

    /**
     * Once we are all set we can start enqueing cells.
     */
	public void recalculate() throws InterruptedException
	{
		int i, j;
		FormulaCell cell;

		// Stamps are kept below 32767. Near that limit the queues are rebuilt, and the rebuild
		// resets currentStamp to 2.
		if (currentStamp >= 32767) {
			// The stamp counter reached its limit, so the queues are rebuilt
			state = 0;
		}

		// The rebuild runs only while state is below 2. Afterwards calls do nothing until state is
		// reset, which lets an interrupted pass resume.
		if (state < 2) {
			if (evaluator != null) {
				context.release(evaluator);
				evaluator = null;
			}

			currentCell = null;

			int stamp = lastStamp;

			lastStamp = 0;

			com.selnotia.util.TaskContext tracker = trackProgress ? context.task : null;

			phase = 0;

			cellsLevel0.reset();
			cellsLevel1.reset();
			cellsLevel2.reset();

			for (i = 0; i < sheets.length; i++) {
				com.selnotia.ss.Sheet sheet = sheets[i];

				boolean dirtySheet = sheet.needsRecalc;
				// A dirty sheet uses -1, so any stamp of zero or more counts as changed and every
				// formula there becomes active.
				int oldStamp = dirtySheet ? -1 : stamp;
				int tables = sheet.getTableCount();

				for (j = 0; j < tables; j++) {
					Table table = sheet.getTable(j);

					int rows = table.getRowCount();

					for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
						if (tracker != null)
							tracker.checkProgress();

						Row row = table.getRow(rowIndex);

						if (row == null) {
							continue;
						}

						int stop = row.getCellCount();
						com.selnotia.ss.Cell[] cells = row.cells;

						for (int colIndex = 0; colIndex < stop; colIndex++) {
							com.selnotia.ss.Cell oldCell = cells[colIndex];

							if (oldCell == null)
								continue;

							if (oldCell.isFormula()) {
								cell = (FormulaCell) oldCell;

								ArrayFormula ff = cell.formula;

								boolean dontCalculate = ff.isExcluded(context, rowIndex, colIndex);
								boolean isDeferred = ff.isDeferred(context, rowIndex, colIndex);

								// Deferred cells are not queued
								if (!dontCalculate && isDeferred) {
									continue;
								}

								// Active cells are those changed since the last completed pass,
								// and volatile formulas are always active.
								boolean activeValue = cell.getStamp() > oldStamp || ff.isVolatile();

								cell.setMark(0);

								cell.setRank(activeValue ? 65535 : 0);

								cell.clearState();

								if (ff.isImmediate()) {
									// An inactive immediate cell is marked up front.
									if (!activeValue)
										cell.setMark(65535);

									cellsLevel0.append(cell);
								} else if (!ff.isSlow()) {
									cellsLevel1.append(cell);
								} else {
									cellsLevel2.append(cell);
								}
							} else {
								// A constant gets rank 1 only when its clean sheet changed it
								// since the last pass.
								oldCell.setRank(!dirtySheet && oldCell.getStamp() > oldStamp ? 1 : 0);
							}
						}
					}
				}

				int externalCount = sheet.getExternalRefCount();

				for (j = 0; j < externalCount; j++) {
					com.selnotia.ss.ExternalRef eRef = sheet.getExternalRef(j);

					ArrayFormula formula = (ArrayFormula) eRef.getFormula();

					boolean deleted = formula == null;

					// A deleted external reference gets the shared blank value carrying error 5.
					// It is marked only when its value actually changes, so later passes do not
					// flag it again.
					eRef.setRank(deleted ? 65535 : 0);

					boolean activeValue =
							!deleted && (eRef.getStamp() > oldStamp || formula.isVolatile());

					eRef.setMark(activeValue ? 65535 : 0);

					if (deleted) {
						if (blankCell == null) {
							Operand nCellValue = new Operand(null, null);
							nCellValue.setError((short) 5);

							blankCell = nCellValue;
						}

						if (eRef.value != blankCell) {
							eRef.value = blankCell;
							eRef.setMark(65535);
						}
					} else {
						// When none of the masked flag bits are set, an existing non-error value
						// is kept. Otherwise the value is cleared.
						if ((formula.flags & 0x1b3) == 0) {
							if (eRef.value == null || eRef.value.isError()) {
								eRef.value = new Operand(null, null);
							}
						} else {
							eRef.value = null;
						}
					}
				}

				sheet.needsRecalc = false;
			}

			lastCol = lastRow = -1;

			// Collapses to 1 when changes arrived after the last completed stamp, and 0 otherwise.
			pendingChanges = pendingChanges <= stamp ? 0 : 1;

			currentStamp = 2;

			state = 2;
		}
	}

	public com.selnotia.ss.EvalResult evaluateCell(com.selnotia.ss.FormulaBase cell, Table targetTable, int targetRow, int targetCol, boolean store, boolean withContext)
	{
		Operand retCell = null;

		// Re-entrant calls made during a recalculation do nothing and return null.
		if (!inRecalc) {
			inRecalc = true;

			boolean errored = false;

			try {
				context = (EvalContext) sheets[0].getEvalContext();
				trackProgress = false;

				recalculate();

				if (evaluator == null) {
					evaluator = context.createEvaluator(this);
				}

				evaluator.withContext = withContext;
				retCell = (evaluator.current = evaluator.root).value;
				evaluator.stamp = currentStamp;
				evaluator.markStamp = currentStamp;
				evaluator.evaluateFormula((ArrayFormula) cell, targetTable, targetRow, targetCol);
				if (store) {
					retCell.resolve(evaluator);
				}
			} catch (Throwable t) {
				retCell.setError((short) 8);

				errored = true;
			} finally {
				if (evaluator != null) {
					evaluator.withContext = false;

					// After a failure the evaluator is dropped rather than returned to the
					// context.
					if (!errored)	// If we crashed, then throw away the Evaluator
						context.release(evaluator);

					evaluator = null;
				}

				context = null;

				inRecalc = false;
			}
		}

		return retCell;
	}

	public void recalcCell(Table targetTable, int xm, int ym)
	{
		if (!inRecalc) {
			inRecalc = true;

			boolean errored = false;

			FormulaCell cell = (FormulaCell) targetTable.getCell(xm, ym);

			try {
				context = (EvalContext) sheets[0].getEvalContext();

				if (evaluator == null) {
					evaluator = context.createEvaluator(this);
				}

				evaluator.stamp = currentStamp;
				evaluator.markStamp = currentStamp;
				evaluator.evaluateCell(cell);
			} catch (Throwable t) {
				cell.setError((short) 8);

				errored = true;
			} finally {
				if (evaluator != null) {
					if (!errored)	// If we crashed, then throw away the Evaluator
						context.release(evaluator);

					evaluator = null;
				}

				context = null;

				inRecalc = false;
			}
		}
	}

	/**
	 * Do a recalculation of the workbook if necessary.
	 *
	 * @param track whether progress is tracked during the calculation
	 * @param calc passed on to every sheet when the calculation finishes
	 */
	public void recalculateAll(boolean track, boolean calc) throws InterruptedException
	{
		// Skips the work when the last pass completed at the current stamp.
		if (lastStamp == currentStamp && state >= 2) {
			return;
		}

		if (inRecalc) {
			return;
		}

		boolean interrupted = false;
		boolean completed = false;

		boolean errored = false;

		try {
			inRecalc = true;

			context = (EvalContext) sheets[0].getEvalContext();

			int sheetCount = sheets.length;

			while (sheetCount-- > 0) {
				try {
					sheets[sheetCount].prepareRecalc();
				} catch (Throwable t) {
				}
			}

			trackProgress = track;

			recalculate();

			if (restartRequested) {
				if (phase > 1) {
					phase = 1;
					currentCell = null;
				}

				restartRequested = false;
			}

			if (evaluator == null) {
				evaluator = context.createEvaluator(this);
			}

			// A non-null currentCell means an interrupted pass is resuming, so its iteration count
			// and pending flag are kept.
			if (currentCell == null) {
				iteration = 1;
				pending = false;
			}

			evaluator.trackProgress = track;

			for (;;) {
				evaluator.stamp = currentStamp;

				if (currentCell == null)
					currentCell = levelLists[phase].head;

				evaluator.phase = phase;
				// On the first iteration, phases 0 and 1 mark with 1 and phase 2 with 2. Each
				// extra iteration raises currentStamp to 3, 4 and so on, and phase 2 then marks
				// with it.
				evaluator.markStamp =
						(currentStamp > 2 || phase == 2) ? currentStamp : 1;
				evaluator.currentCell = currentCell;

				evaluator.run();

				currentCell = null;

				if (phase >= 2) {
					// All done
					if (!pending) {
						completed = true;
						break;
					}

					// Only the slow queue is iterated again. Its non-final cells are re-marked
					// with the new stamp.
					pending = false;
					iteration++;
					currentStamp++;

					FormulaCell cell = cellsLevel2.head;

					while (cell != null) {
						if (!cell.isFinal()) {
							cell.setMark(currentStamp); // Re-mark all of the slower cells
						}

						cell = cell.prevCell;
					}
				} else {
					resetLevelZero();
					phase++;
				}
			}
		} catch (InterruptedException e) {
			interrupted = true;

			throw e;
		} catch (Throwable t) {
			if (currentCell != null) {
				currentCell.setError((short) 8);
				currentCell = null;
			}

			errored = true;

			// An error still counts as completion, so lastStamp advances and the failing cell
			// keeps error 8.
			completed = true;
		} finally {
			if (interrupted) {
				// On interruption the evaluator is kept, and its position is saved so the next
				// call continues from that cell.
				currentCell = evaluator == null ? null : evaluator.currentCell;
			} else {
				if (evaluator != null) {
					if (!errored) {
						context.release(evaluator);
					}

					evaluator = null;
				}

				if (completed)
					lastStamp = currentStamp;
			}

			int sheetCount = sheets.length;

			// Sheets are finished in reverse order. A failure in one sheet does not stop the
			// others.
			while (sheetCount-- > 0) {
				com.selnotia.ss.Sheet sheet = sheets[sheetCount];

				try {
					sheet.finishRecalc(interrupted, calc);

					if (calc)
						sheet.setModified(false);
				} catch (Throwable t2) {	// Ignore all errors during finally clause
				}
			}

			wasInterrupted = interrupted;

			context = null;

			inRecalc = false;
		}
	}

	/**
	 * Re-marks all level zero formula cells after the first phase.
	 */
	private void resetLevelZero()
	{
		if (phase == 0) {
			FormulaCell cell = cellsLevel0.head;

			while (cell != null) {
				cell.setMark(65535);

				cell = cell.prevCell;
			}
		}
	}
}
