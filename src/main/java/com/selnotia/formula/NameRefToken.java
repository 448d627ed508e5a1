/*
 * Represents a name reached through an external-book entry, holding a DefinedName record, an
 * AddinFunctionRef entry, or both. Whenever externName is set it takes precedence over refRecord
 * for the index, the record to load, comparison, hashing and output. When the book entry is
 * marked, the name acts as an add-in function: evaluation pushes the function and text output
 * omits any book or sheet prefix. Otherwise evaluation resolves the name's body against the sheet
 * its index selects, and copying rebinds the token into the target workbook or registers it in the
 * external book.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class NameRefToken extends ExternRefToken {
  public DefinedName refRecord;
  public AddinFunctionRef externName;

  public NameRefToken(ExternalBook item, DefinedName name,
    AddinFunctionRef et, short type, int attr) {
    // Fetches the range for the book entry with -2 as both sheet indexes, then delegates.
    this(item.book.fetchRef(item, -2, -2), name, et, type, attr);
  }

  public NameRefToken(CommentShape ref,
    DefinedName name, AddinFunctionRef et, short type, int attr) {
    super(ref, type, attr);
    refRecord = name;
    externName = et;
  }

  /**
   * Without a target workbook, both fields are kept. When the resolved book is the target, the
   * result is a local DefinedName with no externName, unless the name cannot be defined there, in
   * which case the external entry is kept. Otherwise the result is a ref in the
   * resolved external book, registered by name and sheet number.
   */
  @Override
  public FormulaToken copyFor(CopyContext fp) {
    CommentShape r = resolve(fp);
    Workbook b = fp.getTargetBook();
    Object oref;
    AddinFunctionRef et;
    if (b == null) {
      oref = refRecord;
      et = externName;
    } else if (r.book.sheet == b) {
      // Within the target book, a local name is rebound by resolveNameRef, and an entry whose
      // record already belongs to the target is kept.
      if (externName == null) {
        oref = FuncToken.resolveNameRef(refRecord, fp);
      } else if (refRecord != null && refRecord.getOwner() == b) {
        oref = refRecord;
      } else {
        // Otherwise the name is rebuilt as text, qualified by sheet when it has a legacy index.
        // For example, add-in name Total with sheet text Data becomes Data!Total.
        String text = externName.addinName;
        if (externName.legacyIndex >= 0) {
          text = this.range.book.getNameText(externName.legacyIndex) + "!" + text;
        }
        oref = b.getDefinedName(text);
        if (oref == null) {
          // If adding fails, oref stays null and the copy keeps the external entry.
          try {
            b.setRangeValueWith(null, null, 0, 0, text, null, b.getContext().configFor(536870912), true);
            oref = b.getDefinedName(text);
          } catch (XlsException ex) {
          }
        }
      }
      // A local record replaces the external entry; the entry survives only when no record was
      // found or created.
      et = oref == null ? externName : null;
    } else if (externName == null) {
      // For another book, a local record becomes an entry there, registered by name and by sheet
      // number, with -1 for a workbook-level name.
      AddinFunctionRef er = r.book.getOrAddRef(
        b.getContext(), refRecord.getName(),
        refRecord.sheet != null ? refRecord.sheet.getSheetNumber() : -1);
      oref = null;
      et = er;
    } else if (r.book != range.book) {
      int n = externName.legacyIndex;
      if (n != -1) {
        n = r.book.findName(range.book.getNameText(n));
      }
      AddinFunctionRef er = r.book.getOrAddRef(
        b.getContext(), externName.addinName, n);
      oref = null;
      et = er;
    } else {
      oref = null;
      et = externName;
    }
    NameRefToken n = new NameRefToken(r, (DefinedName)oref, et,
      getOpcode(), getAttr());
    return n;
  }

  @Override
  public boolean sameAs(FormulaToken ft) {
    if (!super.sameAs(ft)) {
      return false;
    }
    NameRefToken b = (NameRefToken)ft;
    // With externName set, tokens compare by entry identity. Otherwise they compare by record
    // identity, and both must have no entry.
    if (externName == null) {
      return b.externName == null &&
        refRecord == b.refRecord;
    }
    return externName == b.externName;
  }

  @Override
  public boolean isNameValue() {
    return true;
  }

  @Override
  public void apply(Evaluator runner) throws InterruptedException {
    runner.nextToken = this.next;
    ExternalBook w = range.book;
    boolean ef = externName != null;
    // i selects the evaluation sheet: it is the entry's legacy index or the record's index.
    int i = ef ? externName.legacyIndex : refRecord.getIndex();
    DefinedName item = ef ? externName.cachedSheet : refRecord;
    // A name with nothing left to load is evaluated as an add-in function when its book is marked,
    // and otherwise gives error 5.
    if (item == null || item.getBody() == null ||
      runner.isLoaded(item)) {
      if (w.marked) {
        FormulaFunc f = externName.addin;
        String name = externName.addinName;
        // Eomonth always maps to function 450. LET attaches the add-in to the current operand's
        // inner operand, and only when an add-in exists. With no function found, error 3 is set.
        if (name.equalsIgnoreCase("Eomonth")) {
          f = FormulaFunc.getFunc(450);
        } else if (name.equalsIgnoreCase("LET")) {
          Operand operand = runner.currentOperand().inner;
          if (f != null) {
            operand.func = f;
          }
        }
        if (f != null) {
          runner.stack().push(f);
        } else {
          runner.setError((short)3);
        }
      } else {
        runner.setError((short)5);
      }
    } else {
      if (w.marked) {
        // For a marked book whose name still has a body to load, the add-in name text is pushed
        // instead of evaluating the body.
        runner.stack().push(externName.addinName);
      } else {
        Workbook s = w.sheet;
        SheetImpl rs = runner.sheet;
        // A non-negative index picks that sheet. A book other than the evaluator's default uses
        // its first sheet, and otherwise the formula's own sheet is used.
        if (i >= 0) {
          rs = s.getSheetAt(i);
        } else if (s != runner.getDefaultBook()) {
          rs = s.getSheetAt(0);
        }
        runner.resolveName(item, rs, isValue());
      }
    }
  }

  @Override
  public int getExtraFlags() {
    int flags = super.getExtraFlags() | 0x100;
    // For marked books the add-in's own formula flags are added to the name flag 0x100.
    if (range.book.marked) {
      FormulaFunc addin = externName.addin;
      if (addin != null) {
        flags |= addin.getFormulaFlags();
      }
    }
    return flags;
  }

  @Override
  public void writeTo(ArrayFormula af) {
    super.writeTo(af);
    Object rec = externName == null ? refRecord : externName;
    af.writeInt(rec.hashCode());
  }

  @Override
  public void evalNext(Evaluator r) {
    r.nextToken = this.next;
    ExternalBook w = range.book;
    // Marked books are skipped here. Loaded or bodiless names only raise refLimit, without
    // FuncToken's 0xffff substitution, and other names are resolved against the same sheet choice
    // as apply.
    if (!w.marked) {
      boolean ef = externName != null;
      int i = ef ? externName.legacyIndex : refRecord.getIndex();
      DefinedName item = ef ? externName.cachedSheet : refRecord;
      if (item != null) {
        if (item.getBody() == null || r.isLoaded(item)) {
          int m = item.getMaxRef();
          if (m > r.refLimit) {
            r.refLimit = m;
          }
        } else {
          Workbook s = w.sheet;
          SheetImpl rs = r.sheet;
          if (i >= 0) {
            rs = s.getSheetAt(i);
          } else if (s != r.getDefaultBook()) {
            rs = s.getSheetAt(0);
          }
          r.resolveName(item, rs, isValue());
        }
      }
    }
  }

  @Override
  public boolean needsCopy(CopyContext fp) {
    // Only tokens pointing at the source or the target workbook are rebound, and only when a sheet
    // is present.
    return fp.hasSheet() && (range.book.sheet == fp.getSourceBook()
      || range.book.sheet == fp.getTargetBook());
  }

  @Override
  public void setUsed() {
    super.setUsed();
    if (externName != null) {
      externName.setUsedIndexFlag();
    } else if (refRecord != null) {
      refRecord.setUsedIndexFlag();
    }
  }

  @Override
  public void pushValue(EvalStack s) {
    // The buffer at top+1 is taken before either branch. For marked books top is advanced here and
    // the buffer cleared, so no prefix is written.
    TextBuffer text = s.buffers[s.top+1];
    boolean ef = externName != null;
    DefinedName item = ef ? externName.cachedSheet : refRecord;
    if (range.book.marked) {
      s.top++;
      text.clear();
    } else {
      int i = ef ? externName.legacyIndex : refRecord.getIndex();
      String sheet = i<0 ? null :
        ef ? range.book.getNameText(i) :
        refRecord.getOwner().getSheetAt(i).getName();
      // The book name is left out only when a sheet is known and the entry refers to the formula's
      // own workbook.
      appendRef(s, sheet != null && range.book.sheet == s.book ? null : range.book.getDisplayName(), sheet, null);
    }

    String name = ef ? externName.addinName : refRecord.getName();
    if (name == null) {
      name = "";
    }
    int refMode = s.book == null ? 0 : s.book.refMode;
    if (refMode == 1) {
      String f = FuncRegistry.prefixFor(s.book, name);
      if (f != null) {
        name = f + name;
      }
    }
    text.append(name);
  }

  @Override
  public void write(BiffStream bs) {
    if (bs.isXlsx()) {
      EngineContext ctx = bs.sheet.getContext();
      FuncRegistry fr = FuncRegistry.getOrCreate(ctx);
      String name = externName != null ? externName.addinName : refRecord.getName();
      if (name != null) {
        FormulaFunc addin = FormulaFunc.getAddin(fr, name, ctx);
        if (addin != null) {
          // A following 2-argument FuncVarPtg with function 255 (one parenthesis token, opcode 21, may sit
          // between) forces the slot-255 form even when an XLSB number exists.
          boolean v2 = false;
          FormulaToken next = this.next;
          if (next != null && next.getOpcode() == 21) {
            next = next.next;
          }
          if (next != null && next instanceof FuncVarPtg) {
            FuncVarPtg pf = (FuncVarPtg)next;
            if (pf.argCount == 2 && pf.function.m_eFuncNum == 255) {
              v2 = true;
            }
          }
          if (addin.m_eFuncNum4XLSB > 0 && !v2) {
            bs.push(addin);
            return;
          }
          addin = FormulaFunc.m_funcs[255];
          bs.push(addin);
        }
      }
      // The index is written one-based. Marked books and local records use byte 0x23 and a
      // four-byte index; other entries write the parent's header and then the index.
      int addinIndex = (externName != null ? externName : refRecord).getLegacyNewIndex()+1;
      if (range.book.marked) {
        bs.writeIndexByte(0x23);
        bs.writeInt(addinIndex);
      } else if (refRecord != null) {
        bs.writeIndexByte(0x23);
        bs.writeInt(addinIndex);
      } else {
        super.write(bs);
        bs.writeInt(addinIndex);
      }
    } else {
      // The xls form writes the parent's header, then the one-based index as a short, then a zero
      // short.
      int addinIndex = (externName != null ? externName : refRecord).getLegacyNewIndex()+1;
      super.write(bs);
      bs.writeShortLe(addinIndex);
      bs.writeShortLe(0);
    }
  }
}
