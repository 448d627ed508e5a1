/*
 * Paints placeholder blocks, drawn with the area's name, for the empty areas of the pivot table
 * under the active cell, once per visible pane. As a change listener on the workbook context, it
 * saves the cells of each pane's active pivot items and clears inactive ones. One drawer exists
 * per pane index from 0 to 3. paint finds the active pivot and clips to each pane's view area. It
 * then passes the data, row and column areas to drawSegment only while the data area holds no
 * fields, and passes the page area always.
 */
package com.selnotia.ss.pivot;

import com.selnotia.style.RenderContext;
import com.selnotia.style.IntRect;
import com.selnotia.layer.SheetLayer;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.spreadsheet.SheetView;
import com.selnotia.spreadsheet.CellPosition;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.spreadsheet.WorkbookViewInfo;
import com.selnotia.util.ChangeListener;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

public class PivotRangeRenderer extends SheetLayer implements ChangeListener
{
	private final transient WorkSheet view;
	private final transient PivotRangeDrawer[] edges = new PivotRangeDrawer[4];

	private final transient CacheHandle settings;
	private final transient IntRect drawRange = new IntRect();
	private final transient CellRange bounds = new CellRange();
	private final transient IntRect clipRange = new IntRect();

	public PivotRangeRenderer(WorkSheet view)
	{
		super(view.getWorkbook(), view.getHost());
		this.view = view;
		for (int index = 0; index < edges.length; ++index)
		{
			edges[index] = new PivotRangeDrawer(this, index);
		}
		settings = CacheHandle.wrap(this.view.getWorkbook().getFormatEnv());
		// The renderer registers itself at construction, so onChange can run as soon as the
		// workbook context reports a change.
		this.getWorkbook().getContext().addListener(this);
	}

	@Override
	protected Mutable createCopy(CopyInfo p0)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void copyFrom(Const p0, CopyInfo p1)
	{
		throw new UnsupportedOperationException();
	}

	Workbook getWorkbook()
	{
		return this.view.getWorkbook();
	}

	SheetImpl getPivotCache()
	{
		return this.view.getActiveSheet();
	}

	protected WorkSheet getView()
	{
		return this.view;
	}

	/** Listener callback: updates or resets the pivot items of each pane. */
	public void onChange()
	{
		for (int r = 0; r < edges.length; ++r)
		{
			SheetPivotItems edge = getEdge(r);
			// A pane holds pivot items only once a pivot selection was made in it.
			if (edge == null)
				continue;
			if (edge.isActive())
			{
				edge.saveCells();
			}
			else edge.clear();
		}
	}

	public PivotTable2 getActivePivot()
	{
		Workbook engine = this.getWorkbook();
		WorkbookViewInfo state = this.view.getViewInfo();
		int totalcount = 0;
		for (int idx = 0; idx < engine.getSheetCount(); ++idx)
		{
			if (state.isSheetSelected(idx))
			{
				++totalcount;
			}
		}
		// An active pivot is looked up only when exactly one sheet is selected; with several or
		// none, null is returned and paint draws nothing.
		if (totalcount == 1)
		{
			WorkSheet view = this.view;
			CellPosition worker = view.getSelection().getActiveCell();
			int rowIndex = worker.getRow();
			int colIndex = worker.getColumn();
			// search the pivot ranges from last to first
			SheetImpl cache = this.getPivotCache();
			int count = cache.getPivotRangeCount();
			// Ranges are scanned from the last index down, so where ranges overlap the later one
			// wins. With 3 ranges the order is 2, 1, 0.
			while (count-- > 0)
			{
				PivotTable2 rngData = cache.getPivotRange(count);
				if (rngData.getRange().contains(rowIndex, colIndex))
				{
					return rngData;
				}
			}
		}
		return null;
	}

	public SheetPivotItems getEdge(int index)
	{
		SheetView view = this.view.getActiveView();
		// Returns null when there is no active view; onChange skips that case.
		return view != null ? view.getPane(index).getPivotItems() : null;
	}

	private void drawSegment(RenderContext g, int p1, int p2, int p3, int p4, int edgeIdx, SheetPainter rng, PivotFieldBase field)
	{
		// nothing is drawn once the area holds fields
		if (field.getFieldCount() > 0)
			return;
		CellRange pivotSel = this.bounds;
		pivotSel.set(field.getSelectedRange());
		if (field.isExternal())
		{
			// For an external area the block is capped at 13 rows and 6 columns. For example, rows
			// 5 to 40 become rows 5 to 17.
			pivotSel.setLastRow(Math.min(pivotSel.getLastRow(), pivotSel.getFirstRow() + 12));
			pivotSel.setLastCol(Math.min(pivotSel.getLastCol(), pivotSel.getFirstCol() + 5));
		}
		WorkSheet view = this.getView();
		// Skipped when the block ends above the pane's top row or to the left of its left column.
		if (pivotSel.getLastRow() >= view.getTopRow(edgeIdx) && pivotSel.getLastCol() >= view.getLeftColumn(edgeIdx))
		{
			// Reused buffer, cleared before mapRectToScreen writes the block's pixel bounds into it.
			clipRange.setBounds(0, 0, 0, 0);
			rng.mapRectToScreen(pivotSel.getFirstRow(), (short) 0, pivotSel.getFirstCol(), (short) 0,
				pivotSel.getLastRow() + 1, (short) 0, pivotSel.getLastCol() + 1, (short) 0, clipRange);
			IntRect clip = rng.getVisibleRect();
			// This pane's drawer paints only when the block's screen rectangle meets the visible
			// area.
			if (clipRange.intersects(clip.left, clip.top, clip.right, clip.bottom))
			{
				PivotRangeDrawer edge = edges[edgeIdx];
				edge.drawRange(g, p1, p2, p3, p4, pivotSel, field.getFieldName());
			}
		}
	}

	private SheetPainter getSheetRange(int index)
	{
		WorkSheet view = this.getView();
		return view.getPainter(index);
	}

	@Override
	public void paint(RenderContext g, int v, int v1, int v2, int v3)
	{
		super.paint(g, v, v1, v2, v3);
		// The base layer paints first; the placeholders follow only while the settings handle is
		// dirty.
		if (this.settings.isDirty() == false)
			return;
		PivotTable2 data = this.getActivePivot();
		if (data == null)
			return;
		WorkSheet view = this.getView();
		for (int edge = 0; edge < 4; ++edge)
		{
			if (view.isPaneVisible(edge) == false)
				continue;
			SheetPainter sheetrng = this.getSheetRange(edge);
			sheetrng.getViewArea(drawRange);
			SheetPainter rng = view.getPainter(edge);
			// The data fields object serves both for the field count and as the data area passed
			// to drawSegment.
			ItemRangeCalc field = data.getDataFields();
			int itemcount = field.getFieldCount();
			// Clipping is set per pane and restored after that pane's areas are drawn.
			g.setClip(drawRange);
			if (itemcount == 0)
			{
				drawSegment(g, v, v1, v2, v3, edge, rng, field);
				drawSegment(g, v, v1, v2, v3, edge, rng, data.getRowFields());
				drawSegment(g, v, v1, v2, v3, edge, rng, data.getColAxis());
			}
			drawSegment(g, v, v1, v2, v3, edge, rng, data.getPageFields());
			g.restoreClip();
		}
	}
}
