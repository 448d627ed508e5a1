package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.SheetFacade;
import com.selnotia.ss.CellPosition;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRef2;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.DisplayOptions;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.util.NoValueException;
import com.selnotia.util.XlsException;

/**
 * Pivot environment for one book, provides methods to detect, create and modify
 * PivotRange objects.
 */
public class PivotManager {
	private transient SheetFacade book;
	private transient DefaultPivotEditor editor;

	/**
	 * Editor for this manager's pivot tables. Each operation runs between beginEdit() and
	 * endEdit(), so book updates stay locked for the whole call and are unlocked again even when
	 * it throws.
	 */
	protected class DefaultPivotEditor implements PivotTableHost {

		public PivotRangeTarget getSource() {
			beginEdit();
			try {
				return getOuter().detectPivot();
			} finally {
				endEdit();
			}
		}

		public PivotTableAccess getOrCreateTable(PivotRangeTarget obj) throws NoValueException, XlsException {
			beginEdit();
			try {
				if (obj == null)
					throw new NoValueException("InvalidArgument");

				PivotTable2 cx = getOuter().getPivotTable();
				// A pivot at the selection that is locked must not be replaced, so the request is
				// refused before anything is loaded.
				if (cx != null && cx.isRestricted())
					throw new NoValueException("InvalidPivotRange");

				PivotTable2 lc = getOuter().loadPivot((PivotSourceRange) obj);
				lc.finishBuild();
				return lc.getAccess();
			} finally {
				endEdit();
			}
		}

		public PivotTableAccess getTable() {
			beginEdit();
			try {
				PivotTable2 cx = getOuter().getPivotTable();
				return (cx != null) ? cx.getAccess() : null;
			} finally {
				endEdit();
			}
		}

		public void beginEdit() {
			getOuter().lock();
		}

		public void endEdit() {
			getOuter().unlock();
		}


		public void setTable(PivotTableAccess pcr) throws NoValueException, XlsException {
			beginEdit();
			try {
				PivotTable2 lc = PivotTable2.fromAccess(pcr);
				// The scope is built from the context's records before apply() runs and is
				// committed only after it.
				PivotUpdateScope scope = PivotUpdateScope.createForRecords(lc.getPivotCache(), getOuter().getBook());
				try {
					lc.execute();
					scope.commitUpdate();
				} finally {
					scope.release();
				}
			} finally {
				endEdit();
			}
		}

		protected final PivotManager getOuter() {
			return PivotManager.this;
		}

	}

	/**
	 * The editor is created on the first getEditor() call.
	 */
	public PivotManager(SheetFacade book) {
		this.book = book;
		this.editor = null;
	}

	public void lock() {
		getBook().getWorkbook().incrementLock();
	}

	public void unlock() {
		getBook().getWorkbook().releaseLock();
	}

	protected SheetImpl getGrid() {
		return getBook().getActiveSheet();
	}

	protected WorkSheet getBook() {
		return book.getContext();
	}

	protected PivotRangeRenderer getPivotCache() {
		return book.getContext().getPivotView();
	}

	private PivotTable2 getPivotTable() {
		return getPivotCache().getActivePivot();
	}

	/**
	 * Create a PivotSourceRange object - i.e. Get or Detect a 'source' for pivot.
	 * 
	 * @param refGrid
	 *            grid to search in, if null, use getGrid()
	 * @param position
	 *            position to search PivotRange or to create from
	 * @param select
	 *            the one record select, if null, no select
	 * @param existsOnly
	 *            true -- null is returned when a PivotRange already exists at position
	 * @return the source of the existing PivotRange, or a new source range
	 */
	private PivotSourceRange createPivot(SheetImpl refGrid, CellPosition position, Bounds select, boolean existsOnly) {
		// detect pivot range
		PivotTable2 rt = (refGrid != null ? refGrid : getGrid()).findPivotRangeAt(new CellRange2(position.getRow(), position.getCol()));
		// An existing pivot at the position always wins. With existsOnly the caller gets null
		// instead of a source for it.
		if (rt != null)
			return existsOnly ? null : new PivotSourceRange(rt);

		PivotSourceRange obj = new PivotSourceRange(getGrid(), position, refGrid, select);
		obj.bind(rt);
		return obj;
	}

	private PivotSourceRange detectPivot() {
		PivotTable2 rt = getPivotTable();
		if (rt != null)
			return new PivotSourceRange(rt);

		// (-1, -1) means no position. It stays so unless exactly one item is selected and it lies
		// inside the grid. A null targetGrid makes createPivot search getGrid().
		CellPosition position = new CellPosition(-1, -1);
		SheetImpl targetGrid = null;

		DisplayOptions rfp = getBook().getSelection();
		Bounds select = null;
		if (rfp.size() == 1) {
			select = rfp.get(0);

			// check if selection is inside the grid
			CellPosition rp = new CellPosition(select.getFirstRow(), select.getFirstCol());
			SheetImpl grid = getGrid();
			if (!grid.isCellBlankAround(new CellRef2(rp.getRow(), rp.getCol()))) {
				int ri = select.getFirstRow();
				int ci = select.getFirstCol();

				// A selection in row 0 or 1 is moved two rows down when that cell is empty, e.g.
				// row 1 becomes row 3.
				if (ri < 2) {
					// check if row(ri+2, same ci) is an empty cell
					CellRecord cell = grid.getCell(ri + 2, ci);
					if (cell == null || cell.isEmpty())
						ri += 2;
				}

				targetGrid = grid;
				position.setRow(ri);
				position.setCol(ci);

			}
		}
		return createPivot(targetGrid, position, select, false);
	}

	private PivotTable2 loadPivot(PivotSourceRange obj) throws com.selnotia.util.XlsException {
		WorkSheet refBook = this.getBook();
		PivotTable2 cx;

		cx = refBook.getPivotView().getActivePivot(); // detect existing pivot
		// Records whether a pivot existed before refresh(). Only a new pivot moves the selection
		// afterwards.
		boolean isNewUi = (cx == null);

		PivotUpdateScope crg = PivotUpdateScope.createForRecords(null, refBook);

		try {
			cx = obj.refresh(cx);
			SheetImpl refGrid = (SheetImpl) obj.getTargetSheet();
			// The target sheet is attached before applyUpdate() writes the pivot to it.
			refBook.setActiveSheet(refGrid);
			// apply pivot to grid(s)
			crg.applyUpdate(cx);
		} finally {
			crg.release();
		}
		if (isNewUi) // move selection to the new pivot position
			refBook.getSelection().select(obj.getRow(), obj.getCol());

		return cx;
	}

	public PivotTableHost getEditor() {
		// Created once and reused on later calls.
		if (editor == null)
			editor = new DefaultPivotEditor();
		return editor;
	}

}
