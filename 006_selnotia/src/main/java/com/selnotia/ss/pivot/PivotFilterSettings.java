package com.selnotia.ss.pivot;

import com.selnotia.border.CellRef;
import com.selnotia.border.CellRefTable;
import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.ss.AttributeSlot;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.ConditionFormatImp;
import com.selnotia.ss.FormatRecord;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.ss.PivotFilterSpec;
import com.selnotia.ss.RecordAttributes;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.Mutable;
import com.selnotia.util.NoValueException;
import com.selnotia.util.CopyInfo;

/**
 * Filter and sort settings for one pivot field. The primary and secondary record attributes are
 * built from byte indexes.
 */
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
  private final PivotTable2 pivotSheet;
  private CellFormat criteria;
  public PivotScope scope = PivotScope.selection;
  public PivotTopNType topNType = PivotTopNType.none;
  public int fieldIndex;

  public PivotFilterSettings(PivotTable2 pivotSheet) {
    super(pivotSheet.getEngine());
    this.pivotSheet = pivotSheet;
    // New settings apply filters through the record path until setAutoSort(false).
    autoSort = true;
    filtered = false;
  }

  @Override
  public Mutable newInstance(CopyInfo info) {
    return new PivotFilterSettings((PivotTable2)pivotSheet.copyWith(info));
  }

  @Override
  public void copy(Const source, CopyInfo info) {
    // Copies only dataSource, autoSort, filtered, fieldIndex, scope and topNType; showTopN,
    // showAllItems, criteria and the four byte indexes keep this object's values.
    // source.dataSource must be set.
    PivotFilterSettings other = (PivotFilterSettings) source;
    dataSource = (Selection)other.dataSource.copyWith(info);
    autoSort = other.autoSort;
    filtered = other.filtered;
    fieldIndex = other.fieldIndex;
    scope = other.scope;
    topNType = other.topNType;
    // The base copy runs after this class's own fields are set.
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

  @Override
  public FormatRecord toRecord() {
    Workbook engine = getSheetModel();
    // Attribute writes happen between beginUpdate and endUpdate. Any throwable from that step is
    // discarded, so endUpdate still runs and the record returns with whatever attributes were set.
    engine.beginUpdate();
    FormatRecord record = super.toRecord();
    record.prepare();
    try {
      if (hasFilterRecord()) {
        RecordAttributes attributes = record.getAttributes();
        CellRefTable refTable =
            engine.getRefTable();
        if (isShowTopN()) {
          // The byte widens with sign kept: byte -128 becomes short -128. The secondary slot pairs
          // subtotalIndex with limitIndex in the same way.
          attributes.setIndex(AttributeSlot.PRIMARY,
                           (short) (getSortIndex()));
          attributes.setRef(AttributeSlot.PRIMARY,
                     new CellRef(
                         refTable.getRef(getShowIndex()), true));
        }
        if (isShowAllItems()) {
          attributes.setIndex(AttributeSlot.SECONDARY,
                           (short) (getSubtotalIndex()));
          attributes.setRef(AttributeSlot.SECONDARY,
                     new CellRef(
                         refTable.getRef(getLimitIndex()), true));
        }
      }
    } catch (Throwable e) {
    }
    engine.endUpdate();
    return record;
  }

  protected void markUsed() {
    if (hasFormat()) {
      FormatOptions formatOptions = getFormatOptions();
      if (formatOptions != null) {
        formatOptions.setUsed();
      }
    }
  }

  protected void applyFilter(PivotFilterSpec filter) throws NoValueException {
    // With auto-sort, each call builds a fresh record. Otherwise each item is added to the pivot
    // sheet one at a time.
    if (isAutoSort()) {
      toRecord().applyFilter(filter);
    } else {
      int count = filter.getCount();
      for (int i = 0; i < count; i++) {
        Bounds item = filter.getItem(i);
        pivotSheet.addFilterItem(item);
      }
    }
  }

  /**
   * A condition format only marks this filtered; any other format is copied into this one.
   * filtered is never reset to false here.
   */
  public void setSourceCriteria(CellFormat criteria) {
    this.criteria = criteria;
    if(criteria instanceof ConditionFormatImp)
        this.filtered = true;
    else
        this.copyFrom(criteria);
  }

  public boolean isFiltered() {
    return filtered;
  }
}
