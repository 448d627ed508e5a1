/*
 * A cell format tied to one pivot table that carries flags and four byte indexes and writes them
 * into the record it builds. toRecord starts from the base format's record and, between the
 * engine's beginAccess and endAccess, fills up to two attribute slots: the primary one from the
 * sort and show indexes when showTopN is set, the secondary one from the subtotal and limit
 * indexes when showAllItems is set. applyFilter either applies such a record to a set of ranges
 * or, with auto-sort off, has the owning table style each range. Copies are created by newInstance
 * and then filled by copy.
 */
package com.selnotia.ss.pivot;

import com.selnotia.border.CellRef;
import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.ss.AttributeSlot;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.ConditionFormatImp;
import com.selnotia.ss.ObjectPool;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.ss.RecordAttributes;
import com.selnotia.ss.SheetEngine;
import com.selnotia.style.IndexedPalette;
import com.selnotia.util.Const;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.XlsException;

public class PivotFilterSettings extends CellFormat implements Selection.SelectionInfo {
  private Selection dataSource;
  private boolean autoSort;
  private boolean filtered;
  private boolean showTopN;
  private byte sortIndex;
  private byte showIndex;
  private boolean showAllItems;
  private byte subtotalIndex;
  private byte limitIndex;
  /**
   * The owning table supplies the engine to the constructor, is the table whose copy newInstance
   * binds to, and styles the ranges when auto-sort is off.
   */
  private final PivotTable2 pivotSheet;
  private CellFormat criteria;
  public PivotScope scope = PivotScope.selection;
  public PivotTopNType topNType = PivotTopNType.none;
  public int priority;

  public PivotFilterSettings(PivotTable2 pivotSheet) {
    super(pivotSheet.getEngine());
    this.pivotSheet = pivotSheet;
    // Auto-sort starts on, so applyFilter builds and applies a record until setAutoSort(false) is
    // called.
    autoSort = true;
    filtered = false;
  }

  @Override
  public Mutable newInstance(CopyInfo info) {
    // The new settings belong to the copy of the owning table made in the same copy operation;
    // their values are filled in afterwards by copy.
    return new PivotFilterSettings((PivotTable2)pivotSheet.getCopy(info));
  }

  @Override
  public void copy(Const source, CopyInfo info) {
    // Copies only dataSource, autoSort, filtered, priority, scope and topNType; showTopN,
    // showAllItems, criteria and the four byte indexes keep this object's values.
    // source.dataSource must be set.
    PivotFilterSettings other = (PivotFilterSettings) source;
    dataSource = (Selection)other.dataSource.copyShared(info);
    autoSort = other.autoSort;
    filtered = other.filtered;
    priority = other.priority;
    scope = other.scope;
    topNType = other.topNType;
    super.copy(source, info);
  }

  protected Selection getDataSource() {
    return dataSource;
  }

  protected void setDataSource(Selection dataSource) throws NoValueException{
    this.dataSource = dataSource;
  }

  protected boolean isAutoSort() {
    return autoSort;
  }

  protected void setAutoSort(boolean autoSort) {
    this.autoSort = autoSort;
  }

  protected void setShowTopN(boolean showTopN) {
    this.showTopN = showTopN;
  }

  public boolean isShowTopN() {
    return showTopN;
  }

  protected void setSortIndex(byte sortIndex) {
    this.sortIndex = sortIndex;
  }

  protected byte getSortIndex() {
    return sortIndex;
  }

  protected void setShowIndex(byte showIndex) {
    this.showIndex = showIndex;
  }

  protected byte getShowIndex() {
    return showIndex;
  }

  public void setShowAllItems(boolean showAllItems) {
    this.showAllItems = showAllItems;
  }

  public boolean isShowAllItems() {
    return showAllItems;
  }

  protected void setSubtotalIndex(byte subtotalIndex) {
    this.subtotalIndex = subtotalIndex;
  }

  protected byte getSubtotalIndex() {
    return subtotalIndex;
  }

  protected void setLimitIndex(byte limitIndex) {
    this.limitIndex = limitIndex;
  }

  protected byte getLimitIndex() {
    return limitIndex;
  }

  /**
   * Group flag of the two attribute slots that toRecord writes: set when either slot's flag is.
   */
  protected boolean hasFilterRecord() {
    return isShowTopN() || isShowAllItems();
  }

  @Override
  public ObjectPool toRecord() {
    SheetEngine engine = getSheetModel();
    // Attribute writes happen between beginAccess and endAccess. Any throwable from that step is
    // rethrown after endAccess runs, so no partially built record is returned.
    engine.beginAccess();
    ObjectPool record = super.toRecord();
    record.prepare();
    try {
      if (hasFilterRecord()) {
        RecordAttributes attributes = record.getAttributes();
        IndexedPalette refTable =
            engine.getWorkbook().getPalette();
        if (isShowTopN()) {
          // The byte index is widened to short with its sign, so a stored byte of -1 is written as
          // -1, not 255.
          attributes.setIndex(AttributeSlot.PRIMARY,
                           (short) (getSortIndex()));
          // The ref pairs the show index with the palette color at that same index; for example,
          // show index 5 gives CellRef(5, color 5 of the workbook palette).
          attributes.setRef(AttributeSlot.PRIMARY,
                     new CellRef(getShowIndex(),
                         refTable.getColor(getShowIndex())));
        }
        if (isShowAllItems()) {
          attributes.setIndex(AttributeSlot.SECONDARY,
                           (short) (getSubtotalIndex()));
          // This slot follows the same layout as the primary slot, using the subtotal and limit
          // indexes; when both flags are set, one record carries both slots.
          attributes.setRef(AttributeSlot.SECONDARY,
                     new CellRef(getLimitIndex(),
                         refTable.getColor(getLimitIndex())));
        }
      }
    } catch (Throwable e) {
      throw new IllegalStateException(e);
    } finally {
      engine.endAccess();
    }
    return record;
  }

  protected void markUsed() {
    // Only right-to-left formats mark their format options as used; otherwise, or when formatRef
    // gives null, nothing is marked.
    if (rightToLeft()) {
      FormatOptions formatOptions = formatRef();
      if (formatOptions != null) {
        formatOptions.setUsed();
      }
    }
  }

  protected void applyFilter(RangeSet filter) throws NoValueException, XlsException {
    // With auto-sort, each call builds a fresh record and applies it to the ranges. Otherwise the
    // pivot table's own styles are applied to each range in turn.
    if (isAutoSort()) {
      toRecord().applyFilter(filter);
    } else {
      int count = filter.getCount();
      // A set with no ranges styles nothing here, while the auto-sort branch still builds a record
      // first.
      for (int i = 0; i < count; i++) {
        CellRange2 item = filter.getRange(i);
        pivotSheet.applyStyles(item);
      }
    }
  }

  public void setSourceCriteria(CellFormat criteria) {
    this.criteria = criteria;
    // A conditional format is only kept as criteria and makes the settings editable; any other
    // format is copied into this one, and filtered keeps its value.
    if(criteria instanceof ConditionFormatImp)
        this.filtered = true;
    else
        this.copyFrom(criteria);
  }

  public boolean isEditable() {
    // This flag is shared with setSourceCriteria and copy, so a conditional criteria or a copy
    // from editable settings also turns it on.
    return filtered;
  }

  public void setEditable(boolean editable) {
    this.filtered = editable;
  }
}
