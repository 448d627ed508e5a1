/*
 * Holds one pivot table's settings as plain fields, starting from the defaults below and a name
 * generated by the sheet. loadFrom copies a PivotTable2's values in, and saveTo writes the same
 * fields back, each field paired with the same getter and setter in both directions. getName and
 * setName bracket their access with the source range's beginChange()/endChange(). loadFrom and
 * saveTo take no such bracket.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NoValueException;

/**
 * Settings for one pivot table, copied from and to a PivotTable2 by loadFrom() and saveTo(). The
 * accessors wrap reads and writes in the source range's beginChange()/endChange().
 */
public class PivotTableOptions {

	protected PivotTableOptions(PivotSourceRange target) {
		this.range = target;
		this.name = range.getSheet().uniquePivotName((TextBuffer) null).toString(); // default pivot table name
		// defaults
		rowGrandTotals = false;
		colGrandTotals = true;
		rowFieldName = null;
		colFieldName = null;
		pageSize = 0;
		autoFit = true;
		mergeLabels = true;
		useCustomLists = true;
		dataOnRows = false;
		applyFormats = false;
		showDrill = true;
		showHeaders = true;
		compact = false;
		pageOverlap = false;
		showEmptyRows = true;
		enableRefresh = true;
	}

	public void lock() {
		range.beginChange();
	}

	public void unlock() {
		range.endChange();
	}

	public String getName() {
		// Reading the field cannot throw, so unlock always runs without a try/finally.
		lock();
		String rt = name;
		unlock();
		return rt;
	}

	public void setName(String name) throws NoValueException {
		lock();
		try {
		FormatEnv env = range.getBook().getFormatEnv();
		// A rejection throws inside the try, so the finally still calls unlock and the change
		// bracket stays balanced.
		if (env.isEqual(name, "")) // i.e. empty name
			throw new NoValueException("InvalidPivotRangeName");
		// Both checks compare with the book's FormatEnv, not String.equals. Passing the current
		// name skips the lookup, so re-setting a name never fails as DuplicatePivotRangeName
		// because it finds its own pivot.
		if (!env.isEqual(name, this.name) && range.getSheet().findPivotRange(new TextBuffer(name)) != null)
			throw new NoValueException("DuplicatePivotRangeName");
		this.name = name;
		} finally {
			unlock();
		}
	}

	protected void loadFrom(final PivotTable2 from) {
		// A null source leaves every field as it was, for example the constructor defaults.
		if (from == null)
			return;

		assert from.getName() != null;

		name = from.getName().toString();

		rowGrandTotals = from.isRowGrandTotals();
		colGrandTotals = from.isColGrandTotals();

		TextBuffer tmp = from.getRowFieldNames();
		rowFieldName = (tmp != null) ? tmp.toString() : null;
		tmp = from.getColumnFieldNames();
		colFieldName = (tmp != null) ? tmp.toString() : null;

		pageSize = from.getPageCount();
		autoFit = from.isAutoFit();
		mergeLabels = from.isMergeLabels();

		dataOnRows = from.isDataOnRows();
		// Several fields read getters of other names: applyFormats from isShowEmpty, showEmptyRows
		// from isShowDataTitle, and pageOverlap and useCustomLists from the data options. saveTo
		// uses the same pairs, so a change here must be mirrored there.
		applyFormats = from.isShowEmpty();
		showDrill = from.isShowDrill();
		compact = from.isCompact();
		showEmptyRows = from.isShowDataTitle();
		enableRefresh = from.isEnableRefresh();
		showHeaders = from.isShowHeaders();
		pageOverlap = from.getDataOptions().isDataOnRows();
		useCustomLists = from.getDataOptions().isSaveData();

	}

	protected void saveTo(PivotTable2 target) {
		// Unlike loadFrom, a null target is not tolerated. The assert checks only when assertions
		// are enabled; otherwise setName fails with a NullPointerException.
		assert target != null;

		target.setName(name);

		target.setRowGrandTotals(rowGrandTotals);
		target.setColGrandTotals(colGrandTotals);
		target.setRowFieldNames(rowFieldName);
		target.setColumnFieldNames(colFieldName);
		target.setPageCount(pageSize);
		target.setAutoFit(autoFit);
		target.setMergeLabels(mergeLabels);

		target.setDataOnRows(dataOnRows);
		target.setShowEmpty(applyFormats);
		target.setShowDrill(showDrill);
		target.setShowDataTitle(showEmptyRows);
		target.setShowHeaders(showHeaders);
		target.setCompact(compact);
		target.setEnableRefresh(enableRefresh);

		target.getDataOptions().setDataOnRows(pageOverlap);
		target.getDataOptions().setSaveData(useCustomLists);
	}

	private PivotSourceRange range;

	private String name;
	private boolean rowGrandTotals;
	private boolean colGrandTotals;
	private String rowFieldName;
	private String colFieldName;
	private int pageSize;

	private boolean autoFit;
	private boolean mergeLabels;
	private boolean useCustomLists;
	private boolean dataOnRows;
	private boolean applyFormats;
	private boolean showDrill;
	private boolean showHeaders;
	private boolean compact;
	private boolean pageOverlap;
	private boolean showEmptyRows;
	private boolean enableRefresh;

}
