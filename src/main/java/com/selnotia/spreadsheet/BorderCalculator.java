/*
 * Builds, for the visible grid of rows and columns, one flags word per cell that drives border and
 * selection drawing, plus a per-row cache of cell formats and overflow neighbours. updateBorders
 * is the entry point. It resets cellFlags and marks pivot ranges. It calls fillBorders twice,
 * first for the ranges and then for the selected ranges, marks the active cell, and fills
 * borderRows. fillBorders also compares the new ranges with a stored snapshot and asks the sheet
 * to repaint what changed. The small getters read cellFlags afterwards, indexed row * stride +
 * column, so they reflect the grid of the last updateBorders call.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.util.FormatOptions;

import java.util.Arrays;

public class BorderCalculator 
{
	CellBorderInfo[] borderRows;
	/**
	 * One int per visible cell, row-major with stride entries per row. Bits 0x1f hold border
	 * neighbour bits and 0x20 marks selected-pass ranges. 0x40/0x80 (column 0 entries) and
	 * 0x100/0x200 (row 0 entries) hold header marks. 0x400 means the grid was updated as selected,
	 * 0x800 marks the active cell and 0x1000 a pivot range.
	 */
	int[] cellFlags;
	int stride;
	/**
	 * Bit 2 is set when the non-selected pass meets a range covering the whole sheet.
	 */
	int state;	
	/**
	 * Active cell as last repainted; -1 until the first update sees an active cell.
	 */
	int selectedRow = -1;
	int selectedColumn = -1;
	/**
	 * Source for both passes when the view settings are not active.
	 */
	Dimension2 previewCache;
	/**
	 * normalCache and sourceCache hold the last ranges of the normal and selected pass, used to
	 * find what to repaint.
	 */
	Dimension2 normalCache;
	Dimension2 sourceCache;
	/**
	 * Scratch union reused for every changed-range comparison.
	 */
	CellRange2 mergedRange = new CellRange2();
	/**
	 * Active pivot whose range was last repainted.
	 */
	PivotTable2 mergedCell = null;
	int normalCount;
	int previewCount;
	
	final boolean isCellSelected(int r, int c)
	{
		// True for every cell after an update with selected set, because the 0x400 base flag is
		// filled into all entries.
		return (cellFlags[r * stride + c] & 0x400) != 0;
	}
	
	final int getBorderStyle(int r, int c, boolean hideSelection)
	{
		int value = cellFlags[r * stride + c];
		// The active cell (0x800) reports no border when hideSelection is set; otherwise the
		// result is the six low bits: neighbour bits plus 0x20 from the selected pass.
		if(hideSelection && ((value & 0x800) != 0))
			return 0;
		return cellFlags[r * stride + c] & 0x3f;
	}

	final boolean isInRange(int r, int c)
	{
		return (cellFlags[r * stride + c] & 0x1000) != 0;
	}

	final int getRowFlags(int row)
	{
		// Reads bits 8-9 of entry row, which fillBorders sets in the first grid row per visible
		// column: 1 for a range covering that column, 2 when the range spans full columns.
		return (cellFlags[row] & 0x300) >>> 8;
	}

	final int getColumnFlags(int row)
	{
		// Reads bits 6-7 from the first cell of the given grid row, set by fillBorders: 1 for a
		// range covering that row, 2 when the range spans full rows.
		return (cellFlags[row * stride] & 0xc0) >>> 6;
	}

	/**
	 * Marks border bits for each range of dim over the visible grid, then repaints differences
	 * against the previous snapshot of this pass and stores dim as the new snapshot; returns the
	 * range count. rowidxs and colidxs must be ascending sheet indices. With wantSelected, border
	 * bits also carry 0x20 and no header marks are made.
	 */
	private int fillBorders(Dimension2 dim, int rowCount, int[] rowidxs, 
		int colCount, int[] colidxs, boolean wantSelected, WorkSheet sheet)
	{		
		byte flags = (byte) (wantSelected ? 32 : 0);
		Dimension2 old = wantSelected ? sourceCache : normalCache;
		int count = dim.getCount();
		for (int i = count; i-- > 0;)
		{
			CellRange2 range = dim.get(i);

			if (range.isFullSheet() && !wantSelected)
				state |= 2;

			// A range overlaps the visible rows when it starts at or before the last visible row
			// and ends at or after the first; columns use the same test. A range outside both is
			// skipped, but one that overlaps only one axis still sets header marks.
			boolean withing_rows = rowCount > 0 && range.getFirstRow() <= rowidxs[rowCount - 1] && range.getLastRow() >= rowidxs[0];
			boolean withing_cols = colCount > 0 && range.getFirstCol() <= colidxs[colCount - 1] && range.getLastCol() >= colidxs[0];
			
			if (!withing_rows && !withing_cols)
				continue;

			int cidx1 = 0;
			int cidx2 = -1;

			if (withing_cols)
			{
				// Stays inside the array because the overlap test proved the last visible column
				// is at or past the range start.
				while (colidxs[cidx1] < range.getFirstCol())
					cidx1++;

				cidx2 = cidx1 - 1;
				for (int c = cidx1; c < colCount && colidxs[c] <= range.getLastCol(); c++)
					cidx2++;
				// The ternary binds looser than the shift: 0 for the selected pass, else 0x100 or
				// 0x200.
				int flag = wantSelected ? 0 : (range.isFullColumns() ? 2 : 1) << 8;

				for (int c = cidx1; c <= cidx2; c++)
					cellFlags[c] |= flag;
			}
			int ridx1 = 0;
			int ridx2 = -1;
			if (withing_rows)
			{
				while (rowidxs[ridx1] < range.getFirstRow())
					ridx1++;

				ridx2 = ridx1 - 1;
				for (int r = ridx1; r < rowCount && rowidxs[r] <= range.getLastRow(); r++)
					ridx2++;
				int flag = wantSelected ? 0 : (range.isFullRows() ? 2 : 1) << 6;

				for (int r = ridx1; r <= ridx2; r++)
					cellFlags[r * colCount] |= flag;
			}

			// Neighbour bits: 1 marks any range cell, 2 a range cell above, 8 below, 4 to the
			// left, 0x10 to the right. An edge bit is withheld only where the range really ends,
			// so a range clipped by the view keeps its inner bits at the view edge. Example, rows
			// 3-5 by columns 2-4 fully visible: corner (3,2) gets 0x19, centre (4,3) gets 0x1f.
			if (withing_rows && withing_cols && ridx2 >= ridx1 && cidx2 >= cidx1)
			{
				if (range.getFirstRow() == range.getLastRow())
				{
					// single row range
					if (range.getFirstCol() == range.getLastCol())
					{
						cellFlags[ridx1 * colCount + cidx1] |= 1 | flags;
						continue;
					}
					// The post-increment and post-decrement consume the end columns so the loop
					// below fills only the middle.
					if (colidxs[cidx1] == range.getFirstCol())
						cellFlags[ridx1 * colCount + cidx1++] |= 0x11 | flags;
					if (colidxs[cidx2] == range.getLastCol())
						cellFlags[ridx1 * colCount + cidx2--] |= 5 | flags;
					for (int c = cidx1; c <= cidx2; c++)
						cellFlags[ridx1 * colCount + c] |= 0x15 | flags;
					continue;
				}
				if (range.getFirstCol() == range.getLastCol())
				{
					// single column range
					if (rowidxs[ridx1] == range.getFirstRow())
						cellFlags[ridx1++ * colCount + cidx1] |= 9 | flags;
					if (rowidxs[ridx2] == range.getLastRow())
						cellFlags[ridx2-- * colCount + cidx1] |= 3 | flags;
					for (int r = ridx1; r <= ridx2; r++)
						cellFlags[r * colCount + cidx1] |= 0xb | flags;
					continue;
				}
				// Each edge column or row, once written, is trimmed from the index span so later
				// loops do not OR interior bits into it.
				if (colidxs[cidx1] == range.getFirstCol())
				{
					for (int r = ridx1; r <= ridx2; r++)
					{
						int row = rowidxs[r];
						cellFlags[r * colCount + cidx1] |= 0x11
							| (row != range.getFirstRow() ? 2 : 0)
							| (row != range.getLastRow() ? 8 : 0)
							| flags;
					}
					cidx1++;
				}
				if (colidxs[cidx2] == range.getLastCol())
				{
					for (int r = ridx1; r <= ridx2; r++)
					{
						int row = rowidxs[r];
						cellFlags[r * colCount + cidx2] |= 5
							| (row != range.getFirstRow() ? 2 : 0)
							| (row != range.getLastRow() ? 8 : 0)
							| flags;
					}
					cidx2--;
				}
				if (rowidxs[ridx1] == range.getFirstRow())
				{
					for (int c = cidx1; c <= cidx2; c++)
						cellFlags[ridx1 * colCount + c] |= 0x1d | flags;
					ridx1++;
				}
				if (rowidxs[ridx2] == range.getLastRow())
				{
					for (int c = cidx1; c <= cidx2; c++)
						cellFlags[ridx2 * colCount + c] |= 0x17 | flags;
					ridx2--;
				}
				for (int r = ridx1; r <= ridx2; r++)
				{
					for (int c = cidx1; c <= cidx2; c++)
						cellFlags[r * colCount + c] |= 0x1f | flags;
				}
			}
		}

		// Pairs ranges by position with the previous snapshot. Identical pairs are skipped.
		// Overlapping pairs repaint the strips where an edge moved, plus headers over their union.
		// Disjoint pairs repaint both ranges whole.
		int minCount = Math.min(dim.getCount(), old.getCount());
		for (int i = 0; i < minCount; i++)
		{
			CellRange2 r1 = dim.get(i);
			CellRange2 r2 = old.get(i);
			if(r1.isSame(r2))
				continue;

			// Changed Borders
			if (r1.intersects(r2.getFirstRow(), r2.getFirstCol(), r2.getLastRow(), r2.getLastCol()))
			{				
				mergedRange.setUnion(r1, r2); 
				if(r1.getFirstRow() != r2.getFirstRow())
					sheet.repaintCells(mergedRange.getFirstRow(), mergedRange.getFirstCol(), Math.max(r1.getFirstRow(), r2.getFirstRow())-1, mergedRange.getLastCol(), true, true);
				if(r1.getFirstCol() != r2.getFirstCol())
					sheet.repaintCells(mergedRange.getFirstRow(), mergedRange.getFirstCol(), mergedRange.getLastRow(), Math.max(r1.getFirstCol(), r2.getLastCol())-1, true, true);				
				if(r1.getLastRow() != r2.getLastRow())
					sheet.repaintCells(Math.min(r1.getLastRow(), r2.getLastRow())+1, mergedRange.getFirstCol(), mergedRange.getLastRow(), mergedRange.getLastCol(), true, true);
				if(r1.getLastCol() != r2.getLastCol())
					sheet.repaintCells(mergedRange.getFirstRow(), Math.min(r1.getLastCol(), r2.getLastCol())+1, mergedRange.getLastRow(), mergedRange.getLastCol(), true, true);									
				sheet.repaintRowHeaders(mergedRange.getFirstRow(), mergedRange.getLastRow());
				sheet.repaintColumnHeaders(mergedRange.getFirstCol(), mergedRange.getLastCol());
			}
			// Disjoint ranges
			else
			{
				sheet.repaintCells(r1.getFirstRow(), r1.getFirstCol(), r1.getLastRow(), r1.getLastCol(), true, true);
				sheet.repaintRowHeaders(r1.getFirstRow(), r1.getLastRow());
				sheet.repaintColumnHeaders(r1.getFirstCol(), r1.getLastCol());
				sheet.repaintCells(r2.getFirstRow(), r2.getFirstCol(), r2.getLastRow(), r2.getLastCol(), true, true);
				sheet.repaintRowHeaders(r2.getFirstRow(), r2.getLastRow());
				sheet.repaintColumnHeaders(r2.getFirstCol(), r2.getLastCol());
			}
		}

		// Added/Removed Border
		if (old.getCount() != dim.getCount())
		{
			Dimension2 longer = old.getCount() > dim.getCount() ? old : dim;
			for (int i = longer.getCount(); i-- > minCount;)
			{
				CellRange2 r = longer.get(i);
				sheet.repaintCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), true, true);
				sheet.repaintRowHeaders(r.getFirstRow(), r.getLastRow());
				sheet.repaintColumnHeaders(r.getFirstCol(), r.getLastCol());
			}

			// Repaint the edges of the first range.
			if (old.getCount() == 1)
			{
				CellRange2 selectionRect = longer.get(0);
				sheet.repaintCells(selectionRect.getFirstRow(), selectionRect.getFirstCol(), selectionRect.getLastRow(), selectionRect.getFirstCol(), true, true);
				if (selectionRect.getColumnCount() > 1)
					sheet.repaintCells(selectionRect.getFirstRow(), selectionRect.getLastCol(), selectionRect.getLastRow(), selectionRect.getLastCol(), true, true);
				sheet.repaintCells(selectionRect.getFirstRow(), selectionRect.getFirstCol(), selectionRect.getFirstRow(), selectionRect.getLastCol(), true, true);
				if (selectionRect.getRowCount() > 1)
					sheet.repaintCells(selectionRect.getLastRow(), selectionRect.getFirstCol(), selectionRect.getLastRow(), selectionRect.getLastCol(), true, true);
			}
		}

		// Stores dim as the snapshot for the next call; wantSelected decides whether it goes to
		// sourceCache or normalCache.
		old.copy(dim, sheet.getWorkbook().getStyleSet());

		return count;
	}

	protected boolean isInitialized()
	{
		// True once updateBorders has allocated cellFlags.
		return cellFlags != null;
	}

	/* for the invalidation management */
	void updateBorders(int[] rowidxs, int[] colidxs, boolean selected, WorkSheet sheet)
	{
		// Expects non-empty rowidxs and colidxs in ascending sheet order; the range tests below
		// index their first and last elements.
		SheetImpl impl = sheet.getActiveSheet();
		FormatOptions format = impl.getCellPool().getConfig();

		// Caches are created on first use and kept, so each pass's snapshot survives between
		// calls.
		if(previewCache == null)
			previewCache = new Dimension2(impl.workbook.getContext());
		if(normalCache == null)
			normalCache = new Dimension2(impl.workbook.getContext());
		if(sourceCache == null)
			sourceCache = new Dimension2(impl.workbook.getContext());
		
		int rowcount = rowidxs.length;
		int colcount = colidxs.length;
		stride = colcount;
		// The array is reused when large enough; the fill below resets every entry, including any
		// past rowcount * colcount.
		if (cellFlags == null || cellFlags.length < rowcount * colcount)
			cellFlags = new int[rowcount * colcount];

		ViewSettings model = sheet.getViewSettings();
		int baseflag = selected ? 1024 : 0;

		Arrays.fill(cellFlags, baseflag);

		// Mark the cells that lie in pivot table ranges.
		int pivotRanges = impl.getPivotRangeCount();
		// Each pivot range overlapping the grid sets 0x1000 on the visible cells it covers.
		while(pivotRanges-- > 0)
		{
			CellRange2 range = impl.getColumnStyle(pivotRanges).getRange();
			if (range.getFirstRow() > rowidxs[rowcount - 1] || range.getLastRow() < rowidxs[0]
			    || range.getFirstCol() > colidxs[colcount - 1] || range.getLastCol() < colidxs[0])
				continue;
			int start = 0;
			while (rowidxs[start] < range.getFirstRow()) start++;
			for (; start < rowcount && rowidxs[start] <= range.getLastRow(); start++)
			{
				int colstart = 0;
				while (colidxs[colstart] < range.getFirstCol()) colstart++;
				for (; colstart < colcount && colidxs[colstart] <= range.getLastCol(); colstart++)
				{
					cellFlags[start * colcount + colstart] |= 0x1000;
				}
			}
		}

		// When the view settings are not active, both passes read previewCache.
		normalCount = fillBorders(model.isActive()?model : previewCache, rowcount, rowidxs, colcount, colidxs, false, sheet);
		previewCount = fillBorders(model.isActive()?model.getSelectedRanges() : previewCache, rowcount, rowidxs, colcount, colidxs, true, sheet);

		// A moved active cell repaints its old position, updates the fields, then repaints the new
		// one.
		if(selectedRow != model.getActiveRow() || selectedColumn != model.getActiveCol())
		{
			sheet.repaintCells(selectedRow, selectedColumn, selectedRow, selectedColumn, true, true);
			selectedRow = model.getActiveRow();
			selectedColumn = model.getActiveCol();
			sheet.repaintCells(selectedRow, selectedColumn, selectedRow, selectedColumn, true, true);
		}

		// Sets 0x800 on the active cell when it is visible; both loops stop at the first match.
		for (int ri = 0; ri < rowcount; ri++)
		{
			if (rowidxs[ri] != selectedRow)
				continue;
			for (int ci = 0; ci < colcount; ci++)
			{
				if (colidxs[ci] == selectedColumn)
				{
					cellFlags[ri * colcount + ci] |= 0x800;
					break;
				}
			}
			break;
		}

		// borderRows grows to rowcount and keeps earlier entries; it never shrinks.
		if(borderRows == null || borderRows.length < rowcount)
		{
			CellBorderInfo[] old = new CellBorderInfo[rowcount];
			if(borderRows != null)
				System.arraycopy(borderRows, 0, old, 0, borderRows.length);
			borderRows = old;
		}
			
		for (int r = 0; r < rowcount; r++)
		{
			CellBorderInfo cbi = borderRows[r];
			int rowidx = rowidxs[r];

			if(cbi == null)
			{
				cbi = borderRows[r] = new CellBorderInfo();
				cbi.headCell = new CellFormatCache();
				cbi.tailCell = new CellFormatCache();
			}
			
			CellFormatCache[] cached = cbi.cells;
			int count = cached == null? 0 : cached.length;
			// The per-row cache grows to colcount, copying existing objects and allocating new
			// ones for the added tail.
			if(count < colcount)
			{
				CellFormatCache[] array = new CellFormatCache[colcount];
				if(count > 0)
					System.arraycopy(cached, 0, array, 0, count);
				
				while(count < colcount)
					array[count++] = new CellFormatCache();

				cbi.cells = array;
				cached = array;
			}

			CellRow rf = impl.getCellStyle(rowidx);
			// formatIndex is the row record's getSize() - 1, or -1 when the row has no record; it
			// bounds both neighbour scans.
			cbi.formatIndex = (short)(rf == null? -1 : rf.getSize()-1);			
			cbi.headCell.clear();
			cbi.tailCell.clear();

			for (int c = 0; c < colcount; c++)
			{
				int colidx = colidxs[c];
				CellFormatCache cell = cached[c];
				cell.mergedRange = null;
				cell.hyperlink = null;				
				cell.hasMerge = false;

				CellRecord rd = rf == null? null : rf.getCell(colidx);

				// Without a record the cell takes a temporary format. If that is the shared format
				// at index 0, it is cloned so this cell holds its own copy; a failed clone keeps
				// the shared one.
				if (rd == null)
				{
					cell.isEmpty = true;
					cell.clear();
					cell.format = impl.getTmpFormat(rowidx, colidx, 0);
					if(cell.format == impl.cellFormats[0])
					{
						try{
							cell.format = (CellData) cell.format.clone(sheet.getWorkbook().getStyleSet());
						}catch(Throwable ex){}						
					}
						
				}
				else
				{
					cell.isEmpty = false;
					// A hidden record sets hasMerge; when that cell is selected it shows the text
					// from toCellObject instead of its own value.
					if (rd.isHidden())
					{
						cell.hasMerge = true;
						if (!(isCellSelected(r, c)))
							cell.setFromCell(rd);
						else /* selected merged cell, use range text instead */
							cell.setFromCellWithRange(rd, impl.toCellObject(rd, rowidx, colidx, format));
					}
					else
					{
						cell.setFromCell(rd);
					}

					// Only cells with a locked format look up their merged range.
					if (cell.format.locked)
					{
						cell.mergedRange = impl.getMergedCell(rowidx, colidx);
					}
				}

				// Drawing formats and then table style are layered on every cell, including empty
				// ones where rd is null.
				cell.format = impl.applyDrawingFormats(rd, rowidx, colidx, cell.format);

				// table
				cell.format = impl.applyTableStyle(rd, rowidx, colidx, cell.format);
				
			}

			// Look for a neighbouring cell outside the visible columns on each side.
			if(colcount > 0)
			{				
				CellFormatCache cell = cached[0];
				if(!cell.hasValue() && !cell.format.locked)
				{
					int pre = colidxs[0]-1>cbi.formatIndex? cbi.formatIndex : colidxs[0]-1;
					while(pre >= 0)
					{
						CellRecord rd = rf.cells[pre];						
						if(rd != null)
						{
							CellData data = rd.style;
							if ((rd.hasValue() || data.locked) && !impl.getColInfo(pre).isHidden())
							{			
								if ((selected && rd.isHidden())
									|| (rd.isFormula()? !data.isPlainValue() : data.getType() != 6)
										|| data.locked)
									break;
							
								cbi.headCell.setFromCell(rd);
								cbi.firstColumn = (short)pre;
								break;
							}							
						}
						pre--;						
					}
				}
				
				cell = cached[colcount-1];
				// The right scan mirrors the left one, from the column after the last visible one
				// up to formatIndex, but a formula qualifies through isSimpleRef. With formatIndex
				// -1 neither loop reads rf. firstColumn and lastColumn keep their previous values
				// when nothing is found.
				if(!cell.hasValue() && !cell.format.locked)
				{
					int post = colidxs[colcount-1] + 1;
					int destIndex = cbi.formatIndex;
					
					while(post <= destIndex)
					{						
						CellRecord rd = rf.cells[post];
						if(rd != null)
						{		
							CellData data = rd.style;
							if ((rd.hasValue() || data.locked) && !impl.getColInfo(post).isHidden())
							{			
								if ((selected && rd.isHidden())
									|| (rd.isFormula()? !data.isSimpleRef() : data.getType() != 6)
										|| data.locked)
									break;

								cbi.tailCell.setFromCell(rd);
								cbi.lastColumn = (short)post;
								break;
							}							
						}						
						post++;						
					}
				}
			}
		}

		// When the active pivot changes, the old and new pivot ranges are both repainted and the
		// new one is remembered.
		PivotTable2 mc = sheet.hasPivotView() ? sheet.getPivotView().getActivePivot() : null;
		if(mc != mergedCell)
		{
			if(mergedCell != null)
				sheet.repaintRange(mergedCell.getRange());
			if(mc != null)
				sheet.repaintRange(mc.getRange());

			mergedCell = mc;
		}
	}
}
