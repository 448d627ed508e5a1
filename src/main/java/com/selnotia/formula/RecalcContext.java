/*
 * Drives recalculation for one or more workbooks that share this object as their calc engine.
 * recalcAll sorts every formula cell into one of three queues and marks what is dirty. recalc then
 * runs the queues in order with a borrowed Evaluator, repeats the last queue for iterative
 * calculation, and can resume where an interruption stopped it. evalCell and recalcCell evaluate a
 * single formula through the same kind of evaluator. inRecalc keeps these three entry points from
 * nesting, and engine is set at the start of each and cleared at the end.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RecalcState;
import com.selnotia.spreadsheet.SheetImpl;

public class RecalcContext extends RecalcState
{
	/**
	 * Intrusive doubly linked list threaded through SheetCell.nextCell/prevCell. A cell can belong to only
	 * one list at a time, because the links live in the cell.
	 */
	static class CellList
	{
		/**
		 * head and tail are both null for an empty list.
		 */
		SheetCell head;
		SheetCell tail;
		short priority;

		/**
		 * Stamps the cell with this list's priority and links it last; the cell's old links are
		 * overwritten, so it must not still be in another list.
		 */
		void append(SheetCell cell)
		{
			cell.setPriority((int) priority);
			if (tail == null)
			{
				tail = cell;
				head = cell;
				cell.nextCell = cell.prevCell = null;
			}
			else
			{
				tail.nextCell = cell;
				cell.prevCell = tail;
				cell.nextCell = null;
				tail = cell;
			}
		}

		/**
		 * The cell must be in this list: its neighbours are reached without checks, and head or
		 * tail move when the cell sits at an end.
		 */
		void unlink(SheetCell cell)
		{
			if (head != cell)
				cell.prevCell.nextCell = cell.nextCell;
			else
				head = cell.nextCell;
			if (tail != cell)
				cell.nextCell.prevCell = cell.prevCell;
			else
				tail = cell.prevCell;

			cell.prevCell = cell.nextCell = null;
		}

		/**
		 * Links cell just ahead of next, which must already be in this list; tail does not change,
		 * because next stays after cell.
		 */
		void insertBefore(SheetCell next, SheetCell cell)
		{
			cell.setPriority((int) priority);

			SheetCell prev = next.prevCell;
			next.prevCell = cell;
			cell.nextCell = next;
			cell.prevCell = prev;

			if (prev == null)
				head = cell;
			else
				prev.nextCell = cell;
		}

		/**
		 * Only the ends are dropped; the cells keep their old links until append sets them again.
		 */
		void clear()
		{
			tail = head = null;
		}

		CellList(short priority)
		{
			this.priority = priority;
		}
	}

	/**
	 * Indexed by iterStep: 0 low, 1 mid, 2 high, the order in which recalc runs them.
	 */
	CellList[] queues = new CellList[3];
	CellList lowQueue;
	CellList midQueue;
	CellList highQueue;

	RecalcEngine engine;
	SheetCell pendingCell;
	Evaluator frame;
	/**
	 * A calcState of 2 or more means the queues are built.
	 */
	short calcState;
	short iterStep;
	boolean trackProgress;
	boolean inRecalc;
	int iteration;		// total count of outer iterations
	boolean changed;	// another outer iteration is needed
	boolean circular;	// a formula read a cell whose formula was being evaluated
	boolean wasInterrupted;	// the last recalc stopped before it was done
	boolean dynamicArrays;	// a formula of the books spills its results over the cells around it
	/**
	 * The revision of the last completed recalc; 0 forces the next recalc to run.
	 */
	int calcVersion;

	int lastRow;
	int lastCol;
	double iterDelta;
	double iterTolerance;

	com.selnotia.util.DateTimeValue tempBuffer = new com.selnotia.util.DateTimeValue();

	public RecalcContext(com.selnotia.ss.Workbook book)
	{
		super(book);
		queues[0] = lowQueue = new CellList((short) 0);
		queues[1] = midQueue = new CellList((short) 1);
		queues[2] = highQueue = new CellList((short) 2);
		calcVersion = 0;
		// A workbook already tied to an engine is fully rebuilt by the next recalcAll.
		if (book.calcEngine != null)
			book.recalcPending = true;
	}

	public void mergeSheets(com.selnotia.ss.Workbook book2)
	{
		// book2's engine must be a RecalcContext; its workbooks are appended after this context's
		// own and pointed at this context.
		com.selnotia.ss.Workbook[] books2 = ((RecalcContext) book2.calcEngine).workbooks;
		int count1 = workbooks.length;
		com.selnotia.ss.Workbook[] newBooks = new com.selnotia.ss.Workbook[count1 + books2.length];
		System.arraycopy(workbooks, 0, newBooks, 0, workbooks.length);
		for (int i = 0; i < count1; i++)
			newBooks[i].recalcPending = true;
		for (int i = 0; i < books2.length; i++)
		{
			com.selnotia.ss.Workbook book;
			newBooks[workbooks.length + i] = book = books2[i];
			book.calcEngine = this;
			book.recalcPending = true;
		}
		workbooks = newBooks;
		// Every book is pending and calcState is 0, so the next recalcAll rebuilds all the queues.
		calcVersion = calcState = 0;
		markDirty();
	}

	/**
	 * Shared status-5 value for defined names that have no formula, made on first need.
	 */
	static Operand blankCell;

	public void recalcAll() throws InterruptedException
	{
		// Past revision 0x7fff the queues are rebuilt, and the rebuild sets revision back to 2.
		if (revision >= 0x7fff)
			calcState = 0;

		// rebuild the queues of dirty cells, unless they were built and nothing changed since
		if (calcState >= 2 && !dirty)
			return;

		// An evaluator kept from an interrupted recalc is given back, and pendingCell is cleared,
		// so the run starts again at the first queue.
		if (frame != null)
		{
			engine.returnEvaluator(frame);
			frame = null;
		}

		pendingCell = null;

		int version = calcVersion;
		// Cells changed after this revision count as dirty.
		calcVersion = 0;
		// prepare the initial set of dirty cells
		com.selnotia.util.EngineContext ec = trackProgress ? engine.ctx : null;
		iterStep = 0;
		lowQueue.clear();
		midQueue.clear();
		highQueue.clear();
		for (int k = 0; k < workbooks.length; k++)
		{
			com.selnotia.ss.Workbook book = workbooks[k];
			int ver = version;
			boolean pending = book.recalcPending;

			// A pending book compares against -1, so any formula cell with a version above -1 is
			// dirty.
			if (pending)
				ver = -1;

			int sc = book.getSheetCount();
			for (int i = 0; i < sc; i++)
			{
				com.selnotia.spreadsheet.SheetImpl sheet = book.getSheetAt(i);
				int row = sheet.getRowCount();

				for (int j = 0; j < row; j++)
				{
					if (ec != null)
						ec.checkInterrupted();

					com.selnotia.spreadsheet.CellRow crow = sheet.getRow(j);

					if (crow == null)
						continue;
					int cc = crow.getSize();
					com.selnotia.spreadsheet.CellRecord[] blocks = crow.cells;

					for (int l = 0; l < cc; l++)
					{
						com.selnotia.spreadsheet.CellRecord cc2 = blocks[l];
						if (cc2 == null)
							continue;
						if (cc2.isFormula())
						{
							SheetCell cell = (SheetCell) cc2;
							ArrayFormula af = cell.format;

							if (af == null)
								af = null;

							boolean iter = af.matchesTopLeft(engine, j, l);
							boolean dirty2 = af.needsExpand(engine, j, l);
							boolean hasForm = af.matchesDimensions(j, l);
							// skip static cells
							if (!iter && dirty2 && hasForm)
								continue;

							boolean dirty = false;
							if (cell.getVersion() <= ver)
							{
								if (!af.hasFlag1())
									dirty = false;
								else
									dirty = true;
							}
							else
								dirty = true;
							// Each kept formula cell is reset, marked fully dirty or clean, and
							// queued by its formula: independent ones first, then ones that are
							// not circular, then circular ones.
							cell.setCalcRevision(0);
							cell.setDirty(dirty ? 65535 : 0);
							cell.resetState();

							if (af.isIndependent())
							{
								// A clean independent cell gets the same highest-revision stamp
								// that flushLowQueue gives the first queue after its pass.
								if (!dirty)
									cell.setCalcRevision(65535);
								lowQueue.append(cell);
							}
							else if (!af.isCircular())
								midQueue.append(cell);
							else
								highQueue.append(cell);
						}
						else
							cc2
									.setDirty(!pending && cc2.getVersion() > ver ? 1
											: 0);
					}
				}

			}

			int dc = book.getDefinedNameCount();
			for (int i = 0; i < dc; i++)
			{
				com.selnotia.spreadsheet.DefinedName dn = book.getNameEntry(i);
				ArrayFormula x = (ArrayFormula) dn.getFormula();
				// A name without a formula takes the highest revision stamp and starts clean; a
				// name with one is dirty when changed after version or when hasFlag1 is set.
				dn.setCalcRevision(x == null ? 65535 : 0);
				dn.setDirty(x != null && (dn.getVersion() > ver || x.hasFlag1()) ? 65535 : 0);

				if (x == null)
				{
					if (blankCell == null)
					{
						Operand value = new Operand(null, null);
						value.setStatus((short) 5);
						blankCell = value;
					}

					// The identity check marks the name dirty only the first time it is given
					// blankCell.
					if (dn.value != blankCell)
					{
						dn.value = blankCell;
						dn.setDirty(65535);
					}
				}
				else if ((x.flags & 0x1b3) != 0)
					dn.value = null;
				else if (dn.value == null || dn.value.isError())
					dn.value = new Operand(null, null);
			}
			book.recalcPending = false;
		}

		lastRow = lastCol = -1;
		// savedRevision becomes 0 when it did not pass the last completed revision, else 1.
		savedRevision = savedRevision <= version ? 0 : 1;
		revision = 2;
		// the queues hold the changes so far; the next change starts a new revision
		dirty = false;
		calcState = 2;
	}

	public ChartRange evalCell(DrawObject obj, SheetImpl sheet, int r, int c,
			boolean copy, boolean newArray)
	{
		Operand result = null;
		// Returns null when called during another evaluation through this context.
		if (inRecalc)
			return null;
		inRecalc = true;
		boolean fail = false;
		try
		{
			// recalcAll runs first so the queues and dirty marks are current; with trackProgress
			// false it makes no interruption checks.
			engine = workbooks[0].calcEngine();
			trackProgress = false;
			recalcAll();
			if (frame == null)
				frame = engine.borrowEvaluator(this);
			frame.arrayResult = newArray;
			// result is taken from the root frame before evaluation, so a failure after this point
			// marks that same value with error 8.
			result = (frame.current = frame.root).value;
			frame.revision = revision;
			frame.minRevision = revision;
			frame.evaluateFormula((ArrayFormula) obj, sheet, r, c);

			if (copy)
			{
				result.capture(frame);
			}
		}
		catch (Throwable e)
		{
			if (result == null)
				result = new Operand(null, null);
			result.setError((short) 8);
			fail = true;
		}

		finally
		{
			if (frame != null)
			{
				frame.arrayResult = false;
				// After a failure the evaluator is dropped, not returned to the engine.
				if (!fail)
					engine.returnEvaluator(frame);

				frame = null;
			}
			engine = null;
			inRecalc = false;
		}
		return result;
	}

	public void recalcCell(SheetImpl sheet, int r, int c)
	{
		if (inRecalc)
			return;
		inRecalc = true;
		boolean fail = false;
		SheetCell cell = (SheetCell) sheet.getCell(r, c);
		try
		{
			engine = workbooks[0].calcEngine();

			if (frame == null)
				frame = engine.borrowEvaluator(this);
			frame.revision = revision;
			frame.minRevision = revision;
			frame.evaluateCell(cell);
		}
		catch (Throwable e)
		{
			// Any failure marks the cell itself with error 8.
			cell.setError((short) 8);
			fail = true;
		}

		finally
		{
			if (frame != null)
			{
				if (!fail)
					engine.returnEvaluator(frame);

				frame = null;
			}
			engine = null;
			inRecalc = false;
		}
	}

	// recalculate dirty cells
	public void recalc(boolean track, boolean result) throws InterruptedException
	{
		// Nothing to do when the last completed recalc is at the current revision and the queues
		// are built.
		if (calcVersion == revision && calcState >= 2)
			return;
		if (inRecalc)
			return;
		boolean fail = false;
		boolean stop = false;
		boolean interrupted = false;

		try
		{
			inRecalc = true;

			engine = workbooks[0].calcEngine();

			for (int b = workbooks.length; b-- > 0;)
				try
				{
					// Errors from saving a book's state are swallowed, and the run goes on.
					workbooks[b].saveRecalcState();
				}
				catch (Throwable ex)
				{
				}

			trackProgress = track;
			recalcAll();

			// A frozen context that had reached the circular queue goes back to the start of the
			// mid queue.
			if (frozen)
			{
				if (iterStep > 1)
				{
					iterStep = 1;
					pendingCell = null;
				}
				frozen = false;
			}

			if (frame == null)
				frame = engine.borrowEvaluator(this);

			// With no saved position this is a fresh run; otherwise the counters of the
			// interrupted run are kept and it continues at pendingCell.
			if (pendingCell == null)
			{
				iteration = 1;
				changed = false;
				circular = false;
			}
			com.selnotia.ss.Workbook settings = workbooks[0];
			iterDelta = settings.isIterate() ? settings.getIterationDelta() : 0.0;
			frame.trackProgress = track;

			while (true)
			{
				frame.revision = revision;
				if (pendingCell == null)
					pendingCell = queues[iterStep].head;

				frame.phase = iterStep;
				// The first two passes at revision 2 use minimum revision 1; later revisions and
				// the circular pass use the current revision.
				frame.minRevision = revision > 2 || iterStep == 2 ? revision
						: 1;
				frame.currentCell = pendingCell;
				runQueue();
				pendingCell = null;

				if (iterStep >= 2)
				{
					// Iteration stops once a pass changes nothing or the maximum is reached: with
					// a maximum of 100, the high queue runs at most 100 times.
					if (!changed || iteration >= settings.getMaxIterations())
						break;
					changed = false;
					iteration++;
					revision++;
					for (SheetCell cc1 = highQueue.head; cc1 != null; cc1 = cc1.nextCell)
						// make sure that next iteration calculates all formulas
						if (!cc1.isFixed())
							cc1.setCalcRevision(revision);
				}
				else
				{
					flushLowQueue();
					iterStep++;
					// With iteration on, a circular reference met so far has the dependent cells
					// calculated again as the circular ones, pass after pass.
					if (iterStep == 2 && circular && settings.isIterate() && highQueue.head == null)
					{
						// The mid queue's cells move as a block into the empty high queue, keeping
						// their links.
						highQueue.head = midQueue.head;
						highQueue.tail = midQueue.tail;
						midQueue.clear();
					}
				}
			}

			// completed: remember the calculated revision
			fail = true;
		}
		catch (InterruptedException ex)
		{
			interrupted = true;
			throw ex;
		}
		catch (Throwable e)
		{
			// The cell being evaluated, or else the queued one, takes error 8, and stop keeps the
			// evaluator from being returned.
			SheetCell failed = frame != null && frame.currentCell != null ? frame.currentCell : pendingCell;
			if (failed != null)
				failed.setError((short) 8);
			pendingCell = null;
			fail = stop = true;
		}
		finally
		{
			if (interrupted)
			{
				// The evaluator is kept and its current cell becomes the resume point; the next
				// recalcAll gives both up if it rebuilds the queues.
				pendingCell = frame == null ? null : frame.currentCell;
			}
			else
			{
				// release the evaluator unless evaluation failed
				if (frame != null)
				{
					if (!stop)
						engine.returnEvaluator(frame);

					frame = null;
				}
				// fail is set both on completion and after a general failure, so either one stamps
				// the revision and the next call returns early; an interruption does not.
				if (fail)
					calcVersion = revision;
			}

			for (int b = workbooks.length; b-- > 0;)
				try
				{
					com.selnotia.ss.Workbook book = workbooks[b];
					// Books are restored even after a failure; result also clears their modified
					// flag.
					book.restoreRecalc(interrupted, result);
					if (result)
						book.setModified(false);
				}
				catch (Throwable ex2)
				{
				}

			wasInterrupted = interrupted;
			engine = null;
			inRecalc = false;
		}
	}

	/**
	 * Runs the queue from the frame's current cell on. A cell whose formula fails takes error 8
	 * and the run goes on with the cells after it.
	 */
	private void runQueue() throws InterruptedException
	{
		// Only RuntimeException is caught, so an InterruptedException from the evaluator reaches
		// recalc.
		while (true)
		{
			try
			{
				frame.run();
				return;
			}
			catch (RuntimeException e)
			{
				SheetCell failed = frame.currentCell;
				if (failed == null)
					throw e;
				failed.setError((short) 8);
				// The failed cell is stamped with the highest revision, and the run restarts at
				// the next cell in its queue; a failure at the last cell ends the queue.
				failed.setCalcRevision(65535);
				frame.currentCell = failed.nextCell;
				if (frame.currentCell == null)
					return;
			}
		}
	}

	private void flushLowQueue()
	{
		// after the first pass, stamp every cell of the first queue with the highest revision
		if (iterStep == 0)
			for (SheetCell cc1 = lowQueue.head; cc1 != null; cc1 = cc1.nextCell)
				cc1.setCalcRevision(65535);
	}

}
