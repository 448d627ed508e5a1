/*
 * Formula token that points at a shared range record naming an external book and a span of its
 * sheet indices. Equality, hashing, and the used and hit flags all go to that record, so two
 * tokens match only when they hold the same record object. During a copy, resolve decides whether
 * the record must move to the target book's engine. pushValue turns the record into reference text
 * such as '[B]S1:S3'! through appendRef, and write stores the opcode and the record's legacy
 * index.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeBlocks;

/**
 * A reference to an external resource.
 */
public abstract class ExternRefToken extends FormulaToken {
  public CommentShape range;

  @Override
  public int getExtraFlags() {
    // Adds the 262144 bit to whatever flags the base token reports.
    return super.getExtraFlags() | 262144;
  }

  @Override
  public boolean sameAs(FormulaToken o) {
    if (!super.sameAs(o)) {
      return false;
    } else {
      ExternRefToken ref = (ExternRefToken) o;
      // Compares by identity, not content: equal-looking ranges held in different records compare
      // unequal.
      return range == ref.range;
    }
  }

  @Override
  public void writeTo(ArrayFormula f) {
    super.writeTo(f);
    f.append(range.hashCode());
  }

  @Override
  public void setUsed() {
    range.setUsedIndexFlag();
  }

  @Override
  public boolean isHit() {
    return range.m_bHit;
  }

  public ExternRefToken(CommentShape range, short opcode, int type) {
    super(opcode, type);
    this.range = range;
  }

  public CommentShape resolve(CopyContext ctx) {
    ExternalBook book = range.book;
    boolean hasMirrorExtern = false;
    // hasMirrorExtern holds when a sheet copied with its book refers to itself through its own
    // book's extern entry, spanning exactly that one sheet. The assignment inside the test keeps
    // its value for the branches below. A cross-book copy also takes this path.
    if ((hasMirrorExtern = ctx.isBookCopy() && ctx.isSheetCopy() && book.sheet == ctx.getSourceBook() && range.firstIndex == range.lastIndex && range.firstIndex == ctx.getSourceSheet().getSheetNumber()) || ctx.isCrossBook()) {
      if (ctx.isInlining()) {
        ctx.getSourceBook().calcEngine();
        RecalcEngine bk = ctx.getTargetBook().calcEngine();//copy to book
        // A self reference gets an empty path and the target sheet's number for both ends, so it
        // points at the copy rather than the source.
        String path = hasMirrorExtern ? "" : book.getDisplayName();
        int b = hasMirrorExtern ? ctx.getTargetSheet().getSheetNumber() : (int) (range.firstIndex);
        int c = hasMirrorExtern ? b : (int) range.lastIndex;

        // The target workbook itself is used for a self reference or for a reference to the whole
        // book being copied; otherwise the target engine looks the workbook up by path.
        Workbook s2 = hasMirrorExtern || (ctx.isWholeBook() && book.sheet == ctx.getSourceBook()) ? ctx.getTargetBook() : bk.sheets.find(path);//sheet in the copy to book
        ExternalBook rbook = bk.findOrAddExternal(s2, book.marked, path, ctx.getTargetBook());//extern book in copy to book
        // A new extern entry takes its names from the live workbook when one is available,
        // otherwise from the source entry. The entry of a workbook copied whole takes the source
        // entry's names, those of the sheets that the copy is getting.
        boolean wholeCopy = ctx.isWholeBook() && s2 == ctx.getTargetBook();
        if (rbook.getNameCount() == 0 || wholeCopy) {
          if (s2 != null && !s2.headless && !wholeCopy) {
            rbook.refresh(ctx.getTargetBook().getContext());
          } else {
            rbook.names.copy(book.names, ctx);
          }
        }

        // Indices are remapped by sheet name into the target entry, except for a whole-book copy
        // onto the target, whose names were just copied in order. Negative indices pass through
        // unchanged.
        if (!ctx.isWholeBook() || s2 != ctx.getTargetBook()) {
          b = b >= 0 ? rbook.findName(book.getNameAt(b).name) : b;
          c = c >= 0 ? rbook.findName(book.getNameAt(c).name) : c;
        }
        return bk.fetchRef(rbook, b, c);
      } else {
        // Without inlining the record is kept, but the target book is registered with the extern
        // entry. The target is refreshed only when that registration is new.
        if (!ctx.getTargetBook().headless && ctx.getSourceBook().calcEngine != ctx.getTargetBook().calcEngine && book.addSheet(ctx.getTargetBook())) {
          ctx.getTargetBook().refreshAll(false, true);
        }
        return range;
      }
    } else {
      return range;
    }
  }

  @Override
  public void pushValue(EvalStack stack) {
    Workbook curSheet = stack.book;
    String book = null, s1 = null, s2 = null;
    CommentShape r = this.range;
    short b = r.firstIndex, c = r.lastIndex;
    ExternalBook extbook = r.book;
    // An unknown end of the span prints as an error constant instead of a reference.
    if (b == -1 || c == -1) {
      EngineContext ctx = curSheet.getContext();
      stack.buffers[++stack.top].assign(CellValue.errorConstAt((short) 4, FormatEnv.of(ctx)).toString());
      return;
    }
    // A reference into the evaluating workbook takes its sheet names from that workbook, and a
    // negative first index means the current sheet. An end at or before the start gives no second
    // name.
    if (extbook.sheet == curSheet)
      if (b >= 0) {
        s1 = curSheet.getSheet(b).getName();
        if (c > b)
          s2 = curSheet.getSheet(c).getName();
      } else {
        s1 = stack.sheet.getName();
      }
    else {
      book = extbook.getDisplayName();
      if (b >= 0) {
        s1 = extbook.getNameAt(b).name;
        if (c > b)
          s2 = extbook.getNameAt(c).name;
      }
    }
    appendRef(stack, book, s1, s2);
  }

  void appendRef(EvalStack stack, String book, String s1, String s2) {
    Workbook curSheet = stack.book;
    boolean isR1C1Ref = curSheet.result == 15;
    TextBuffer b = stack.buffers[++stack.top];
    UnicodeBlocks ub = UnicodeBlocks.getInstance(curSheet.getContext(), stack.options.localeId);
    boolean hasUnicode = ub.needsQuotes(book) || ub.needsQuotes(s1) || ub.needsQuotes(s2);
    // Quotes are needed when a sheet name asks for them or when there are two sheet names.
    // Example: book B with sheets S1 and S3 prints as '[B]S1:S3'!, while B with S1 alone prints as
    // [B]S1! unless a name needs quoting.
    boolean useQuotes =
            ub.needsQuotes(s1) || ub.needsQuotes(s2) || s1 != null && s2 != null;// a plain single name needs no quotes
    // A book name that alone needs quoting still gets quotes in A1 form, but not in R1C1 form.
    if (useQuotes || hasUnicode && !isR1C1Ref)
      b.append('\'');
    if (book != null) {
      if (isR1C1Ref)
      {
        ExternalBook extBook = this.range.book;
        b.append('[');
        // In R1C1 form the book is written as a bracketed index: 0 for the evaluating workbook,
        // otherwise the entry's legacy index.
        int legacyindex = extBook.sheet == curSheet ? 0 : extBook.getLegacyNewIndex();
        if (legacyindex == 2)
          legacyindex = 2;
        b.append(legacyindex);
        b.append(']');
      } else {
        // A book without a sheet name is printed bare, without brackets.
        if (s1 != null) {
          b.append('[');
        }
        b.appendEscaped(ub, book, hasUnicode);
        if (s1 != null) {
          b.append(']');
        }
      }
    }
    if (s1 != null) {
      b.appendEscaped(ub, s1, hasUnicode);
      if (s2 != null) {
        b.append(':');
        b.appendEscaped(ub, s2, hasUnicode);
      }
    }
    if (useQuotes || hasUnicode && !isR1C1Ref)
      b.append('\'');
    b.append('!');
  }

  @Override
  public void write(BiffStream bs) {
    bs.writeIndexByte(getOpcode());
    // The range is stored by its legacy index, as a little-endian short after the opcode byte.
    bs.writeShortLe(this.range.getLegacyNewIndex());
  }
}
