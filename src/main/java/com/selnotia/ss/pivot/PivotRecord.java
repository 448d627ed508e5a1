/*
 * Holds a selection handler's per-spec data: stored Selection cells, a lazily made state object,
 * range info and cell writer, and the pivot table last matched. checkPivotMatch tests the
 * controller's single-sheet bounding box against every pivot table range and remembers the match.
 * saveCells replays each stored cell through the writer between beginUpdate and a view refresh.
 * newCopy builds an empty record on the copied controller, and copyFrom then clones the cells and
 * the state into it.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.SelectionHandler;
import com.selnotia.spreadsheet.SelectionController;
import com.selnotia.spreadsheet.RangeApplier;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.ss.layout.BorderResolver;
import com.selnotia.ss.layout.PivotTable;
import com.selnotia.ss.layout.Selection;
import com.selnotia.spreadsheet.RangeTarget;
import com.selnotia.util.ApplyException;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.options.ApplyOptions;
import com.selnotia.util.Const;
import com.selnotia.util.SharedConsts;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableObject;
import com.selnotia.util.SharedConst;

import java.util.Arrays;

public class PivotRecord extends SelectionHandler
{
	private transient final PivotField4.PivotFieldArray rangeTemplate = new PivotField4.PivotFieldArray();

	public class RecordState extends MutableObject
	{
		@Override
		protected Mutable newCopy(CopyInfo copyInfo)
		{
			// The state is created as an inner object of the copied record, so the copy never
			// points back at the source record.
			return ((PivotRecord)getCopy(copyInfo)).new RecordState();
		}

		@Override
		protected void copyFrom(Const source, CopyInfo copyInfo)
		{
			super.copyFrom(source, copyInfo);
		}

		protected RecordState()
		{
		}
	}

	protected class PivotRangeInfo extends SelectionController.ViewBase
	{
		@Override
		protected Mutable newCopy(CopyInfo copyInfo)
		{
			// Both the outer record and the owning controller are resolved through copyInfo, so
			// the copy is bound to copied objects.
			return ((PivotRecord)getCopy(copyInfo)).new PivotRangeInfo((SelectionController)owner.getCopy(copyInfo));
		}

		@Override
		protected void copyFrom(Const source, CopyInfo copyInfo)
		{
			super.copyFrom(source, copyInfo);
		}

		public String getLabel()
		{
			return null;
		}

		public int applyTo(MutableCharBuffer charSink)
		{
			return 0;
		}

		public int applyToWithOptions(MutableCharBuffer charSink, ApplyOptions impl) throws ApplyException
		{
			return 0;
		}

		protected PivotRangeInfo(SelectionController pivotFilterSpec)
		{
			super(pivotFilterSpec);
		}
	}

	private RecordState state;
	/**
	 * Only the first cellCount slots are meaningful; the rest stay null.
	 */
	private Selection[] cells = new Selection[4];
	private int cellCount = 0;
	private PivotTable matchedRange = null;
	private PivotRangeInfo info;

	public PivotRecord(SelectionController pivotFilterSpec)
	{
		super(pivotFilterSpec);
	}

	@Override
	public Mutable newCopy(CopyInfo copyInfo)
	{
		return new PivotRecord((SelectionController) getController().getCopy(copyInfo));
	}

	@Override
	public void copyFrom(Const source, CopyInfo copyInfo)
	{
		PivotRecord r = (PivotRecord)source;
		// State is copied only when the source has some; getState creates the target's state on
		// demand.
		if (r.state != null)
			r.state.copyTo(getState(), copyInfo);
		cellCount = r.cellCount;
		// The array keeps the source's length, but only the used slots are cloned, so the two
		// records share no Selection objects.
		cells = new Selection[r.cells.length];
		for (int i = 0; i < cellCount; i++) {
			cells[i] = (Selection)r.cells[i].clone(copyInfo);
		}
		super.copyFrom(r, copyInfo);
		matchedRange = (PivotTable) SharedConsts.copy((SharedConst) r.matchedRange, copyInfo);
	}

	// 2: the spec lies inside a pivot area, 1: it overlaps one that covers one of its references, 0: neither
	public short checkPivotMatch()
	{
		// Clearing matchedRange first keeps a match from an earlier call from surviving a miss.
		int status = 0;
		matchedRange = null;
		SelectionController rec = getController();
		// Specs that span several sheets are not checked and always report 0.
		if (rec.getSheetCount() == 1)
		{
			int firstRow = rec.getMinRow();
			int firstCol = rec.getMinColumn();
			int lastRow = rec.getMaxRow();
			int lastCol = rec.getMaxColumn();
			SheetDrawing sheet = rec.getSheet(0);
			// The outer loop stops at the first table with a result, but the inner loop still
			// visits every range of that table, so a later range can raise 1 to 2.
			for (int j = 0; j < sheet.getPivotRangeCount() && status == 0; j++)
			{
				PivotTable range = sheet.getPivotTable(j);
				if (range != null)
				{
					RangeList data = range.getRanges();
					for (int k = 0; k < data.size(); k++)
					{
						RangeTarget pivotItem = data.get(k);
						// Containment tests only the bounding box corners: a spec at rows 2–3,
						// columns 1–2 inside a pivot range of rows 1–10, columns 1–4 gives 2.
						if (pivotItem.containsCell(firstRow, firstCol) && pivotItem.containsCell(lastRow, lastCol))
						{
							matchedRange = range;
							status = 2;
						}
						else if (pivotItem.intersects(firstRow, firstCol, lastRow, lastCol))
						{
							// Intersection of the bounding box alone is not enough; only an
							// overlap with one of the spec's own ranges counts, so a pivot range
							// lying in a gap between ranges gives 0.
							for (int m = 0; m < rec.getRangeCount() && status == 0; m++)
							{
								if (pivotItem.overlaps(rec.getRange(m)))
									status = 1;
							}
						}
					}
				}
			}
		}
		return (short)status;
	}

	private BorderResolver writer;

	BorderResolver getCellWriter()
	{
		// The writer is made once and reused by every saveCells call.
		if (this.writer == null)
			this.writer = new BorderResolver();
		return this.writer;
	}

	public void saveCells()
	{
		BorderResolver writer = getCellWriter();
		SelectionController rec = getController();
		// beginUpdate brackets the per-cell writes, and the view is refreshed only once after all
		// of them.
		rec.beginUpdate();
		for (int i = 0; i < getCellCount(); i ++)
			writer.applyCommand(getCell(i), rec);
		rec.refreshActiveView();
		// Reset runs after every save so the reused writer starts the next call fresh.
		writer.reset();
	}

	public void release()
	{
	}

	public Selection getCell(int index)
	{
		// No check against cellCount is made; an index inside the array but past the count returns
		// null.
		return this.cells[index];
	}

	public int getCellCount()
	{
		return this.cellCount;
	}

	@Override
	public void clear()
	{
		// Besides the base state, the stored cells and the matched pivot table are dropped.
		super.clear();
		clearCells();
		matchedRange = null;
	}

	public void clearCells()
	{
		// The array keeps its length, so later cells reuse the same slots.
		Arrays.fill(this.cells, null);
		this.cellCount = 0;
	}

	public RangeApplier getRangeInfo()
	{
		if (info == null)
			info = new PivotRangeInfo(getController());
		return info;
	}

	public RecordState getState()
	{
		if (state == null)
			state = new RecordState();
		return state;
	}
}
