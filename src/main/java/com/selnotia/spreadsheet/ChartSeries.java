/*
 * Holds a chart series bound to cell formulas: a primary link whose evaluated values give the
 * items and their count, and an optional secondary link to one cell that stores the selected index
 * or a boolean as text. Setting the primary formula with clean evaluates it and stores the item
 * count. The selected index lives in currentValue: setSelected pushes it to the linked cell and
 * resolveSelected reads it back. Display settings and hidden points are public fields copied by
 * copyFrom, while copyState also copies the links, counters and text.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class ChartSeries extends com.selnotia.util.MutableBase {
	/**
	 * Supplies the sheet, the workbook context and the enabled flag that isEnabled and setEnabled
	 * read and write.
	 */
	transient private final Format owner;
	/**
	 * Final link whose evaluated values are the items; its getCount becomes seriesCount when
	 * setPrimaryFormula runs with clean.
	 */
	private final FormulaLink primary;
	/**
	 * Null means no linked cell; it is created on demand by setSecondaryFormula or copyState, and
	 * setSelected sets it back to null when a write to it fails.
	 */
	private FormulaLink secondary;
	private int seriesCount;
	/**
	 * Selected index, clamped to 0..seriesCount by setSelected when fromPrimary, and capped at
	 * seriesCount by resolveSelected.
	 */
	private int currentValue;
	/**
	 * Reused by getDisplayText, so each call overwrites the text returned by the previous one.
	 */
	private com.selnotia.util.TextBuffer buffer;

	public int minValue = 0;
	public int maxValue = 0;
	public int stepValue = 0;
	public int scale = 1;
	public int offset = 0;
	public int barWidth = 0;
	public int lineWidth = 0;
	public boolean visible = true;

	/**
	 * Stored as given; setHiddenPoints and copyFrom do not derive it from the array.
	 */
	public int hiddenCount = 0;
	public boolean[] hiddenPoints;

	private String label;
	private int startRow;
	private int startCol;
	private byte boolValue;
	
	ChartSeries(Format owner) {
		seriesCount = 0;	
		currentValue = 0;
		boolValue = 0;
		buffer = new com.selnotia.util.TextBuffer();
		this.owner = owner;
		primary = new FormulaLink(owner);
	}
	
	protected ChartSeries(ChartSeries other, com.selnotia.util.CopyInfo cim) {
		super(other, cim);
		
		// Counters and buffer start empty here; copyState fills them from the source.
		seriesCount = 0;	
		currentValue = 0;
		boolValue = 0;
		buffer = new com.selnotia.util.TextBuffer();
		owner = (Format)CellRef.copyOf((SharedConst)other.owner, cim);
		primary = (FormulaLink)CellRef.copyOf(other.primary, cim);
	}
	
	@Override
	protected Mutable newCopy(com.selnotia.util.CopyInfo cim) {
		return new ChartSeries(this, cim);
	}
	
	@Override
	protected void copyState(Const c, com.selnotia.util.CopyInfo cim) {
		super.copyState(c, cim);
		
		ChartSeries other = (ChartSeries) c;
		
		primary.copy(other.primary, cim);
		
		// The secondary link is rebuilt under this copy's owner rather than shared with the
		// source.
		if (other.secondary != null) {
			secondary = new FormulaLink(owner);
			secondary.copy(other.secondary, cim);
		} else {
			secondary = null;
		}
		
		seriesCount = other.seriesCount;	
		currentValue = other.currentValue;
		buffer.assign(other.buffer);
		
		copyFrom(other);
	}
	
	/**
	 * Copy the settings of another instance, without its formulas
	 */
	protected void copyFrom(ChartSeries template) {
		label = template.label;
		startRow = template.startRow;
		startCol = template.startCol;
		boolValue = template.boolValue;
		
		visible = template.visible;
		
		minValue = template.minValue;
		maxValue = template.maxValue;
		stepValue = template.stepValue;
		scale = template.scale;
		offset = template.offset;
		barWidth = template.barWidth;
		lineWidth = template.lineWidth;

		hiddenCount = template.hiddenCount;
		if (template.hiddenPoints != null) {
			int len = template.hiddenPoints.length;
			hiddenPoints = new boolean[len];
			System.arraycopy(template.hiddenPoints, 0, hiddenPoints, 0, len);
		}
	}
	
	public Format getOwner() {
		return owner;
	}
	
	protected DrawObject getSecondaryFormula() {
		return secondary != null ? secondary.getFormula() : null;
	}
	
	protected DrawObject getPrimaryFormula() {
		DrawObject leadingFormula = null;
		if (primary != null) {
			leadingFormula = primary.getFormula();
		}
		return leadingFormula;
	}

	/**
	 * i is 1-based: i = 1 reads primary value 0. An i outside 1..seriesCount, or a null value,
	 * gives an empty buffer.
	 */
	protected com.selnotia.util.TextBuffer getDisplayText(int i, boolean trim) {
		buffer.clear();
		
		if (i > 0 && i <= getSeriesCount()) {
			com.selnotia.util.CellValue val = primary.getValue((i - 1));
			
			if (val != null) {
				com.selnotia.util.TextRunBuilder r = new com.selnotia.util.TextRunBuilder();
				val.writeTo(r, this.getFormatContext());
				
				if (trim) {
					r.trim();
				}
				buffer.appendRuns(r);
			}
		}
		
		return buffer;
	}
	
	protected int getSeriesCount() {
		return seriesCount;
	}
	
	protected int resolveSelected() {
		if (secondary != null && secondary.hasFormula()) {
			// The linked cell is read only when its type is 1, under the engine context as the
			// reads of the book are.
			owner.getSheet().workbook.getContext().lock();
			try {
				if (getSheet().getType(secondary.getRow(), secondary.getCol()) == 1) {
					currentValue = (int)getSheet().getNumber(secondary.getRow(), secondary.getCol());
				}
			} finally {
				owner.getSheet().workbook.getContext().unlock();
			}
		}
		// Clamped only from above: with 5 items a linked cell holding 8 yields 5, while a negative
		// number is kept as read.
		int sc = getSeriesCount();
		if (currentValue > sc) {
			currentValue = sc;
		}
		return currentValue;
	}
	
	private Sheet getSheet() {
		return owner.getSheet();
	}

	/**
	 * The format context the values are written with: the one of the workbook of the sheet.
	 */
	protected com.selnotia.util.FormatEnv getFormatContext() {
		return com.selnotia.util.FormatEnv.of(owner.getSheet().workbook.getContext());
	}
	
	protected boolean isEnabled() {
		return owner.enabled;
	}
	
	protected void resetCaches() {
		primary.reset();
		if (secondary != null) {
			secondary.reset();
		}
	}
	
	protected void setSecondaryFormula(DrawObject newFormula, boolean removeLeading) throws com.selnotia.util.XlsException {
		if (secondary == null) {
			secondary = new FormulaLink(owner);
		}
		secondary.setFormula(newFormula);
		// Only with removeLeading is the new link evaluated and the current selection written into
		// its cell.
		if (removeLeading) {
			secondary.evaluate();
		}
		if (removeLeading) {
			secondary.setValue((double) currentValue);
		}
	}

	protected void setSeriesCount(int sc) {
		seriesCount = sc;
	}
	
	protected void setPrimaryFormula(DrawObject newFormula, boolean clean) throws com.selnotia.util.XlsException {
		primary.setFormula(newFormula);
		// Without clean, seriesCount keeps its earlier value even though the formula changed.
		if (clean) {
			primary.evaluate();
		}
		if (clean) {
			setSeriesCount(primary.getCount());
		}
	}
	
	protected void setSelected(int iValue, boolean fromPrimary) {
		// Bounds are applied only when fromPrimary: with 4 items, 7 becomes 4 and -2 becomes 0;
		// otherwise the value is stored as given.
		if (fromPrimary) {
			if (iValue > getSeriesCount()) {
				iValue = getSeriesCount();
			} else if (iValue < 0) {
				iValue = 0;
			}
		}
		currentValue = iValue;
		// When frozen, only currentValue changes. A failed write drops the link, so later calls
		// skip it.
		if (secondary != null && !frozen) {
			try {
				secondary.setValue((double) currentValue);
			} catch (com.selnotia.util.XlsException ex) {
				secondary = null;
			}
		}
	}

	public void setHiddenPoints(int hiddenCount, boolean[] hiddenPoints) {
		this.hiddenCount = hiddenCount;
		if (hiddenPoints != null) {
			int len = hiddenPoints.length;
			this.hiddenPoints = new boolean[len];
			System.arraycopy(hiddenPoints, 0, this.hiddenPoints, 0, len);
		}
	}
	
	
	public boolean frozen = false;
	
	public void setEnabled(boolean val) {
		owner.enabled = val;
	}
	
	protected DrawObject getFormulaAt(int index) {
		// The index counts only links that hold a formula, primary first: if only the secondary
		// has one, index 0 returns it.
		int idx = 0;
		if (primary != null && primary.hasFormula()) {
			if (idx++ == index) {
				return primary.getFormula();
			}
		}
		if (secondary != null && secondary.hasFormula()) {
			if (idx++ == index) {
				return secondary.getFormula();
			}
		}
		
		return null;
	}
	
	/**
	 * Same numbering as getFormulaAt, so one index gives a formula and the link that holds it.
	 */
	protected DrawObjectMapper getDataAt(int index) {
		int idx = 0;
		if (primary != null && primary.hasFormula()) {
			if (idx++ == index) {
				return primary;
			}
		}
		if (secondary != null && secondary.hasFormula()) {
			if (idx++ == index) {
				return secondary;
			}
		}
		
		return null;
	}
	
	/**
	 * 0 to 2, the bound for the indexes of getFormulaAt and getDataAt.
	 */
	protected int getFormulaCount() {
		int cnt = 0;
		if (primary != null && primary.hasFormula()) {
			cnt++;
		}
		if (secondary != null && secondary.hasFormula()) {
			cnt++;
		}
		
		return cnt;
	}

	protected void setLabel(String pointsLabel) {
		label = pointsLabel;
	}

	protected String getLabel() {
		return label;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int rowNumber) {
		startRow = rowNumber;
	}
	
	public byte getBoolValue() {
		return boolValue;
	}
	
	/**
	 * Read the boolean value from the text of the linked cell
	 * 
	 * @return 0 for false, 1 for true, 2 for #N/A
	 */
	public byte readBoolValue() {
		DrawObject secondaryFormula = getSecondaryFormula();
		
		CellRange2 range = new CellRange2();
		// A cell is read only when the secondary formula exists and applyOffsets fills the range
		// and returns true.
		if (secondaryFormula != null && secondaryFormula.applyOffsets(range)) {
			int row = range.getRow();
			int col = range.getCol();
			String text = getSheet().getText(row, col);
			// Matching ignores case; null or any other text leaves boolValue as it was.
			if (text != null) {
				if (text.equalsIgnoreCase("true")) {
					boolValue = 1;
				} else if (text.equalsIgnoreCase("#N/A")) {
					boolValue = 2;
				} else if (text.equalsIgnoreCase("false")) {
					boolValue = 0;
				}
			}
		}
		return boolValue;
	}

	public void setBoolValue(byte boolValue) {
		this.boolValue = boolValue;
	}
	
	/**
	 * Write the boolean value as text to the linked cell
	 * 
	 * @param value 0 for false, 1 for true, 2 for #N/A
	 */
	public void writeBoolValue(byte value) {
		// Acts only on change; boolValue is updated before the cell, so it keeps value even when
		// no cell is linked or the write throws.
		if (boolValue != value) {
			boolValue = value;
			
			DrawObject secondaryFormula = getSecondaryFormula();
			
			CellRange2 range = new CellRange2();
			if (secondaryFormula != null && secondaryFormula.applyOffsets(range)) {
				int row = range.getRow();
				int col = range.getCol();
				SheetImpl sheet = (SheetImpl)(getSheet());
				// Any value other than 1 or 2 is written as FALSE.
				String text = "FALSE";
				if (value == 0) {
					text = "FALSE";
				} else if (value == 1) {
					text = "TRUE";
				} else if (value == 2) {
					text = "#N/A";
				}
				try {
					sheet.setCellObject(row, col, new com.selnotia.util.TextBuffer(text));
				} catch (com.selnotia.util.XlsException ex) {
					
				}
			}
		}
	}
	
}
