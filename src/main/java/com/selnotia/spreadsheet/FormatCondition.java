/*
 * Models one conditional-formatting rule of a sheet: a kind and an operator, up to two formulas
 * held in FormulaHolder objects, and, depending on the kind, a color scale, data bar or icon set.
 * setFormula1 and setFormula2 compile formula text through the book's formula engine, and
 * evaluateFormula1 and evaluateFormula2 render it back to text; both steps run under the book's
 * lock. evaluate tests a cell against the compiled formulas, and applyToRecord overlays the rule's
 * font, border and pattern onto a CellFormat. setKind should run before setOperator, since only
 * kind 1 keeps an operator.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.font.Font;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormulaContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.SheetException;
import com.selnotia.util.Value;

public class FormatCondition
  extends FormatRule {


  /**
   * Typed view over MutableArray: setArray keeps items pointing at the same element array, so
   * itemAt reads without casting and relies on the array's own bounds check.
   */
  public static class FormatConditionArray
    extends MutableArray {

    private FormatCondition[] items;

    public FormatConditionArray() {
      super(FormatCondition.class);
    }

    public FormatCondition itemAt(int index) {
      return items[index];
    }

    @Override
    protected void setArray(Object[] elements)
    {
      super.setArray(elements);

      items = ((FormatCondition[])elements);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
      return new FormatConditionArray();
    }
  }

  /**
   * Lets a formula be swapped in place through FormulaOwner; swapFormula returns the formula it
   * replaced, which may be null.
   */
  public class FormulaHolder implements FormulaOwner {
    public Formula formula;

    public Formula swapFormula(Formula f) {
      Formula old = formula;
      formula = f;
      return old;
    }
  }

  transient Value firstValue;

  transient Value secondValue;

  private short kind;

  public short operator;

  public boolean stopIfTrue = false;
  public com.selnotia.enums.DatePeriod timePeriod = com.selnotia.enums.DatePeriod.Yesterday;

  public FormulaHolder formula1;

  public FormulaHolder formula2;

  private ColorScale colorScale;
  private ScaleOptions iconSet;
  public DataBar dataBar;

  public int priority;



  /**
   * Casts the sheet to SheetDrawing, so the argument must be one; the package constructor then
   * sets the defaults.
   */
  public FormatCondition(Sheet sheet) {
    this((SheetDrawing)sheet);
  }

  /**
   * Renders formula1 back to text relative to the given row and column, or returns null when no
   * formula is set.
   */
  public String evaluateFormula1(int row, int col) {
    String formulaString;
    Sheet2 book = getBook();
    book.lock();

    if (formula1.formula == null)
      formulaString = null;
    else
      formulaString = book.getFormulaWriter().write(formula1.formula,
        book, null, row, col,
        book.getOptions().getContext(0x20000000)).toString();
    book.unlock();
    return formulaString;
  }

  public String evaluateFormula2(int row, int col) {
    String formulaString;
    Sheet2 book = getBook();
    book.lock();

    if (formula2.formula == null)
      formulaString = null;
    else
      formulaString = book.getFormulaWriter().write(formula2.formula,
        book, null, row, col,
        book.getOptions().getContext(0x20000000)).toString();
    book.unlock();
    return formulaString;
  }

  public short getKind() {
    return kind;
  }

  public short getOperator() {
    return operator;
  }

  @Override
  public RuleRecord toRecord() {
    Sheet2 sh = getBook();

    sh.lock();

    // The flags are set after the base record is built, and any failure while setting them is
    // swallowed, so the base record is still returned and the lock released.
    RuleRecord cf = super.toRecord();
    try {
      cf.setExtended(true);
      cf.setFlag((short)2, true);
      cf.setFlag((short)3, true);
      cf.setFlag((short)5, true);
      cf.setFlag((short)4, true);
      cf.setFlag((short)6, true);
      cf.setFlag((short)13, true);
      cf.setFlag((short)14, true);
      cf.setFlag((short)15, true);
    } catch (Throwable ex) {
    }
    sh.unlock();

    return cf;
  }

  @Override
  public void fromRecord(RuleRecord cfmtrule)
    throws SheetException {
    super.fromRecord(cfmtrule);
  }

  /**
   * Compiles the formula text relative to row and col with the given context. Null text yields a
   * null formula, and the lock is released in finally even when compilation throws.
   */
  protected Formula createFormula(String formulaString, int row, int col,
    FormulaContext rig)
    throws SheetException {
    Sheet2 book = getBook();
    book.lock();
    try {
      Formula cdf = (formulaString == null) ? (Formula)null
        : book.formulaManager.getEngine().compileText(formulaString, book, null, row, col, 0x3000,
        null, rig);
      return cdf;
    } finally {
      book.unlock();
    }
  }

  public void setFormula1(String formulaString, int row, int col)
    throws SheetException {
    Sheet2 book = getBook();
    book.lock();
    try {
      formula1.formula = createFormula(formulaString, row, col, book.getOptions().getContext(0x20000000));
    } finally {
      book.unlock();
    }
  }

  public void setFormula2(String formulaString, int row, int col)
    throws SheetException {
    Sheet2 book = getBook();
    book.lock();
    try {
      formula2.formula = createFormula(formulaString, row, col, book.getOptions().getContext(0x20000000));
    } finally {
      book.unlock();
    }
  }

  /**
   * Only kind 1 stores the given operator; any other kind forces 0, and passing the current value
   * changes nothing. Example: with kind 2, setOperator(5) leaves operator at 0.
   */
  public void setOperator(short num) {
    if (num != operator)
      switch (kind) {

        case 1:
          operator = num;
          break;


        default:
          operator = 0;

      }
  }


  public void setOperatorRaw(short num) {
    operator = num;
  }


  /**
   * Changing the kind resets the operator to 0. Then kind 1 sets it to 1, and kinds 3, 4 and 6
   * create a fresh color scale, data bar or icon set; objects made for an earlier kind stay in
   * place. Example: setKind(4) from kind 1 gives operator 0 and a new DataBar.
   */
  public void setKind(short num) {
    if (num != kind) {
      kind = num;

      operator = 0;
      switch (kind) {

        case 1:
          operator = 1;
          break;

        case 3:
          colorScale = new ColorScale();
          break;

        case 2:
          operator = 0;
          break;

        case 4:
          dataBar = new DataBar();
          break;

        case 6:
          iconSet = new ScaleOptions();
          break;

      }

    }

  }


  @Override
  public boolean isEmpty() {


    // A color scale, data bar or icon set rule of the matching kind is never empty.
    if ((kind == 3 && colorScale != null) || (kind == 4 && dataBar != null)
      || (kind == 6 && iconSet != null))
      return false;
    // Otherwise empty when neither formula is set, or when no font, border or pattern is applied.
    return (formula1.formula == null && formula2.formula == null)
      || !(hasFont() | hasBorder() | hasPattern());
  }

  @Override
  public Mutable newInstance(CopyInfo copyInfo) {
    // The new rule stays on this sheet unless the copy targets another sheet or book, in which
    // case the context supplies the target's SheetDrawing.
    CopyContext context = CopyContext.of(copyInfo, null);
    SheetDrawing owner = ((!context.isSheetCopy()) && (!context.isBookCopy()))
      ? getSheet()
      : context.getSheetDrawing();
    return new FormatCondition(owner);
  }

  @Override
  public void copy(Const source, CopyInfo copyInfo)
  {
    super.copy(source, copyInfo);

    FormatCondition cd = (FormatCondition)source;
    CopyContext context = CopyContext.of(copyInfo, null);
    kind = cd.kind;
    operator = cd.operator;
    stopIfTrue = cd.stopIfTrue;
    ruleName = cd.ruleName;
    priority = cd.priority;

    // Formulas go through copyFormula with the copy context, so they are rebuilt for the target.
    formula1.formula = (cd.formula1.formula == null) ? (Formula)null
      : cd.formula1.formula.copyFormula(context);

    formula2.formula = (cd.formula2.formula == null) ? (Formula)null
      : cd.formula2.formula.copyFormula(context);

    // iconSet and dataBar take the source's references, so both rules share those objects after
    // the copy; colorScale goes through its own copy.
    colorScale = (cd.colorScale == null) ? (ColorScale)null : cd.colorScale.copy();

    iconSet = (cd.iconSet == null) ? (ScaleOptions)null
      : cd.iconSet;
    dataBar = (cd.dataBar == null) ? (DataBar)null
      : cd.dataBar;


  }

  @Override
  public boolean equals(Const value) {
    if (!(value instanceof FormatCondition))
      return false;
    FormatCondition other = (FormatCondition)value;
    // Formulas and scale objects are compared by reference, so two rules with separately compiled
    // formulas are unequal.
    return (kind == other.kind)
      && (operator == other.operator)
      && (formula1.formula == other.formula1.formula)
      && (formula2.formula == other.formula2.formula)
      && (colorScale == other.colorScale)
      && (iconSet == other.iconSet)
      && (dataBar == other.dataBar)
      && (super.equals(value));
  }

  @Override
  public int compare(Const value) {
    return equals(value) ? 0 : 1;
  }

  /**
   * Returns false when the book has no formula engine. Otherwise formula1 is evaluated into the
   * reused firstValue at row and col; kind 1 compares the cell against it, kind 2 takes its
   * boolean value, and every other kind gives false.
   */
  boolean evaluate(Cell cell, int row, int col) {
    boolean retVal;
    retVal = false;

    SheetHandler sh = getBook().formulaManager.getEngine();
    if (sh == null)
      return retVal;

    if (firstValue == null)
      firstValue = (Value)sh.newCellTemplate();

    if (formula1.formula != null)
      ((CellRange)firstValue).attach(sh.evaluate(formula1.formula, getSheet(),
        row, col, true));

    switch (kind) {

      case 1:
        if (cell == null)
          return retVal;

        // fr1 and fr2 are the cell's comparison results against each bound. Operators 3 to 8 test
        // fr1 for equal, not equal, greater, less, at least and at most.
        int fr1 = cell.compareTo(firstValue);

        switch (operator) {

          case 1:

            // fall through
          case 2:

            if (secondValue == null)
              secondValue = (Value)sh.newCellTemplate();

            if (formula2.formula != null)
              ((CellRange)secondValue).attach(sh.evaluate(formula2.formula, getSheet(), row,
                col, true));

            int fr2 = cell.compareTo(secondValue);

            // Between matches when the cell is at or above one bound and at or below the other, so
            // the bounds work in either order. Example: cell 5 with bounds 10 and 1 gives fr1
            // below 0 and fr2 above 0, which matches; operator 2 then negates the result.
            if ((fr1 >= 0 && fr2 <= 0) || (fr2 >= 0 && fr1 <= 0))
              retVal = true;

            if (operator == 2)
              retVal = !retVal;

            break;

          case 3:
            if (fr1 == 0)
              retVal = true;
            break;
          case 4:
            if (fr1 != 0)
              retVal = true;
            break;
          case 5:
            if (fr1 > 0)
              retVal = true;
            break;
          case 6:
            if (fr1 < 0)
              retVal = true;
            break;
          case 7:
            if (fr1 >= 0)
              retVal = true;
            break;
          case 8:
            if (fr1 <= 0)
              retVal = true;
            break;
          default:
            break;
        }

        break;

      case 2:
        retVal = firstValue.toBoolean(getBook().getOptions());
        break;


    }

    return retVal;

  }

  /**
   * Overlays only the parts the rule sets: each font, border-side and pattern attribute is written
   * when its has-check passes, and the matching applied flag marks what changed.
   */
  void applyToRecord(CellFormat format) {

    if (hasFont()) {
      // The format's font is replaced by its clone from the book's copy context before any field
      // is set, so the changes go to that clone.
      format.font = (Font)format.font.clone(getSheet().book.getCopyContext());
      if (hasFontStyle()) {
        format.font.weight = getFontWeight();
        format.font.italic = getFontItalic();
      }

      if (hasUnderline()) {
        format.font.underline = getUnderline();
      }

      if (hasStrikeout()) {
        format.font.strikeout = getStrikeout() != 0;

      }
      if (hasFontColor()) {
        format.font.setColor(getFontColor());
      }
      format.fontApplied = true;
    }

    if (hasBorder()) {
      if (hasLeftBorder()) {
        format.border.leftStyle = getBorder().leftStyle;
        format.border.leftColor = getBorder().leftColor;
      }
      if (hasRightBorder()) {
        format.border.rightStyle = getBorder().rightStyle;
        format.border.rightColor = getBorder().rightColor;
      }

      if (hasTopBorder()) {
        format.border.topStyle = getBorder().topStyle;
        format.border.topColor = getBorder().topColor;
      }

      if (hasBottomBorder()) {
        format.border.bottomStyle = getBorder().bottomStyle;
        format.border.bottomColor = getBorder().bottomColor;
      }

      format.borderApplied = true;

    }

    if (hasPattern()) {

      if (hasPatternStyle())
        format.patternStyle = getPatternStyle();
      if (hasPatternForeground())
        format.patternForeground = getPatternForeground();
      if (hasPatternBackground())
        format.patternBackground = getPatternBackground();
      format.patternApplied = true;
    }

  }

  @Override
  public String toString() {
    return super.toString();
  }

  public void markFormulasUsed() {

    if (formula1.formula != null)
      formula1.formula.setUsed();
    if (formula2.formula != null)
      formula2.formula.setUsed();

  }


  /**
   * Both holders are created here, so formula1 and formula2 are never null for methods that read
   * .formula. A new rule starts as kind 1 with operator 1, which evaluate treats as between.
   */
  FormatCondition(SheetDrawing range) {
    super(range);

    formula1 = new FormulaHolder();
    formula2 = new FormulaHolder();

    kind = 1;
    operator = 1;

  }


  public ColorScale getColorScale() {
    return colorScale;
  }


  public ScaleOptions getIconSet() {
    return iconSet;
  }


  private String ruleName;


  public void setRuleName(String name) {
    this.ruleName = name;
  }

  public String getRuleName() {
    return ruleName;
  }

  public static String[] cfvoTypeNames = { "none",
    "num", "min", "max", "percent",
    "percentile", "formula",
    "autoMin", "autoMax" };

}
