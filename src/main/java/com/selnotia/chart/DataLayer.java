/*
 * Holds a chart layer's source cell value, a text buffer, a dirty flag and a layout box, and hands
 * the text to format runs through applyTo. Copying is refused with UnsupportedOperationException.
 */
package com.selnotia.chart;

import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;

public class DataLayer extends ValidationException {
  private Chart owner;
  private CellValue source;
  private TextBuffer bounds;
  private boolean dirty;
  DelegateConst layoutBox;

  DataLayer(Chart layer) {
    owner = layer;
    bounds = new TextBuffer();
    layoutBox = new DelegateConst(this);
  }

  @Override
  public Mutable createCopy(CopyInfo allocator) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copyFrom(Const source, CopyInfo allocator) {
    throw new UnsupportedOperationException();
  }

  public int getRowCount() {
    return 15;
  }

  public int getColumnCount() {
    return 0;
  }

  public double getValue() {
    // A missing or non-numeric source reads as 0.
    return source != null && source.isNumeric()
      ? source.getNumber() : 0;
  }

  public boolean isDirty() {
    return dirty;
  }

  @Override
  ChartSheet getChartSheet() {
    return owner.getChartSheet();
  }

  final SheetModel getSheetModel() {
    return getChartSheet().getLegend();
  }

  FormatRunBuffer applyTo(FormatRunBuffer chunks) {
    // Returns the same buffer it was given, so calls can be chained.
    chunks.append(bounds);
    return chunks;
  }

  /**
   * Also hides the layout box and drops its shadow. It leaves the layer marked dirty.
   */
  void reset() {
    layoutBox.setVisible(false);
    layoutBox.clearShadow();
    bounds.clear();
    source = null;
    dirty = true;
  }

  @Override
  public void release() {
  }
}
