/*
 * Formats a sheet anchor as eight comma-separated numbers: column, x offset and row, y offset for
 * the first cell, then the same four for the last cell. Subclasses supply writeContent, and
 * writeHeader writes nothing unless overridden. The visible variant also moves each index past
 * hidden columns and rows and enforces a minimum size.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.format.LongRect;
import com.selnotia.registry.SheetRef;
import java.io.StringWriter;

// PositionFormatter writes a sheet's anchor positions as
// col, x offset, row, y offset for the first and the last cell
public abstract class PositionFormatter {
  public void writeHeader(StringWriter w) {
  }

  public abstract void writeContent(StringWriter w,
      SheetRef sr, SheetWriter sw);

  // x,y position in pixels, on a scale of 1024 (for x position) or 256
  // (for y position)
  public static String formatPosition(SheetRef sr) {
    AnchorInfo ai = (AnchorInfo) sr.getInfo();
    int row = ai.getRow1();
    int lastRow = ai.getRow2();
    int col = ai.getCol1();
    int line = ai.getCol2();
    LongRect lr = new LongRect();
    sr.view.measure(ai, lr);
    // Divides each measured edge by 1440 and multiplies by 96, which turns twips into pixels and
    // truncates; the anchor offset then scales it. For example, lr.left of 1440 gives 96 pixels,
    // and dx1 of 512 gives 512/1024 × 96 = 48.
    int right = (int) ((ai.dx1 / 1024.0) * ((int) ((lr.left / 1440.0) * 96)));
    int real_col = (int) ((ai.dx2 / 1024.0) * ((int) ((lr.right / 1440.0) * 96)));
    int top = (int) ((ai.dy1 / 256.0) * ((int) ((lr.top / 1440.0) * 96)));
    int bottom = (int) ((ai.dy2 / 256.0) * ((int) ((lr.bottom / 1440.0) * 96)));
    StringBuffer sb = new StringBuffer();
    sb.append(col).append(", ");
    sb.append(right).append(", ");
    sb.append(row).append(", ");
    sb.append(top).append(", ");
    sb.append(line).append(", ");
    sb.append(real_col).append(", ");
    sb.append(lastRow).append(", ");
    sb.append(bottom);
    return sb.toString();
  }

  public static String formatVisiblePosition(SheetRef sr) {
    SheetImpl sm = SheetImpl.fromRef(sr.view.getModel());
    AnchorInfo ai = (AnchorInfo) sr.getInfo();
    int row = ai.getRow1();
    int lastRow = ai.getRow2();

    int col = ai.getCol1();

    int line = ai.getCol2();
    LongRect lr = new LongRect();
    sr.view.measure(ai, lr);

    int right = (int) ((ai.dx1 / 1024.0) * ((int) ((lr.left / 1440.0) * 96)));
    int real_col = (int) ((ai.dx2 / 1024.0) * ((int) ((lr.right / 1440.0) * 96)));
    int top = (int) ((ai.dy1 / 256.0) * ((int) ((lr.top / 1440.0) * 96)));
    int bottom = (int) ((ai.dy2 / 256.0) * ((int) ((lr.bottom / 1440.0) * 96)));
    // Each scan stops at column 16383 or row 65535, so an index inside a hidden run that reaches
    // that limit stays at the limit.
    while (sm.isColHidden(col) && col < 16383)
      col++;
    while (sm.isColHidden(line) && line < 16383)
      line++;
    while (sm.isRowHidden(row) && row < 65535)
      row++;
    while (sm.isRowHidden(lastRow) && lastRow < 65535)
      lastRow++;
    // give an anchor within a single column or row a minimum size
    if (col == line && real_col - right < 100)
      real_col = 130;
    // For example, top 10 and bottom 40 span 30, which is under 60, so bottom becomes 88.
    if (row == lastRow && bottom - top < 60)
      bottom = 88;
    StringBuffer sb = new StringBuffer();
    sb.append(col).append(", ");
    sb.append(right).append(", ");
    sb.append(row).append(", ");
    sb.append(top).append(", ");
    sb.append(line).append(", ");
    sb.append(real_col).append(", ");
    sb.append(lastRow).append(", ");
    sb.append(bottom);
    return sb.toString();
  }
}
