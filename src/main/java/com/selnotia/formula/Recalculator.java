package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RecalcState;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.EngineContext;

/**
 * This class manages the recalculation process for a workbook.
 */
public class Recalculator extends RecalcState
{

	/**
	 * The three queues hold immediate, ordinary and slow formula cells. levelLists indexes the
	 * same queues by phase number, so phase n always walks queue n.
	 */
	CellQueue cellsLevel0, cellsLevel1, cellsLevel2;

	CellQueue[] levelLists = new CellQueue[3];

	/**
	 * Doubly linked queue threaded through the cells' own link fields. head is the oldest cell,
	 * and nextCell points toward newer cells, so walking head-to-tail follows nextCell. A cell can
	 * sit in only one queue at a time.
	 */
	static class CellQueue
	{
		SheetCell head, tail;

		short level;

		void append(SheetCell c)
		{
			// Appending stamps the cell with this queue's level, so a cell's level always names
			// the queue it was last put in.
			c.setPriority((int) level);

			if (tail == null) {
				head = tail = c;
				c.nextCell = null;
				c.prevCell = null;
			} else {
				tail.nextCell = c;
				c.prevCell = tail;
				c.nextCell = null;
				tail = c;
			}
		}

		/** Caller must supply valid node */
		void unlink(SheetCell c)
		{
			// c must currently be in this queue. Ends are handled by moving head or tail instead
			// of touching a missing neighbour.
			if (head != c)
				c.prevCell.nextCell = c.nextCell;
			else
				head = c.nextCell;
			if (tail != c)
				c.nextCell.prevCell = c.prevCell;
			else
				tail = c.prevCell;

			c.prevCell = c.nextCell = null;
		}

		/**
		 * Links cell on the prevCell side of prev, which puts it before prev in head-to-tail
		 * order. When prev was the head, cell becomes the new head. tail never changes here
		 * because prev is non-null.
		 */
		void insertAfter(SheetCell prev, SheetCell cell)
		{
			cell.setPriority((int) level);

			SheetCell tmpC = prev.prevCell;
			prev.prevCell = cell;
			cell.nextCell = prev;
			cell.prevCell = tmpC;
			if (tmpC != null)
				tmpC.nextCell = cell;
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
	RecalcEngine context;

	/** Used only during recalc */
	Evaluator evaluator;

	boolean inRecalc;

	int lastStamp;

	short phase;

	boolean pending;

	SheetCell currentCell;

	int iteration;

	int lastRow, lastCol;

	static Operand blankCell;

	double scratchX, scratchY;

	DateTimeValue scratchPool;

    public Recalculator(Workbook owner)
    {
        super(owner);

        levelLists[0] = cellsLevel0 = new CellQueue((short) 0);
		levelLists[1] = cellsLevel1 = new CellQueue((short) 1);
		levelLists[2] = cellsLevel2 = new CellQueue((short) 2);

        scratchPool = new DateTimeValue();

		lastStamp = 0;

		// When the workbook already has a calculator, it is flagged so the first pass rebuilds from
		// scratch.
		if (owner.calcEngine != null) {
			owner.recalcPending = true;
		}
    }

    public void appendSheets(Workbook sheet1)
    {
    	Recalculator recalc = (Recalculator) sheet1.calcEngine;

    	Workbook[] nSheets = recalc.workbooks;

    	Workbook[] tmpSheets = new Workbook[workbooks.length + nSheets.length];

    	System.arraycopy(workbooks, 0, tmpSheets, 0, workbooks.length);

    	//
    	//	Force all sheets to recalculate
    	//
    	for (int i = 0; i < workbooks.length; i++) {
    		tmpSheets[i].recalcPending = true;	// Force recalculation of pre-existing sheets
    	}

    	for (int i = 0; i < nSheets.length; i++) {
    		Workbook nSheet = nSheets[i];

    		tmpSheets[workbooks.length + i] = nSheet;

    		// Appended sheets are re-pointed at this calculator. Resetting state and lastStamp
    		// below forces the next recalculate to rebuild every queue.
    		nSheet.calcEngine = this;
    		nSheet.recalcPending = true;	// Force recalculation of the appended sheet
    	}

    	workbooks = tmpSheets;

    	state = 0;
    	lastStamp = 0;

		markDirty();
    }

    /**
     * Once we are all set we can start enqueing cells.
     */
	public void recalculate() throws InterruptedException
	{
		int i, j;
		SheetCell cell;

		// Stamps are kept below 32767. Near that limit the queues are rebuilt, and the rebuild
		// resets revision to 2.
		if (revision >= 32767) {
			// The stamp counter reached its limit, so the queues are rebuilt
			state = 0;
		}

		// The rebuild runs only while state is below 2. Afterwards calls do nothing until state is
		// reset, which lets an interrupted pass resume.
		if (state < 2) {
			if (evaluator != null) {
				context.returnEvaluator(evaluator);
				evaluator = null;
			}

			currentCell = null;

			int stamp = lastStamp;

			lastStamp = 0;

			EngineContext tracker = trackProgress ? context.ctx : null;

			phase = 0;

			cellsLevel0.reset();
			cellsLevel1.reset();
			cellsLevel2.reset();

			for (i = 0; i < workbooks.length; i++) {
				Workbook sheet = workbooks[i];

				boolean dirtySheet = sheet.recalcPending;
				// A dirty sheet uses -1, so any stamp of zero or more counts as changed and every
				// formula there becomes active.
				int oldStamp = dirtySheet ? -1 : stamp;
				int tables = sheet.getSheetCount();

				for (j = 0; j < tables; j++) {
					SheetImpl table = sheet.getSheetAt(j);

					int rows = table.getRowCount();

					for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
						if (tracker != null)
							tracker.checkInterrupted();

						CellRow row = table.getRow(rowIndex);

						if (row == null) {
							continue;
						}

						int stop = row.getSize();
						CellRecord[] cells = row.cells;

						for (int colIndex = 0; colIndex < stop; colIndex++) {
							CellRecord oldCell = cells[colIndex];

							if (oldCell == null)
								continue;

							if (oldCell.isFormula()) {
								cell = (SheetCell) oldCell;

								ArrayFormula ff = cell.format;

								boolean dontCalculate = ff.matchesTopLeft(context, rowIndex, colIndex);
								boolean isDeferred = ff.needsExpand(context, rowIndex, colIndex);

								// Deferred cells are not queued
								if (!dontCalculate && isDeferred) {
									continue;
								}

								// Active cells are those changed since the last completed pass,
								// and volatile formulas are always active.
								boolean activeValue = cell.getVersion() > oldStamp || ff.hasFlag1();

								cell.setCalcRevision(0);

								cell.setDirty(activeValue ? 65535 : 0);

								cell.resetState();

								if (ff.isIndependent()) {
									// An inactive immediate cell is marked up front.
									if (!activeValue)
										cell.setCalcRevision(65535);

									cellsLevel0.append(cell);
								} else if (!ff.isCircular()) {
									cellsLevel1.append(cell);
								} else {
									cellsLevel2.append(cell);
								}
							} else {
								// A constant gets rank 1 only when its clean sheet changed it
								// since the last pass.
								oldCell.setDirty(!dirtySheet && oldCell.getVersion() > oldStamp ? 1 : 0);
							}
						}
					}
				}

				int externalCount = sheet.getDefinedNameCount();

				for (j = 0; j < externalCount; j++) {
					DefinedName eRef = sheet.getNameEntry(j);

					ArrayFormula formula = (ArrayFormula) eRef.getFormula();

					boolean deleted = formula == null;

					// A deleted external reference gets the shared blank value carrying error 5.
					// It is marked only when its value actually changes, so later passes do not
					// flag it again.
					eRef.setCalcRevision(deleted ? 65535 : 0);

					boolean activeValue =
							!deleted && (eRef.getVersion() > oldStamp || formula.hasFlag1());

					eRef.setDirty(activeValue ? 65535 : 0);

					if (deleted) {
						if (blankCell == null) {
							Operand nCellValue = new Operand(null, null);
							nCellValue.setError((short) 5);

							blankCell = nCellValue;
						}

						if (eRef.value != blankCell) {
							eRef.value = blankCell;
							eRef.setDirty(65535);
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

				sheet.recalcPending = false;
			}

			lastCol = lastRow = -1;

			// Collapses to 1 when changes arrived after the last completed stamp, and 0 otherwise.
			savedRevision = savedRevision <= stamp ? 0 : 1;

			revision = 2;

			state = 2;
		}
	}

	public ChartRange evaluateCell(DrawObject cell, SheetImpl targetTable, int targetRow, int targetCol, boolean store, boolean withContext)
	{
		Operand retCell = null;

		// Re-entrant calls made during a recalculation do nothing and return null.
		if (!inRecalc) {
			inRecalc = true;

			boolean errored = false;

			try {
				context = workbooks[0].calcEngine();
				trackProgress = false;

				recalculate();

				if (evaluator == null) {
					evaluator = new Evaluator(context);
				}

				evaluator.withContext = withContext;
				retCell = (evaluator.current = evaluator.root).value;
				evaluator.revision = revision;
				evaluator.minRevision = revision;
				evaluator.evaluateFormula((ArrayFormula) cell, targetTable, targetRow, targetCol);
				if (store) {
					retCell.resolve(evaluator);
				}
			} catch (Throwable t) {
				if (retCell != null)
					retCell.setError((short) 8);

				errored = true;
			} finally {
				if (evaluator != null) {
					evaluator.withContext = false;

					// After a failure the evaluator is dropped rather than returned to the
					// context.
					if (!errored)	// If we crashed, then throw away the Evaluator
						context.returnEvaluator(evaluator);

					evaluator = null;
				}

				context = null;

				inRecalc = false;
			}
		}

		return retCell;
	}

	public void recalcCell(SheetImpl targetTable, int xm, int ym)
	{
		if (!inRecalc) {
			inRecalc = true;

			boolean errored = false;

			SheetCell cell = (SheetCell) targetTable.getCell(xm, ym);

			try {
				context = workbooks[0].calcEngine();

				if (evaluator == null) {
					evaluator = new Evaluator(context);
				}

				evaluator.revision = revision;
				evaluator.minRevision = revision;
				evaluator.evaluateCell(cell);
			} catch (Throwable t) {
				cell.setError((short) 8);

				errored = true;
			} finally {
				if (evaluator != null) {
					if (!errored)	// If we crashed, then throw away the Evaluator
						context.returnEvaluator(evaluator);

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
		if (lastStamp == revision && state >= 2) {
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

			context = workbooks[0].calcEngine();

			int sheetCount = workbooks.length;

			while (sheetCount-- > 0) {
				try {
					workbooks[sheetCount].saveRecalcState();
				} catch (Throwable t) {
				}
			}

			trackProgress = track;

			recalculate();

			if (frozen) {
				if (phase > 1) {
					phase = 1;
					currentCell = null;
				}

				frozen = false;
			}

			if (evaluator == null) {
				evaluator = new Evaluator(context);
			}

			// A non-null currentCell means an interrupted pass is resuming, so its iteration count
			// and pending flag are kept.
			if (currentCell == null) {
				iteration = 1;
				pending = false;
			}

			evaluator.trackProgress = track;

			for (;;) {
				evaluator.revision = revision;

				if (currentCell == null)
					currentCell = levelLists[phase].head;

				evaluator.phase = phase;
				// On the first iteration, phases 0 and 1 mark with 1 and phase 2 with 2. Each
				// extra iteration raises revision to 3, 4 and so on, and phase 2 then marks
				// with it.
				evaluator.minRevision =
						(revision > 2 || phase == 2) ? revision : 1;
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
					revision++;

					SheetCell cell = cellsLevel2.head;

					while (cell != null) {
						if (!cell.isFixed()) {
							cell.setCalcRevision(revision); // Re-mark all of the slower cells
						}

						cell = cell.nextCell;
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
				if (evaluator != null && evaluator.currentCell != null)
					currentCell = evaluator.currentCell;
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
						context.returnEvaluator(evaluator);
					}

					evaluator = null;
				}

				if (completed)
					lastStamp = revision;
			}

			int sheetCount = workbooks.length;

			// Sheets are finished in reverse order. A failure in one sheet does not stop the
			// others.
			while (sheetCount-- > 0) {
				Workbook sheet = workbooks[sheetCount];

				try {
					sheet.restoreRecalc(interrupted, calc);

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
			SheetCell cell = cellsLevel0.head;

			while (cell != null) {
				cell.setCalcRevision(65535);

				cell = cell.nextCell;
			}
		}
	}
}
