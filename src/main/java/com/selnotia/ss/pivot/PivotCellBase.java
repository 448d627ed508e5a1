/*
 * Declares the abstract contract for pivot cell objects: kind, sheet and range matching,
 * readiness, comparison with another cell, applying itself to an axis item list, and reset. The
 * default and hidden states are false unless a subclass overrides them.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.MutableBase;

public abstract class PivotCellBase extends MutableBase {
  abstract FieldSource getKind();

  abstract boolean matchesSheet(PivotTable2 sheet);

  abstract boolean isReady();

  protected boolean isDefaultState() {
    return false;
  }

  abstract boolean matchesRange(PivotTable2 sheet, int firstRow, int firstCol);

  abstract boolean isSameAs(PivotCellBase other);

  abstract boolean applyTo(PivotFieldAxis table, CellNode.CellList items, int index);

  abstract void reset();

  protected boolean isHiddenState() {
    return false;
  }
}
