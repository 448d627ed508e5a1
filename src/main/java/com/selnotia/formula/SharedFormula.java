/*
 * Array formula that stays bound to a recalc engine: setFlags always adds the 0x20000000 bit, and
 * copyFor makes another SharedFormula on the same engine from the given copy context.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

/*
 * A shared formula.
 */
public class SharedFormula extends ArrayFormula {
  final RecalcEngine book;

  public SharedFormula(RecalcEngine book, ArrayFormula af) {
    this(book, af, new CopyContext());
  }

  public SharedFormula(RecalcEngine book, ArrayFormula af, CopyContext ctx) {
    this.copy(af, ctx);
    this.book = book;
  }

  @Override
  protected int setFlags(int flags) {
    return (this.flags = super.setFlags(flags) | 0x20000000);
  }

  @Override
  ArrayFormula copyFor(CopyContext ctx) {
    return new SharedFormula(book, this, ctx);
  }
}
