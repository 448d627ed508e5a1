/*
 * Refers to a defined name or an external name from a formula, holding the name, an optional
 * external entry and the book reference inherited from ExternRefToken. copyFor chooses the target
 * name by copy case: no target book, same book or another book. apply and evalNext resolve the
 * name's expression on a chosen sheet, while a marked book instead yields the add-in name or
 * function. render builds an optional book and sheet prefix followed by the name, and write emits
 * an add-in function or an index record in xlsx or legacy layout.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Ptg referring to a defined name or to an external name.
 */
public class NameRefPtg extends ExternRefToken
{
    /**
     * When externRef is set, it takes precedence over nameRef in sameAs, writeTo, setUsed and
     * write.
     */
    public com.selnotia.spreadsheet.DefinedName nameRef;
    public AddinFunctionRef externRef;

    public NameRefPtg(ExternalBook nc, com.selnotia.spreadsheet.DefinedName name, AddinFunctionRef ext, short prop, int val)
    {
        // The -2, -2 pair is passed to fetchRef to obtain this name's sheet reference.
        this(nc.book.fetchRef(nc, -2, -2),name,ext,prop,val);
    }

    //-----------------------------------------------
    public NameRefPtg(CommentShape er,  com.selnotia.spreadsheet.DefinedName name,  AddinFunctionRef ext, short prop, int val)
    {
        // The sheet reference goes to the base token, and the name and external entry are kept
        // here.
        super(er, prop,val);
        nameRef = name;
        externRef = ext;
    }

    //----------------------------------------------
    @Override
    public FormulaToken copyFor(CopyContext fact)
    {
        NameRefPtg inst = null;
        CommentShape  sref = resolve(fact);
        Workbook wb;
        com.selnotia.spreadsheet.DefinedName ref = null;
        AddinFunctionRef ext_ref = null;

        // With no target book, both the name and the external entry are kept unchanged.
        if ((wb=fact.getTargetBook())==null)
        {
            ref = nameRef; ext_ref = externRef;
        }
        else
        if(sref.book.sheet==wb)         // same book
        {
            if(externRef==null)
            {
                // An internal name is mapped through the shared rule in FuncNamePtg.
                ref = FuncNamePtg.resolveName(nameRef,fact);
            }
            else
            {   // reuse or recreate the external name in the target book
                // An external name that already belongs to the target book is reused.
                if(nameRef!=null && nameRef.getBook()==wb)
                {
                    ref = nameRef;
                }
                else
                {
                    // Example: book text "B" and name "N" give "B!N" when the external entry has a
                    // legacy index of 0 or more.
                    String ext_name = externRef.addinName;
                    if(externRef.legacyIndex>=0)
                        ext_name = this.range.book.getNameText(externRef.legacyIndex)+'!'+ext_name;
                    ref = wb.findRefExact(ext_name, null);
                    if(ref==null)
                    {
                        try
                        {
                            wb.setRangeValueWith(null, null, 0, 0, ext_name, null,
                                       wb.getContext().configFor(536870912), true);
                            ref = wb.findRefExact(ext_name, null);
                        }
                        catch (XlsException e)
                        {
                            // the name is not copied; the external reference is kept
                            ext_ref = externRef;
                        }
                    }
                }
            }

        }
        else // other book
        if(externRef==null)
        {
            // For another book, the name becomes an external entry holding its text and its sheet
            // number, or -1 for a book-level name.
            ext_ref = sref.book.getOrAddRef(wb.getContext(),
                            nameRef.getName(),
                            nameRef.sheet!=null? nameRef.sheet.getSheetNumber(): -1);
        }
        else
        {
            if(sref.book != this.range.book)
            {
                // When the book changed, the sheet index is remapped by its name text in the new
                // book; -1 stays -1.
                int target = externRef.legacyIndex;
                if(target!=-1)
                    target = sref.book.findName(this.range.book.getNameText(target));
                ext_ref = sref.book.getOrAddRef(wb.getContext(),
                                externRef.addinName,
                                target);
            }
            else
            {
                ext_ref = externRef;
            }
        }

        inst = new NameRefPtg(sref, ref, ext_ref,
                              getOpcode(), getIndex());
        return inst;
    }
    //-----------------------------------------------
    @Override
    public boolean sameAs(/*notnull*/FormulaToken ptg)
    {
        final boolean compatible = super.sameAs(ptg);
        if (compatible)
        {
           // An external reference matches by entry identity; otherwise both sides must lack one
           // and share the same name object.
           NameRefPtg inst = (NameRefPtg) ptg;
           return externRef==null
                      ? inst.externRef==null && nameRef==inst.nameRef
                      : externRef==inst.externRef;
        }
        else return false;
    }

    //-----------------------------------------------
    @Override
    public boolean isNameValue()
    {
        return true;
    }

   //----------------------------------------------
    @Override
    public void apply(Evaluator context) throws InterruptedException
    {
        // The next token is set first so that every branch continues with the following ptg.
        context.nextToken = next;

        ExternalBook topWB = range.book;
        boolean ext = externRef != null;
        // The sheet index and name come from the external entry when one exists, otherwise from
        // the defined name itself.
        int globalIdx = ext ? externRef.legacyIndex : nameRef.getSheetIndex();
        com.selnotia.spreadsheet.DefinedName name = ext ? externRef.cachedSheet : nameRef;
        if(name!=null && name.getExpression()!=null && !context.isEvaluating(name))
        {
            // This branch reads externRef, so a marked book expects an external entry.
            if (topWB.marked)
            {
                // an add-in name is pushed as a string
                context.stack().push(externRef.addinName);
            }
            else
            {
                Workbook wb = topWB.sheet;
                SheetImpl sh = context.sheet;
                // Sheet choice: a sheet index of 0 or more selects that sheet, a name from another
                // book uses its first sheet, and otherwise the current sheet is used.
                if (globalIdx >= 0)
                    sh = wb.getSheetAt(globalIdx);
                else
                if (wb != context.getBook())
                    sh = wb.getSheetAt(0); // other book: use its first sheet
                context.resolveName(name, sh, isValue());
            }
        }
        else
        {
            if (topWB.marked)
            {
                FormulaFunc prop = externRef.addin;

                // Eomonth is replaced by built-in function 450, and LET attaches the add-in
                // function to the inner operand on top of the stack.
                String lastNm = externRef.addinName;
                if (lastNm.equalsIgnoreCase("Eomonth"))
                    prop = FormulaFunc.getFunc(450);
                else if (lastNm.equalsIgnoreCase("LET"))
                {
                    Operand vals = context.peekOperand().inner;
                    if (prop != null)
                    {
                        vals.func = prop;
                    }
                }

                if (prop != null)
                {
                    context.stack().push(prop);
                }
                else
                {
                    // A marked book without a function yields error 3, while an unmarked name
                    // without an expression yields error 5.
                    context.pushError((short)3);
                }
            }
            else
              context.pushError((short)5);
        }
    }
    //--------------------------------------------------------------
    @Override
    public int getExtraFlags()
    {
        // 0x100 is always added, and a marked book also adds the add-in's own formula flags.
        int flags = super.getExtraFlags() | 0x100;
        if(range.book.marked)
        {
            FormulaFunc prop = externRef.addin;
            if(prop!=null)
               flags |= prop.getFormulaFlags();
        }
        return flags;
    }

    //--------------------------------------------------------------
    @Override
    public void writeTo(/*notnull*/ ArrayFormula builder)
    {
        super.writeTo(builder);
        // The hash uses the same reference that sameAs compares.
        builder.writeInt((externRef==null?nameRef:externRef).hashCode());
    }

    //--------------------------------------------------------------
    @Override
    public void evalNext(Evaluator eval)
    {
        eval.nextToken = this.next;
        ExternalBook topWB = range.book;
        // Marked books do nothing here except advance to the next ptg.
        if( !topWB.marked )
        {
            boolean ext = externRef != null;
            int globalIdx = ext ? externRef.legacyIndex : nameRef.getSheetIndex();
            com.selnotia.spreadsheet.DefinedName name = ext ? externRef.cachedSheet : nameRef;

            if (name != null)
            {
                if (name.getExpression() != null && !eval.isEvaluating(name))
                {
                    Workbook wb = topWB.sheet;
                    SheetImpl sh = eval.sheet;
                    if (globalIdx >= 0)
                        sh = wb.getSheetAt(globalIdx);
                    else if (wb != eval.getBook())
                        sh = wb.getSheetAt(0); // other book: use its first sheet
                    eval.resolveName(name, sh, isValue());
                }
                else if (name.getMaxRow() > eval.refLimit)
                {
                    // A name that is not resolved can still raise the evaluator's row limit to its
                    // maximum row.
                    eval.refLimit = name.getMaxRow();
                }
            }
        }
    }

    @Override
    public boolean needsCopy(CopyContext fact)
    {
        // A copy is needed only when the context has a workbook and this reference points at its
        // source or target book.
        Workbook wb = range.book.sheet;
        return fact.hasWorkbook() &&
                 (wb == fact.getSourceBook() || wb == fact.getTargetBook());
    }

    @Override
    public void setUsed()
    {
        super.setUsed();
        // The external entry is marked when present, otherwise the defined name.
        if (externRef != null) externRef.setUsedIndexFlag();
        else if(nameRef!=null) nameRef.setUsedIndexFlag();
    }

    //--------------------------------------------------------------
    @Override
    public void render(RenderContext context)
    {
        // The output slot is chosen before the prefix is formatted. The add-in branch advances
        // top itself.
        TextBuffer buffer = context.buffers[context.top+1];
        boolean ext = externRef != null;
        com.selnotia.spreadsheet.DefinedName name = ext ? externRef.cachedSheet : nameRef;
        if (!range.book.marked)
        {
            // The prefix sheet text is absent for a negative index, the book's name text for an
            // external entry, and the sheet name otherwise.
            int idx = ext ? externRef.legacyIndex : nameRef.getSheetIndex();
            String name1 = idx < 0 ? null
                           : ext ? range.book.getNameText( idx )
                           : nameRef.getBook().getSheetAt(idx).getName();
            // The book display name is passed when there is no sheet text or the reference points
            // at a book other than the one being rendered.
            appendRef(context, (name1 == null || range.book.sheet != context.book)
                                  ? range.book.getDisplayName() : null,
                                  name1, null);
        }
        else
        {
            context.top ++; // skip
        }
        // The name is appended into the slot chosen before the prefix, and a null name becomes
        // empty text.
        String source = ext ? externRef.addinName : nameRef.getName();
        if (source == null) source = "";

        Workbook book = context.book;
        boolean withUDF = (book == null)?false: (book.refMode == 1);
        if (withUDF)
        {
            String addinPrefix = FuncRegistry.prefixFor(book, source);
            if (addinPrefix != null) source = addinPrefix + source;
        }
        buffer.append(source);
    }

    //--------------------------------------------------------------
    @Override
    public void write(BiffStream out)
    {
        if (out.isXlsx())
        {
            EngineContext mgr = out.sheet.getContext();
            FuncRegistry addinUtil = FuncRegistry.getOrCreate(mgr);
            String name = (externRef != null ? externRef.addinName : nameRef.getName());
            if (name != null)
            {
                FormulaFunc funcInfo = FormulaFunc.getAddin(addinUtil, name, mgr);
                if (funcInfo != null)
                {
                    boolean ignoreXLSBMark = false;
                    FormulaToken nextPtg = next;
                    // A following ptg with opcode 21 is skipped to reach the call behind it.
                    if (nextPtg != null && nextPtg.getOpcode() == 21)
                    {
                        nextPtg = nextPtg.next;
                    }
                    if (nextPtg != null && nextPtg instanceof FuncVarPtg)
                    {
                        FuncVarPtg fcPtg = (FuncVarPtg) nextPtg;
                        // A two-argument call through function 255 suppresses the XLSB shortcut,
                        // so function 255 is pushed instead.
                        if (fcPtg.argCount == 2 && fcPtg.function.m_eFuncNum == 255)
                             { ignoreXLSBMark = true; }
                    }
                    if (funcInfo.m_eFuncNum4XLSB > 0 && !ignoreXLSBMark)
                    {
                        out.push(funcInfo);
                        return;
                    }
                    funcInfo = FormulaFunc.m_funcs[255];
                    out.push(funcInfo);
                }
            }

            // The index is one-based and taken from the external entry when present.
            int idx = (1 + (externRef != null ? externRef : nameRef).getLegacyNewIndex());
            if(range.book.marked)
            {
                // Marked books and plain names use byte 0x23 followed by an int index, and only an
                // external name of an unmarked book goes through the base header.
                out.writeIndexByte(0x23);
                out.writeInt(idx);
                return;
            }
            if (nameRef != null)
            {
                out.writeIndexByte(0x23);
                out.writeInt(idx);
                return;
            }
            super.write(out);
            out.writeInt(idx);
            return;
        }

        // Legacy layout: base header, one-based index as a short, then a zero short.
        int idx = (1 + (externRef != null ? externRef : nameRef).getLegacyNewIndex());
        super.write(out);
        out.writeShortLe(idx);
        out.writeShortLe(0);
    }
    //--------------------------------------------------------------
}
