/*
 * Token with opcode 23 that holds a text literal as a character array. Evaluation pushes it onto
 * the evaluator stack as text, rendering writes it in quotes, and comparison checks the characters
 * one by one after the base check.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.BiffStream;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.RenderContext;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.spreadsheet.CopyContext;

public class StringLiteralOp extends FormulaToken {
  /**
   * This stays null after the one-argument constructor, so evaluate, render, sameAs and the
   * writers throw NullPointerException until it is set.
   */
  public char[] chars;

  public StringLiteralOp(int position) {
    super((short) 23, position);
  }

  public StringLiteralOp(char[] source, int start, int length, int position) {
    super((short) 23, position);
    this.chars = new char[length];
    System.arraycopy(source, start, this.chars, 0, length);
  }

  @Override
  public FormulaToken copyFor(CopyContext copier) {
    StringLiteralOp r = new StringLiteralOp(getIndex());
    // The copy shares this array rather than cloning it, so a change to one's elements shows in
    // the other.
    r.chars = this.chars;
    return r;
  }

  @Override
  public boolean sameAs(FormulaToken x) {
    if (!super.sameAs(x))
      return false;
    // Throws ClassCastException if super.sameAs accepts a token of another class.
    StringLiteralOp s = (StringLiteralOp) x;
    if (this.chars.length != s.chars.length)
      return false;
    for (int i = this.chars.length; --i >= 0; )
      if (this.chars[i] != s.chars[i])
        return false;
    return true;
  }

  @Override
  public void evaluate(Evaluator stack) {
    stack.pc = this.offset;
    // Pushes a text of the length, then its characters.
    stack.push().initText(this.chars.length).appendRange(this.chars, 0, this.chars.length);
  }

  @Override
  public void writeTo(ArrayFormula buf) {
    super.writeTo(buf);
    // Characters go out from last to first.
    for (int i = this.chars.length; --i >= 0; )
      buf.writeInt(this.chars[i]);
  }

  @Override
  public void render(RenderContext buf) {
    com.selnotia.util.TextBuffer c = buf.buffers[(++buf.top)];
    c.append('"');
    int len=chars.length;
    // embedded quotes are written doubled
    for (int i = 0; i < len; i++) {
      char ch = this.chars[i];
      // For example, ab"c renders as "ab""c".
      if (ch == '"') c.append('"');
      c.append(ch);
    }
    c.append('"');
  }

  @Override
  public void write(BiffStream rh) {
    // The code comes before the length and the characters.
    rh.writeIndexByte(getOpcode());
    rh.writeString(this.chars, false);
  }
}
