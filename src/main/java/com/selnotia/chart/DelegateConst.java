/*
 * Adapts a DataLayer as a drawable entry: its model, font and label text come from the layer. It
 * is always editable and selectable and never merged, so LayoutItem.drawContent draws it as a
 * plain line with no marker and never reads its null fill or border. Both column bounds are -1,
 * and copying or creating instances throws.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

public class DelegateConst extends AbstractShape {
  private DataLayer source;

  DelegateConst(DataLayer lyr) {
    source = lyr;
  }

  @Override
  public Mutable newInstance(CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const object, CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTopRow() {
    return source.getRowCount();
  }

  @Override
  public int getLeftColumn() {
    return -1;
  }

  @Override
  public int getBottomRow() {
    return source.getColumnCount();
  }

  @Override
  public int getRightColumn() {
    return -1;
  }

  @Override
  public FrameStyle getFill() {
    return null;
  }

  @Override
  public SheetModel getModel() {
    return source.getSheetModel();
  }

  @Override
  public CellFormat getBorder() {
    return null;
  }

  @Override
  public PageSetup getFont() {
    return source.pageSetup;
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public boolean isMerged() {
    return false;
  }

  @Override
  public FormatRunBuffer transform(FormatRunBuffer target) {
    // The label is whatever the layer writes into the target buffer.
    return source.applyTo(target);
  }

}
