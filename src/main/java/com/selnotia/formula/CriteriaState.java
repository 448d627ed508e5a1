/*
 * Holds one filter criterion for a column and tests rows against it. A criterion is set from a
 * value by applyCriteria, from a formula by setReference, or made to reject everything by
 * markNoMatch. The op field picks the test: -1 cleared, 0 to 5 an OP_PAIRS operator, 6 a formula,
 * 7 never match. Text that does not parse as a value is compiled into a new slot of the paster's
 * column list, and index records that slot. For a formula criterion, matches evaluates the formula
 * for each row. A boolean result decides directly; a number or text result is compared for
 * equality. The formula state is restored before matches returns.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.filter.RangePaster;

class CriteriaState
  extends com.selnotia.util.BaseObject
{
  private final RangePaster sheet;
  private final com.selnotia.util.FormatEnv context;
  private short op;
  /**
   * Column whose cell matches reads on each row.
   */
  private short type;
  private CriteriaValue matcher;
  private com.selnotia.util.FormatReader buffer;
  /**
   * Result of compiling the criteria text; only set on the compile path of applyCriteria.
   */
  private boolean compiled;
  /**
   * True when the compiled text had no operator prefix.
   */
  private boolean literal;
  private boolean ignoreCase;
  /**
   * Slot in the paster's column list used by this criterion; -1 when none was assigned.
   */
  private int index;
  private DrawObject ref;
  /**
   * Formula criterion set aside by matches and put back in its finally block.
   */
  private DrawObject savedRef;
  private short savedOp;
  private int savedIndex;
  // the value of the cell under test
  private final com.selnotia.util.CellValue cellValue = new com.selnotia.util.CellValue();
  // operator prefixes "<=", ">=", "<>", "<", "=", ">"; the position is the op code
  private static final short[][] OP_PAIRS;

  static
  {
    OP_PAIRS = new short[][] { { 60, 61 }, { 62, 61 }, { 60, 62 }, { 60 }, { 61 }, { 62 } };
  }

  CriteriaState(RangePaster sheet, com.selnotia.util.FormatEnv context) { this.sheet = sheet;
    this.context = context;
    this.op = -1;
    this.matcher = new CriteriaValue(this);
    this.buffer = new com.selnotia.util.FormatReader(context);
    this.ref = null;
    this.savedRef = null;
    this.savedOp = 0;
    this.index = -1;
  }

  @Override
  public void clear()
  {
    this.op = -1;
    this.matcher.clear();
    this.buffer.setText("");
    this.ref = null;
  }

  /**
   * Defaults to op 4 (equality). Numbers, booleans and errors become the match value directly;
   * text is first stripped of any operator prefix.
   */
  protected void applyCriteria(SheetImpl sheetContext, com.selnotia.util.CellValue value, short column, boolean ignoreCase) {
    boolean hasOperator = false;

    this.ignoreCase = ignoreCase;

    this.op = 4;
    this.type = column;
    this.ref = null;

    if (value == null)
      this.matcher.clear();
    else if (value.isNumber()) {
      this.matcher.setNumber(value.number);
    } else if (value.isBool()) {
      this.matcher.setBool(value.number != 0.0D);
    } else if (value.isError()) {
      this.matcher.setErrorCode((short)(int)value.number);
    } else {
      this.buffer.load(value.text);
      // Two-character operators come first in OP_PAIRS, so "<=" is never read as "<" followed by
      // "=".
      for (short i = 0; i < 6; i++) {
        if (this.buffer.consumePrefix(OP_PAIRS[i])) {
          this.op = i;
          hasOperator = true;
          break;
        }
      }
      // The text is compiled as a pattern when any of these holds: the sheet has autoRecalc and
      // there is no operator; the test is case-insensitive equality; or the rest of the text does
      // not evaluate as a token.
      if (((sheetContext.autoRecalc) && (!hasOperator)) || ((this.op == 4) && (ignoreCase))
        || (!this.matcher.evaluateToken(com.selnotia.util.FormatEnv.of(sheetContext.workbook.getEngine()), this.buffer, null)))
      {
        // compile the remaining text as a pattern in the sheet's format list
        RangePaster filter = getSheet();
        int size = filter.getColumnCount();
        int maxIndex = filter.getPasteRow();


        // The list grows only when it is empty or full. For example, 3 columns with paste row 3
        // give a new array of 4, with the first 3 entries copied and a new format at slot 3.
        if ((size == 0) || (size <= maxIndex)) {
          com.selnotia.util.RuleBasedCollator[] formats = new com.selnotia.util.RuleBasedCollator[maxIndex + 1];

          if ((size > 0) && (maxIndex >= 0)) {
            System.arraycopy(filter.getColumns(), 0, formats, 0, maxIndex);
          }
          formats[maxIndex] = com.selnotia.util.LocaleIdUtil.createCellFormatFor(this.context);
          filter.setColumns(formats);
        }


        // Takes the current paste row as this criterion's slot and advances it, so the next
        // criterion gets its own slot.
        this.index = maxIndex;
        filter.setPasteRow(this.index + 1);


        // Copies only the characters after the operator; for "<>abc" that is "abc".
        char[] chars = new char[this.buffer.remaining()];
        if (this.buffer.remaining() > 0)
        {
          System.arraycopy(this.buffer.chars, this.buffer.pos, chars, 0, this.buffer.remaining());
        }
        this.compiled = filter.getColumnAt(this.index).collectElements(chars, chars.length, true);
        this.literal = (!hasOperator);
        this.matcher.setTextToken(this.buffer);
      }
    }
  }

  protected void applyCriteriaDefault(SheetImpl sheetContext, com.selnotia.util.CellValue value, short column)
  {
    applyCriteria(sheetContext, value, column, false);
  }

  /**
   * Formula criteria always compare case-sensitively.
   */
  protected void setReference(DrawObject formula, short column)
  {
    this.op = 6;
    this.ref = formula;
    this.type = column;
    this.ignoreCase = false;
  }

  protected void markNoMatch()
  {
    this.op = 7;
  }

  protected short getOp()
  {
    return this.op;
  }

  protected boolean isIgnoreCase() {
    return this.ignoreCase;
  }

  protected boolean isCompiled() {
    return this.compiled;
  }

  protected boolean isLiteral()
  {
    return this.literal;
  }

  protected int getIndex() {
    return this.index;
  }

  protected RangePaster getSheet() {
    return this.sheet;
  }

  /**
   * The lenient flag (autoRecalc) relaxes the type checks below. savedRef is cleared first, so the
   * finally block restores only what this call set aside.
   */
  protected boolean matches(int row, int col, SheetImpl sheetContext) {
    RecalcContext engine = null;
    Operand operand = null;
    Evaluator evaluator = null;
    boolean lenient = sheetContext.autoRecalc;

    this.savedRef = null;
    try
    {
      if (this.op == 6) {
        engine = (RecalcContext)sheetContext.workbook.calcEngine;
        // Inside a recalculation the running evaluator takes the formula, since evalCell does
        // not nest.
        if (engine.inRecalc && engine.frame != null) {
          evaluator = engine.frame;
          try {
            evaluator.evaluateFormula((ArrayFormula)this.ref, sheetContext, row, col);
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
          }

          operand = evaluator.current.value;
          operand.resolve(evaluator);
        } else {
          // Outside a recalculation the engine evaluates the formula for this row and column on
          // its own.
          operand = (Operand)sheetContext.workbook.calcEngine().evalCell(this.ref, sheetContext, row, col, true);
        }

        // A boolean result decides the match; a number or text result falls through as the value
        // to compare.
        int result = classify(lenient, operand);
        if (result > -1) {
          return result != 0;
        }

        // op stays 6, so the switch below treats the formula's value as an equality test.
        this.matcher.assignFrom(operand);

        // keep the formula criteria so it can be restored afterwards
        this.savedRef = this.ref;
        this.savedOp = this.op;
        this.savedIndex = this.index;
        this.index = -1;
      }

      if (this.op == 7) { return false;
      }
      // Empty criteria text matches nothing except under "=" (op 4) and "<>" (op 2).
      if ((this.matcher.isText()) && (this.matcher.text.length() == 0) && (this.op != 4) && (this.op != 2))
      {
        return false;
      }
      CellRecord record = sheetContext
        .getCell(row, this.type);

      // A blank cell matches "<>" with non-empty text or "=" with empty text; for example, a bare
      // "=" criterion selects blank cells.
      if ((record == null) || (record.isEmpty())) {
        return ((this.op == 2) && (this.matcher.isText()) &&
          (this.matcher.text.length() > 0)) || ((this.op == 4) && (this.matcher
          .isText()) && (this.matcher.text.length() == 0));
      }
      com.selnotia.util.CellValue cell = this.cellValue;
      record.copyTo(cell);
      // In strict mode a type mismatch fails the test, except under "<>", and except for
      // uncompiled, case-insensitive text equality, which goes on to the comparison.
      if (!lenient) {
        if (cell.getType() != this.matcher
          .getType()) {
          if (this.op == 2) return true;
          if ((!this.matcher.isText()) || (!this.ignoreCase) || (this.compiled) || (this.op != 4)) return false;
        }
      } else {
        // In lenient mode types 1 and 3 accept each other; types 2 and 4 accept only themselves;
        // other cell types go straight to the comparison.
        switch (cell.getType())
        {
        case 1:
          if ((this.matcher.getType() != 1) && (this.matcher
            .getType() != 3)) return false;
          break;
        case 2:
          if (this.matcher.getType() != 2) return false;
          break;
        case 3:
          if ((this.matcher.getType() != 1) && (this.matcher
            .getType() != 3)) { return false;
          }
          break;
        case 4:
          if (this.matcher.getType() != 4) return false;
          break;
        }
      }

      // Going by the operator table, a positive cmp puts the cell below the criteria value; for
      // example, "<=10" against a cell holding 7 gives cmp > 0 and a match.
      int cmp = this.matcher.compare2(cell, this.context);
      switch (this.op) {
      case 0:
        return cmp >= 0;
      case 1:
        return cmp <= 0;
      case 2:
        return cmp != 0;
      case 3:
        return cmp > 0;
      case 4:
      case 6:
        return cmp == 0;
      }
      // Only op 5 (">") reaches here.
      return cmp < 0;
    }
    finally
    {
      // Runs on every exit, including early returns and the interrupt case, so a formula criterion
      // survives for the next row.
      if (this.savedRef != null) {
        this.ref = this.savedRef;
        this.op = this.savedOp;
        this.savedRef = null;
        this.index = this.savedIndex;
        reset();
      }
    }
  }

  // called after a saved formula criteria has been restored
  protected void reset()
  {
  }

  /**
   * Returns 1 for true, 0 for false or for any value that is neither number nor text, and -1 when
   * the value must be compared.
   */
  private int classify(boolean lenient, Operand operand)
  {
    if (operand.isBool()) {
      return operand.getBool() ? 1 : 0;
    }

    return !operand.isNumber() && !operand.isText() ? 0 : -1;
  }
}
