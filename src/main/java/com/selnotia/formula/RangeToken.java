package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.TextBuffer;

/**
 * A reference to the cells of column col of the sheet with index sheet in the book, span rows
 * from row on (one cell when span is 1). The operators that read a reference and combine its
 * value with the running result extend it.
 */
public class RangeToken extends FormulaToken {
  public int sheet;
  public int row;
  public int col;
  public int span;

  public RangeToken(short type, int position) {
    super(type, position);
  }

  public void init(int sheet, int row, int col, int span) {
    this.sheet = sheet;
    this.row = row;
    this.col = col;
    this.span = span;
  }

  @Override
  public boolean sameAs(FormulaToken token) {
    if (!super.sameAs(token))
      return false;
    RangeToken other = (RangeToken) token;
    return sheet == other.sheet && row == other.row && col == other.col && span == other.span;
  }

  /**
   * Writes the reference, with the name of its sheet when that is not the sheet of the formula.
   */
  @Override
  public void pushValue(EvalStack ctx) {
    TextBuffer out = ctx.buffers[++ctx.top];
    SheetImpl target = ctx.book != null ? ctx.book.getSheetAt(sheet) : null;
    if (target != null && target != ctx.sheet) {
      out.append(target.getName());
      out.append('!');
    }
    CellRef.appendRowColRef(row, col, false, false, out);
    if (span > 1) {
      out.append(':');
      CellRef.appendRowColRef(row + span - 1, col, false, false, out);
    }
  }

  @Override
  public void writeTo(ArrayFormula formula) {
    super.writeTo(formula);
    formula.writeInt(sheet);
    formula.writeInt(row);
    formula.writeInt(col);
    formula.writeInt(span);
  }

  @Override
  public void write(BiffStream bs) {
    if (span > 1) {
      // The area token of the same class has the next code.
      bs.writeIndexByte(getOpcode() + 1);
      bs.setRangeFull(row, col, row + span - 1, col, false, false, false, false, -1, (short) 43);
    } else {
      bs.writeIndexByte(getOpcode());
      bs.setRange(row, col, false, false, -1, (short) 42);
    }
  }
}
