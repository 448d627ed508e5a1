/*
 * Holds an editable copy of one pivot field's settings, which loadFrom reads from an ArRecord and
 * saveTo writes back. loadFrom must run first, because it creates the item hidden flags and the
 * format holder that later getters and setters use. Between the two calls, setters change only
 * this object's fields. saveTo runs every check that can throw before it calls any setter on the
 * record. It then writes name, totals, items, layout, format and the extra state kept by
 * PivotFieldState.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.ContextBase;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormatHolder;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.NoValueException;
import com.selnotia.util.OwnedFormatHolder;
import com.selnotia.util.SharedConstHolder;
import java.util.Arrays;

public class PivotFieldModelImpl extends ContextBase implements PivotFieldModel, SharedConstHolder {
  private final FormatEnv sheet;

  /**
   * Items copied from the record on load; index i matches itemVisibility[i] and getNames()[i].
   */
  private final FilterItem.FilterItemList items = new FilterItem.FilterItemList();
  private final PivotDataField.PivotDataFieldArray cacheFields = new PivotDataField.PivotDataFieldArray();
  /**
   * Holds the source record first, then each data item of the container, and is rebuilt on every
   * load.
   */
  private final PivotNodeBase.PivotNodeList records = new PivotNodeBase.PivotNodeList();
  private final PivotFieldState state = new PivotFieldState(this);
  private final TextBuffer nameKey = new TextBuffer();

  private String name;
  /**
   * Eleven custom-subtotal flags, indexed 0 to 10 as passed to hasSubtotal and setSubtotal; they
   * are loaded only when the totals mode is custom.
   */
  private boolean[] subtotalFlags;
  private TotalsMode totalsMode;
  private boolean compact;
  /**
   * True means hidden; it is null until loadFrom runs, so isEnabled and setEnabled need a load
   * first.
   */
  private boolean[] itemVisibility;
  private boolean hasCalculatedFields;
  private boolean showSubtotals;
  private int pageSize;
  private PivotDataField pageField;
  private LayoutMode layoutMode;
  private PivotDataField dataField;
  private OwnedFormatHolder pivotCache;

  PivotFieldModelImpl(FormatEnv sheet) {
    this.sheet = sheet;
    subtotalFlags = new boolean[11];
  }

  public FormatEnv getRoot() {
    return sheet;
  }

  /**
   * Throws only when the container finds a different field under the pending name, so finding the
   * field itself lets an unchanged name pass.
   */
  private void checkDuplicateName(ArRecord field) throws NoValueException {
    ArRecord duplicate =
        field.getContainer().findFieldByName(name);
    if (duplicate != null && duplicate != field) {
      throw new NoValueException("DuplicateFieldName");
    }
  }

  /**
   * Rejects null and empty names; uniqueness is checked only at save time.
   */
  public void setName(String name) throws NoValueException {
    if (name == null || name.length() == 0) {
      throw new NoValueException("InvalidFieldName");
    }
    this.name = name;
  }

  public int getCount() {
    return items.size();
  }

  /**
   * With one or more calculated items in the cache, any set custom-subtotal flag fails the save.
   */
  private void checkCustomTotals(PivotTable2 context) throws NoValueException {
    if (context.getPivotCache().getCalculatedItemCount() > 0) {
      for (int i = 0; i < subtotalFlags.length; i++) {
        if (subtotalFlags[i]) {
          throw new NoValueException("NoCustomTotalsAndCalcItems");
        }
      }
    }
  }

  public TotalsMode getTotalsMode() {
    return totalsMode;
  }

  public void setTotalsMode(TotalsMode totalsMode) {
    this.totalsMode = totalsMode;
    // Switching to none or automatic discards the custom choices, while switching to custom keeps
    // the earlier flags.
    if (totalsMode == TotalsMode.none || totalsMode == TotalsMode.automatic) {
      Arrays.fill(subtotalFlags, false);
    }
  }

  public String[] getNames() {
    String[] names = new String[getCount()];
    for (int i = 0; i < names.length; i++) {
      names[i] = items.itemAt(i).getRange().toString();
    }
    return names;
  }

  /**
   * Inverts the stored hidden flag; an index outside the loaded item count throws
   * ArrayIndexOutOfBoundsException.
   */
  public boolean isEnabled(int index) {
    return !itemVisibility[index];
  }

  public void setEnabled(int index, boolean enabled) {
    itemVisibility[index] = !enabled;
  }

  public LayoutMode getLayoutMode() {
    return layoutMode;
  }

  public void setLayoutMode(LayoutMode layoutMode) {
    this.layoutMode = layoutMode;
  }

  public OwnedFormatHolder getPivotCache() {
    return pivotCache;
  }

  protected void loadFrom(ArRecord source) {
    PivotTable2 context = source.getContainer();
    name = source.getRange().toString();
    totalsMode = source.getTotalsMode();
    // Flags are read only for custom totals; otherwise they keep their earlier values.
    if (totalsMode == TotalsMode.custom) {
      for (int i = 11; --i >= 0;) {
        subtotalFlags[i] = source.hasSubtotal(i);
      }
    }
    compact = source.isCustomSort();
    // Items past getItemCount minus getSkipCount are not copied, so 8 items with 2 skipped gives 6
    // entries.
    int hiddenCount = source.getItemCount() - source.getSkipCount();
    itemVisibility = new boolean[hiddenCount];
    items.clear();
    for (int i = 0; i < hiddenCount; i++) {
      FilterItem item = source.getItem(i);
      items.add((Object) item);
      boolean hidden = item.isHidden();
      itemVisibility[i] = hidden;
    }
    cacheFields.clear();
    records.clear();
    records.add((Object) source);
    ItemRangeCalc ranges =
        context.getDataCells();
    int count = ranges.itemCount();
    for (int i = 0; i < count; i++) {
      PivotDataField df = ranges.getItemAt(i);
      cacheFields.add((Object) df);
      records.add((Object) df);
    }
    // Set only when the record's flag is on and the container has at least one data item.
    hasCalculatedFields = source.isSortEnabled() && count > 0;
    showSubtotals = source.isAutoSort();
    pageSize = source.getItemLimit();
    pageField = source.peekSummary();
    // Two record flags decide the layout: not in filter gives none, in filter with show-all gives
    // tabular, and otherwise outline. saveTo writes the same two flags back, so these three modes
    // round-trip.
    if (!source.isInFilter()) {
      layoutMode = LayoutMode.none;
    } else if (source.isShowAll()) {
      layoutMode = LayoutMode.tabular;
    } else {
      layoutMode = LayoutMode.outline;
    }
    dataField = source.peekFilter();
    // The holder gets a clone of the record's format, so edits here work on that clone until
    // saveTo writes it.
    pivotCache = new OwnedFormatHolder(this);
    pivotCache.setFormat((NumberFormatCode) source.getNumberFormat().clone(null));
    state.loadState(source);
  }

  protected void saveTo(ArRecord target) throws NoValueException {
    PivotTable2 context = target.getContainer();
    // Calculated item formulas must not refer to this field's items by index.
    if (hasCalculatedFields || (layoutMode == LayoutMode.tabular ||
                                layoutMode == LayoutMode.outline) && dataField != null) {
      WorkbookSheet sheetItems =
          context.getPivotCache();
      // A reference that points at this field's cache entry and is non-missing, relative and named
      // fails the save.
      for (int i = 0; i < sheetItems.getChainCount(); i++) {
        PivotItemCollection.PivotItemGroup group = (PivotItemCollection.PivotItemGroup) sheetItems.getChain(i).getInfo();
        for (int j = 0, refCount = group.getRefCount(); j < refCount; j++) {
          SeriesRef ref =
              group.getRef(j);
          if (ref.getSeriesRef() == target.getPivotCache() &&
              !ref.isMissing() &&
              ref.isRelative() &&
              ref.isNamed()) {
            throw new NoValueException("ItemFormulaWithIndexName");
          }
        }
      }
    }
    // Every check that can throw runs before the first setter on target is called.
    checkDuplicateName(target);
    checkCustomTotals(context);
    TextBuffer currentName = target.getRange();
    TextBuffer newName = new TextBuffer(name);
    // The name is written only when the locale-aware comparison reports a difference.
    if (currentName.compareTo(context.getLocale(), newName, true) != 0) {
      target.setName(new TextBuffer(name));
    }
    // Writes every flag and counts the set ones; if none is set, custom becomes automatic here and
    // in the record, so all 11 false gives automatic.
    if (totalsMode == TotalsMode.custom) {
      int i = 0;
      for (int j = 11; --j >= 0;) {
        boolean flag = subtotalFlags[j];
        target.setSubtotal(j, subtotalFlags[j]);
        if (flag) {
          i++;
        }
      }
      if (i == 0) {
        totalsMode = TotalsMode.automatic;
      }
    } else {
      // Any non-custom mode clears all 11 record flags.
      for (int j = 11; --j >= 0;) {
        target.setSubtotal(j, false);
      }
    }
    target.setTotalsMode(totalsMode);
    target.removeUnusedItems();
    target.addSubtotalItems();
    target.setCustomSort(compact);
    // The count is taken from the item list as it stands after removeUnusedItems and
    // addSubtotalItems, and each item i is matched to itemVisibility[i].
    int hiddenCount = target.getItemCount() - target.getSkipCount();
    for (int i = 0; i < hiddenCount; i++) {
      FilterItem item = target.getItem(i);
      // Only flags that differ are written.
      if (item.isHidden() != itemVisibility[i]) {
        item.setHidden(itemVisibility[i]);
      }
    }
    target.setSortEnabled(hasCalculatedFields);

    target.setAutoSort(showSubtotals);
    target.setItemLimit(pageSize);
    target.pushSummary(pageField);
    target.setInFilter(layoutMode == LayoutMode.tabular ||
                       layoutMode == LayoutMode.outline);
    target.setShowAll(layoutMode == LayoutMode.tabular);
    target.pushFieldFilter(dataField);
    // The format is written as the pool's registered entry, not the holder's own copy, and its
    // index, from which the field reloads its format on each layout.
    target.setNumberFormat(context.getWorkbook().internFormat(pivotCache.getFormat()));
    target.setSourceIndex(context.getWorkbook().getStyleIndexOf(target.getNumberFormat()));
    state.saveState(target);
  }
}
