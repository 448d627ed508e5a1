/*
 * Renders a linked chain of formula tokens into text, using the CharSink array outs as a stack of
 * buffers indexed by index. printFormula stores the format, flags and cell, picks an optional
 * localized function-name table and the argument, array-column and array-row separators, then
 * walks the chain from formulaData. A token's render writes into outs; RefToken and LiteralToken
 * do this by advancing index. After each render, the token's parenthesis count wraps the current
 * top buffer. The text returned is the buffer at the final index, while visitor and outs stay
 * fixed from construction.
 */
package com.selnotia.formula;

import com.selnotia.ss.CellContext;
import com.selnotia.ss.PrintContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharSink;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.FormatSymbols;

public class FormulaPrinter extends ArrayFormulaContext
{
  public int flags;
  public FormatSymbols format;
  public StringTable stringTable;
  public char argSep;
  public char arraySep;
  public char rowSep;
  public char[] sepBuf = new char[1];
  public CellContext avail;
  public CharSink[] outs;
  public CellValue scratch;
  public PrintContext context;
  FormulaPrinter parent;
  public FormulaVisitor visitor;
  public int index;
  public boolean pending = false;

  public void setContext(PrintContext paramContext)
  {
    this.context = paramContext;
  }

  public CharSink printFormula(int paramIndex, FormatSymbols paramFormat, int paramFlags, CellContext paramCell)
  {
    this.format = paramFormat;
    this.flags = paramFlags;
    this.avail = paramCell;
    // With the default function locale stringTable stays null.
    this.stringTable = (FlagUtil.isDefault(paramFormat.functionLocale) ? null : StringTable.obtain(this.visitor.book, paramFormat.functionLocale));

    if (!FlagUtil.isDefault(this.format.symbolLocale))
    {
      // sepBuf[0] always holds the same character as argSep, as a one-character array.
      this.argSep = (this.sepBuf[0] = this.format.listSeparator.value);
      this.arraySep = this.format.arrayColumnSeparator.value;
      this.rowSep = this.format.arrayRowSeparator.value;
    }
    else
    {
      // Default symbols: a comma separates both arguments and array columns, and a semicolon
      // separates array rows.
      this.argSep = (this.sepBuf[0] = this.arraySep = ',');
      this.rowSep = ';';
    }

    this.index = paramIndex;
    FormulaToken localToken = this.formulaData;
    do {
      if (this.index ==  50) {
        this.index = 50;
      }
      // Clears the buffer a token advances into, so text left from an earlier formula is not
      // appended to.
      this.outs[(this.index + 1)].clear();
      localToken.render(this);
      // Wrap the rendered part in its explicit parentheses.
      for (int i = localToken.getParenCount(); i > 0; i--) {
        CharSink localSink = this.outs[this.index];
        localSink.insert('(', 0);
        localSink.append(')');
      }
      localToken = localToken.next; } while (localToken != null);

    return this.outs[this.index];
  }

  /**
   * outs must hold a buffer for every stack level the chain reaches, because slots are reached at
   * index + 1 without a bounds check.
   */
  FormulaPrinter(FormulaVisitor paramVisitor, CharSink[] paramOuts) {
    this.visitor = paramVisitor;
    this.outs = paramOuts;

    this.scratch = new CellValue();
    this.scratch.initText(0);
  }
}
