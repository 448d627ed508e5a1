/*
 * Carries four display settings between a field record and PivotFieldModelImpl: loadState reads
 * four record properties, and saveState writes the same four back.
 */
package com.selnotia.ss.pivot;

public class PivotFieldState implements PivotSortOptions {
  /**
   * Stored in the record as the outline flag: descending maps to true and ascending to false.
   */
  private SortOrder sortOrder;
  private boolean repeatItemLabels;
  private boolean compactLayout;
  private boolean showEmptyItems;
  private final PivotFieldModelImpl pivotField;

  /**
   * The model must be a PivotFieldModelImpl, or the cast throws ClassCastException.
   */
  PivotFieldState(PivotFieldModel model) {
    pivotField = (PivotFieldModelImpl) model;
  }

  protected void saveState(ArRecord target) {
    target.setOutline(sortOrder == SortOrder.descending);
    target.setInsertBlankRow(repeatItemLabels);
    target.setShowCalcTotals(showEmptyItems);
    target.setInsertPageBreak(compactLayout);
  }

  protected void loadState(ArRecord source) {
    sortOrder =
        source.isOutline() ? SortOrder.descending : SortOrder.ascending;
    repeatItemLabels = source.isInsertBlankRow();
    showEmptyItems = source.isShowCalcTotals();
    compactLayout = source.isInsertPageBreak();
  }
}
