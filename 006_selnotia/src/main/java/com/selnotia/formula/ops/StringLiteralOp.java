package com.selnotia.formula.ops;

import com.selnotia.formula.RecordWriter;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.FormulaPrinter;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Emitter;
import com.selnotia.spreadsheet.CopyContext;

/**
 * Token code 23 holding literal characters.
 */
public class StringLiteralOp extends FormulaToken {
  public char[] chars;

  /**
   * Leaves chars null; it must be set before any method that reads its length.
   */
  public StringLiteralOp(int position) {
    super((short) 23, position);
  }

  /**
   * Copies the slice, so later changes to source do not reach this token.
   */
  public StringLiteralOp(char[] source, int start, int length, int position) {
    super((short) 23, position);
    this.chars = new char[length];
    System.arraycopy(source, start, this.chars, 0, length);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    // Shares the chars array with the original rather than copying it.
    StringLiteralOp r = new StringLiteralOp(getIndex());
    r.chars = this.chars;
    return r;
  }

  @Override
  public boolean matches(FormulaToken x) {
    // The cast below relies on super.matches rejecting tokens of other classes.
    if (!super.matches(x))
      return false;
    StringLiteralOp s = (StringLiteralOp) x;
    if (this.chars.length != s.chars.length)
      return false;
    // Compares lengths first, then characters from last to first.
    for (int i = this.chars.length; --i >= 0; )
      if (this.chars[i] != s.chars[i])
        return false;
    return true;
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    // Writes the length before the characters.
    stack.getBuffer().writeLength(this.chars.length).writeChars(this.chars);
  }

  @Override
  public void emit(Emitter buf) {
    super.emit(buf);
    // Characters are emitted from last to first.
    for (int i = this.chars.length; --i >= 0; )
      buf.emit(this.chars[i]);
  }

  /**
   * Output is wrapped in quotes; for example, a"b prints as "a""b".
   */
  @Override
  public void print(FormulaPrinter buf) {
    com.selnotia.util.TextBuffer c = buf.outs[(++buf.index)];
    c.append('"');
    int len=chars.length;
    // embedded quotes are written doubled
    for (int i = 0; i < len; i++) {
      char ch = this.chars[i];
      if (ch == '"') c.append('"');
      c.append(ch);
    }
    c.append('"');
  }

  @Override
  public void write(RecordWriter rh) {
    // The size byte comes before the characters.
    rh.writeByte(getSize());
    rh.writeChars(this.chars, false);
  }
}
