package com.selnotia.chart;

import com.selnotia.style.FontFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Format holder whose style and font come from the record's style ids. It cannot produce new
 * instances by copying.
 */
public class ReadOnlyLabelGroup extends FormatHolder {
  ReadOnlyLabelGroup(ChartSheet owner) {
    super(owner);
  }

  @Override
  public Mutable newInstance(CopyInfo ctx) {
    // Any attempt to duplicate through newInstance fails, so copies must go through copy into an
    // existing holder.
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const src, CopyInfo ctx) {
    super.copy(src, ctx);
  }

  @Override
  FormatHolder getOwner() {
    return null;
  }

  @Override
  short getDataType() {
    return 1;
  }

  @Override
  int getStyleIndex() {
    return record.style.getStyleId();
  }

  @Override
  public FontFormat getFontFormat() {
	  return toFontFormat(getFont(record.style.getFontId()));
  }

  @Override
  void loadFrom(Workbook in) {
    read(in);
  }

  @Override
  void saveTo(Workbook out) {
    write(out);
  }
}
