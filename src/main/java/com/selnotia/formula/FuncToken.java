/*
 * Represents a function call or value reached through a defined name, holding the DefinedName
 * record it names. Evaluation tries these in order: an add-in for external names, a workbook
 * function registered under the name, names recorded in the evaluator's extraNames map, a fixed
 * set of newer functions such as IFERROR and SUMIFS, and finally the name's body or an error.
 * Copying rebinds the record into the target workbook through resolveNameRef, which NameRefToken
 * also calls. Text output writes the name, qualified by its sheet when the name is local to
 * another sheet.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeBlocks;
import com.selnotia.util.XlsException;
import java.util.HashMap;

public class FuncToken extends FormulaToken {
  public DefinedName nameRecord;
  /**
   * When set, apply pushes the name text and stores the current operand in extraNames under that
   * text. Later non-deferred tokens with the same name then get that operand.
   */
  public boolean deferred = false;

  @Override
  public FormulaToken copyFor(CopyContext fp) {
    DefinedName rec = nameRecord;
    FuncToken f = new FuncToken(
      resolveNameRef(rec, fp), getOpcode(), getAttr());
    f.deferred = deferred;
    return f;
  }

  /**
   * Whole-book copies look the name up by its legacy index, and copies within one book keep the
   * record. Other book copies keep a sheet-exact match, otherwise return a workbook-level match by
   * text, and only create the name when neither exists.
   */
  static DefinedName resolveNameRef(DefinedName name, CopyContext fp) {
    if (fp.isWholeBook()) {
      return fp.getTargetBook().getNameEntry(name.getLegacyNewIndex());
    } else if (!fp.isBookCopy()) {
      return name;
    }
    String text = name.getName();
    Workbook b = fp.getTargetBook();
    DefinedName rec = b.findRefExact(text, fp.getTargetSheet());
    if (rec == null) {
      rec = b.getDefinedName(text);
      if (rec != null) {
        return rec;
      }
    }
    if (rec == null) {
      // register the name in the target workbook, then look it up again
      boolean ignore = fp.isLocalScope();
      try {
        b.setRangeValueWith(null, null, 0, 0, text, null, b.getContext().configFor(536870912), true);
        rec = b.getDefinedName(text);
        // setLocalScope receives whether the source name was scoped to the source sheet. Its
        // result decides whether the new name is moved to the target sheet.
        boolean isLocal = fp.setLocalScope(
          name.sheet == fp.getSourceSheet());
        if (isLocal) {
          rec.sheet = fp.getTargetSheet();
        }
        if (name.formula != null) {
          // The name's formula is cloned with the same copy context, so references inside it are
          // rebound too.
          rec.formula = name.formula.cloneFor(fp);
        }
      } catch (XlsException ex) {
        // Failure to create the name surfaces as an unchecked exception, and the finally block
        // still restores the scope flag.
        throw new IllegalStateException(ex);
      } finally {
        fp.setLocalScope(ignore);
      }
    }
    return rec;
  }

  @Override
  public boolean sameAs(FormulaToken ft) {
    if (!super.sameAs(ft)) {
      return false;
    }
    FuncToken b = (FuncToken)ft;
    // Names compare by record identity, not by text.
    return nameRecord == b.nameRecord;
  }

  @Override
  public int getExtraFlags() {
    return 256;
  }

  @Override
  public int getArgCount() {
    int argCount = super.getArgCount();
    // One argument is added only when the parent reports none, a token follows, the record is used
    // and the argument index is 17.
    if (argCount == 0 && next != null && nameRecord != null &&
      nameRecord.isUsed() && getArgIndex() == 17) {
      argCount++;
    }
    return argCount;
  }

  @Override
  public void writeTo(ArrayFormula af) {
    super.writeTo(af);
    // The name is identified here only by its record's hash code.
    af.writeInt(nameRecord.hashCode());
  }

  @Override
  public boolean isNameValue() {
    return true;
  }

  @Override
  public void apply(Evaluator runner) throws InterruptedException {
    runner.nextToken = next;
    DefinedName name = nameRecord;
    String text = name.getName();
    if (name.isExternal()) {  // prefer add-in
      // For _xlfn.SUMIFS, k is 1 and substring(6) gives SUMIFS. Any text before xlfn is dropped as
      // well.
      int k = text.indexOf("xlfn");
      String funcName = text;
      if (k != -1) {  // skip the "xlfn." prefix
        funcName = text.substring(k + 5);
      }
      FuncRegistry r = FuncRegistry.getOrCreate(runner.sheet.getCellPool());
      FormulaFunc addin = FormulaFunc.getAddin(r, funcName, runner.sheet.getCellPool());
      if (addin != null) {
        // The add-in is set to take reference arguments and aggregate before it is pushed.
        addin.setAllRefArgs();
        addin.setAllAggregate();
        runner.stack().push(addin);
        return;
      }
    }

    FormulaFunc f = FuncRegistry.lookupFunc(runner.book, text);
    if (f != null) {
      runner.stack().push(f);
      return;
    }
    HashMap extra = runner.extraNames;
    if (deferred) {
      if (extra == null) {
        runner.extraNames = extra = new HashMap();
      }
      runner.stack().push(text);
      extra.put(text, runner.currentOperand());
      return;
    } else if (extra != null && extra.containsKey(text)) {
      Operand op = (Operand)extra.get(text);
      runner.stack().push(op);
      return;
    }
    // Each newer function is tried as an add-in first, then by its fixed function number, and only
    // then built locally. Matching ignores case and accepts the _xlfn. prefix.
    if (text.equalsIgnoreCase("IFERROR") ||
      text.equalsIgnoreCase("_xlfn.IFERROR")) {
      FormulaFunc addin = findAddin(runner, "IFERROR");
      if (addin == null) {
        addin = FormulaFunc.getFunc(480);
        if (addin == null) {
          addin = new IfErrorFunc((byte)0, "IFERROR", 2, 2);
          addin.setAllRefArgs();
          addin.setAllAggregate();
        }
      }
      runner.stack().push(addin);
    } else if (text.equalsIgnoreCase("COUNTIFS") ||
      text.equalsIgnoreCase("_xlfn.COUNTIFS")) {
      FormulaFunc addin = findAddin(runner, "CountIFS");
      if (addin == null) {
        addin = FormulaFunc.getFunc(481);
        if (addin == null) {
          addin = new CountIfsFunction((byte)0, "CountIFS", 2, 255);
          addin.setAllRefArgs();
          addin.setAllAggregate();
        }
      }
      runner.stack().push(addin);
    } else if (text.equalsIgnoreCase("SUMIFS") ||
      text.equalsIgnoreCase("_xlfn.SUMIFS")) {
      FormulaFunc addin = findAddin(runner, "SumIFS");
      if (addin == null) {
        addin = FormulaFunc.getFunc(482);
        if (addin == null) {
          addin = new SumIfsFunc((byte)0, "SumIFS", 3, 255);
          addin.setAllRefArgs();
          addin.setAllAggregate();
        }
      }
      runner.stack().push(addin);
    } else if (text.equalsIgnoreCase("AVERAGEIF") ||
      text.equalsIgnoreCase("_xlfn.AVERAGEIF")) {
      FormulaFunc addin = findAddin(runner, "AverageIF");
      if (addin == null) {
        addin = FormulaFunc.getFunc(483);
        if (addin == null) {
          addin = new AverageIf((byte)0, "AverageIF", 1073742168, 2, 3);
          addin.setAllRefArgs();
          addin.setAllAggregate();
        }
      }
      runner.stack().push(addin);
    } else if (text.equalsIgnoreCase("AVERAGEIFS") ||
      text.equalsIgnoreCase("_xlfn.AVERAGEIFS")) {
      FormulaFunc addin = findAddin(runner, "AverageIFS");
      if (addin == null) {
        addin = FormulaFunc.getFunc(484);
        if (addin == null) {
          addin = new AverageIfsFunc((byte)0, "AverageIFS", 3, 255);
          addin.setAllRefArgs();
          addin.setAllAggregate();
        }
      }
      runner.stack().push(addin);
    } else {
      // A name whose body is not yet loaded is evaluated in the formula's sheet. A loaded or
      // bodiless name sets error 5 and also pushes a same-named add-in if one exists.
      if (!runner.isLoaded(nameRecord) && nameRecord.getBody() != null) {
        runner.resolveName(nameRecord, runner.sheet, isValue());
      } else {
        runner.setError((short)5);
        pushAddinOrDefault(runner, nameRecord);
      }
    }
  }

  /**
   * Pushes nothing when no add-in matches, so only the error set by the caller remains.
   */
  private void pushAddinOrDefault(Evaluator r, DefinedName rec) {
    EngineContext ctx = r.engine.ctx;
    FuncRegistry freg = FuncRegistry.getOrCreate(ctx);
    FormulaFunc addin = FormulaFunc.getAddin(freg, rec.getName(), ctx);
    if (addin != null) {
      r.stack().push(addin);
    }
  }

  private FormulaFunc findAddin(Evaluator r, String name) {
    EngineContext ctx = r.engine.ctx;
    FuncRegistry freg = FuncRegistry.getOrCreate(ctx);
    return FormulaFunc.getAddin(freg, name, ctx);
  }

  @Override
  public boolean needsCopy(CopyContext fp) {
    // Any copy that has a sheet rebinds the name, whichever books are involved.
    return fp.hasSheet();
  }

  @Override
  public void setUsed() {
    nameRecord.setUsedIndexFlag();
  }

  @Override
  public void write(BiffStream bs) {
    // For xlsx output an add-in matching the name is pushed directly when it has an XLSB number.
    // Otherwise the slot-255 function is pushed and the name index still follows.
    if (bs.isXlsx()) {
      EngineContext ctx = bs.sheet.getContext();
      FuncRegistry fr = FuncRegistry.getOrCreate(ctx);
      String name = nameRecord.getName();
      if (name != null) {
        FormulaFunc addin = FormulaFunc.getAddin(fr, name, ctx);
        if (addin != null) {
          if (addin.m_eFuncNum4XLSB > 0) {
            bs.push(addin);
            return;
          }
          addin = FormulaFunc.m_funcs[255];
          bs.push(addin);
        }
      }
    }
    bs.writeIndexByte(getOpcode());
    // The name index is written one-based, followed by a zero short.
    bs.writeShortLe(nameRecord.getLegacyNewIndex()+1);
    bs.writeShortLe(0);
  }

  public FuncToken(DefinedName name, short type, int attr) {
    super(type, attr);
    nameRecord = name;
  }

  @Override
  public void pushValue(EvalStack s) {
    String name = nameRecord.getName();
    if (name == null) {
      name = "";
    }
    // With refMode 1 the registry's prefix for the name, if any, is put in front of it.
    int refMode = s.book == null ? 0 : s.book.refMode;
    if (refMode == 1) {
      String f = FuncRegistry.prefixFor(s.book, name);
      if (f != null) {
        name = f + name;
      }
    }
    // Each name takes a fresh buffer above the current top, cleared before use.
    TextBuffer text = s.buffers[++s.top];
    text.clear();
    // A name local to another sheet than the formula's is qualified by that sheet, quoted where
    // the sheet of a reference is.
    SheetImpl scope = nameRecord.sheet;
    if (scope != null && scope != s.sheet) {
      UnicodeBlocks ub = UnicodeBlocks.getInstance(nameRecord.getBook().getContext(), s.options.localeId);
      boolean quoted = ub.needsQuotes(scope.getName());
      if (quoted) {
        text.append('\'');
      }
      text.appendEscaped(ub, scope.getName(), quoted);
      if (quoted) {
        text.append('\'');
      }
      text.append('!');
    }
    text.append(name);
  }

  @Override
  public void evalNext(Evaluator r) {
    r.nextToken = next;
    DefinedName item = nameRecord;
    // External, bodiless or already loaded names only raise refLimit to their maximum reference. A
    // raised value of 0xffff is replaced by defaultLimit; for example, refLimit 10 and m 0xffff
    // end as defaultLimit. Other names are resolved in the formula's sheet.
    if (item.isExternal() || item.getBody() == null ||
      r.isLoaded(item)) {
      int m = item.getMaxRef();
      if (m > r.refLimit) {
        r.refLimit = m;
        if (r.refLimit == 0xffff) {
          r.refLimit = r.defaultLimit;
        }
      }
    } else {
      r.resolveName(item, r.sheet, isValue());
    }
  }
}
