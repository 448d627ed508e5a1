/*
 * Content state bound to a chart sheet, with no parent state and data type 1; its style index and
 * font come from the sheet's style. newInstance throws, so it cannot be duplicated through copy
 * contexts, while copy, applyStyle and exportTo defer to the base class.
 */
package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class ReadOnlyLabelGroup extends ContentState {
  ReadOnlyLabelGroup(ChartSheet owner) {
    super(owner);
  }

  @Override
  public Mutable newInstance(CopyInfo ctx) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const src, CopyInfo ctx) {
    super.copy(src, ctx);
  }

  @Override
  ContentState getParentState() {
    return null;
  }

  short getDataType() {
    return 1;
  }

  int getStyleIndex() {
    return chartSheet.style.getStyleId();
  }

  @Override
  public FontFormat getFont() {
	  return internFont(findFont(chartSheet.style.getFontId()));
  }

  @Override
  public void applyStyle(Workbook in) {
    super.applyStyle(in);
  }

  @Override
  public void exportTo(Workbook out) {
    super.exportTo(out);
  }
}
