/*
 * Wraps a DataPoint as a drawable entry, taking its row and column range, model, fill, font and
 * border from the point and its style. It is always merged, so an editable point is drawn in
 * LayoutItem with both a line and a marker. It counts as editable when its series defines a
 * format. It is selectable only when it is also editable and its font has no colour set. Copies
 * share the point through ObjectCopier.copyShared.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

public class SharedRefConst extends AbstractShape {
  private DataPoint data;

  SharedRefConst(DataPoint x2) {
    data = x2;
  }

  public SharedRefConst(SharedRefConst b, CopyInfo copyinfo) {
    super(b, copyinfo);
  }

  @Override
  public Mutable newInstance(CopyInfo copyinfo) {
    return new SharedRefConst(this, copyinfo);
  }

  @Override
  public void copy(Const object, CopyInfo copyinfo) {
    SharedRefConst b = (SharedRefConst) object;
    super.copy(object, copyinfo);
    // The shared point is copied after the superclass state.
    data = (DataPoint) ObjectCopier.copyShared((SharedConst) b.data, copyinfo);
  }

  @Override
  public int getTopRow() {
    return data.getFirstRow();
  }

  @Override
  public int getLeftColumn() {
    return data.getFirstColumn();
  }

  @Override
  public int getBottomRow() {
    return data.getLastRow();
  }

  @Override
  public int getRightColumn() {
    return data.getLastColumn();
  }

  @Override
  public FrameStyle getFill() {
    return data.getStyle().frame;
  }

  @Override
  public SheetModel getModel() {
    return data.getModel();
  }

  @Override
  public CellFormat getBorder() {
    return data.getFormatData();
  }

  @Override
  public PageSetup getFont() {
    return data.getStyle().pageSetup;
  }

  @Override
  public boolean isEditable() {
    return data.series.isFormatDefined();
  }

  @Override
  public boolean isSelectable() {
    return isEditable() && (!getFont().isColorSet());
  }

  @Override
  public boolean isMerged() {
    return true;
  }
  
  @Override
  public FormatRunBuffer transform(FormatRunBuffer target) {
    // Appends the point's label to the buffer rather than building a new one, and returns that
    // same buffer.
    data.appendLabel(target);
    return target;
  }

}
