package com.selnotia.formula;

import com.selnotia.ss.Book;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Sheet;
import com.selnotia.util.BookEnvironment;
import com.selnotia.util.BookException;
import com.selnotia.util.TextBuffer;

/**
 * Ptg referring to a defined name or to an external name.
 */
public class NameRefPtg extends NamePtgBase
{
    public com.selnotia.spreadsheet.DefinedName nameRef;
    public ExternNameRef externRef;

    public NameRefPtg(NameContext nc, com.selnotia.spreadsheet.DefinedName name, ExternNameRef ext, short prop, int val)
    {
        // The -2, -2 pair is passed to getRef to obtain this name's sheet reference.
        this(nc.sheetRefs.getRef(nc, -2, -2),name,ext,prop,val);
    }

    //-----------------------------------------------
    public NameRefPtg(SheetRef er,  com.selnotia.spreadsheet.DefinedName name,  ExternNameRef ext, short prop, int val)
    {
        super(er, prop,val);
        nameRef = name;
        externRef = ext;
    }

    //----------------------------------------------
    @Override
    public Ptg copy(CopyContext fact)
    {
        NameRefPtg inst = null;
        SheetRef  sref = copyRef(fact);
        Book wb;
        com.selnotia.spreadsheet.DefinedName ref = null;
        ExternNameRef ext_ref = null;

        // There are three copy cases: with no target book the references are shared, in the same
        // book the name is resolved, and in another book an external name is made.
        if ((wb=fact.getTargetBook())==null)
        {
            ref = nameRef; ext_ref = externRef;
        }
        else
        if(sref.context.book==wb)         // same book
        {
            if(externRef==null)
            {
                ref = FuncNamePtg.resolveName(nameRef,fact);
            }
            else
            {   // reuse or recreate the external name in the target book
                if(nameRef!=null && nameRef.getBook()==wb)
                {
                    ref = nameRef;
                }
                else
                {
                    String ext_name = externRef.name;
                    if(externRef.sheetIndex>=0)
                        ext_name = this.sheetRef.context.getSheetName(externRef.sheetIndex)+'!'+ext_name;
                    ref = wb.findGlobalName(ext_name);
                    if(ref==null)
                    {
                        try
                        {
                            wb.addName(null, null, 0, 0, ext_name, null,
                                       wb.getEnvironment().getTypeFlags(536870912), true);
                            ref = wb.findGlobalName(ext_name);
                        }
                        catch (BookException e)
                        {
                            // the name is not copied
                        }
                    }
                }
            }

        }
        else // other book
        if(externRef==null)
        {
            ext_ref = sref.context.addExternName(wb.getEnvironment(),
                            nameRef.getName(),
                            nameRef.sheet!=null? nameRef.sheet.getSheetNumber(): -1);
        }
        else
        {
            // Moving to another context remaps the sheet index by sheet name. An index of -1 stays
            // book-level.
            if(sref.context != this.sheetRef.context)
            {
                int target = externRef.sheetIndex;
                if(target!=-1)
                    target = sref.context.indexOfSheet(this.sheetRef.context.getSheetName(target));
                ext_ref = sref.context.addExternName(wb.getEnvironment(),
                                externRef.name,
                                target);
            }
            else
            {
                ext_ref = externRef;
            }
        }

        inst = new NameRefPtg(sref, ref, ext_ref,
                              getPtgClass(), getPtgValue());
        return inst;
    }
    //-----------------------------------------------
    @Override
    public boolean isEqualTo(/*notnull*/Ptg ptg)
    {
        final boolean compatible = super.isEqualTo(ptg);
        if (compatible)
        {
           NameRefPtg inst = (NameRefPtg) ptg;
           // External names compare by the external reference; otherwise both must lack one and
           // share the same name.
           return externRef==null
                      ? inst.externRef==null && nameRef==inst.nameRef
                      : externRef==inst.externRef;
        }
        else return false;
    }

    //-----------------------------------------------
    @Override
    public boolean isRefNode()
    {
        return true;
    }

   //----------------------------------------------
    @Override
    public void execute(EvalContext context) throws InterruptedException
    {
        context.nextPtg = next;

        NameContext topWB = sheetRef.context;
        boolean ext = externRef != null;
        int globalIdx = ext ? externRef.sheetIndex : nameRef.getSheetIndex();
        com.selnotia.spreadsheet.DefinedName name = ext ? externRef.definedName : nameRef;
        if(name!=null && name.getExpression()!=null && !context.isEvaluating(name))
        {
            // In an add-in context the external name is pushed as a string and is not evaluated.
            if (topWB.isAddin)
            {
                // an add-in name is pushed as a string
                context.push().setString(externRef.name);
            }
            else
            {
                Book wb = topWB.book;
                Sheet sh = context.sheet;
                // The name is evaluated on its own sheet if it has one, otherwise on the first
                // sheet of another book, otherwise on the current sheet.
                if (globalIdx >= 0)
                    sh = wb.getSheet(globalIdx);
                else
                if (wb != context.getBook())
                    sh = wb.getSheet(0); // other book: use its first sheet
                context.evaluateName(name, sh, getCellRef());
            }
        }
        else
        {
            if (topWB.isAddin)
            {
                FuncInfo prop = externRef.function;

                String lastNm = externRef.name;
                // Eomonth is mapped to built-in function 450. LET also stores its function on the
                // outer value of the current top entry.
                if (lastNm.equalsIgnoreCase("Eomonth"))
                    prop = FuncInfo.getFunc(450);
                else if (lastNm.equalsIgnoreCase("LET"))
                {
                    ValueStack vals = context.peek().outer;
                    if (prop != null)
                    {
                        vals.setFunction(prop);
                    }
                }

                if (prop != null)
                {
                    context.push().setFunction(prop);
                }
                else
                {
                    context.pushError((short)3);
                }
            }
            else
              context.pushError((short)5);
        }
    }
    //--------------------------------------------------------------
    @Override
    public int getFormulaFlags()
    {
        // 0x100 is always set; in an add-in context the function's own flags are added.
        int flags = super.getFormulaFlags() | 0x100;
        if(sheetRef.context.isAddin)
        {
            FuncInfo prop = externRef.function;
            if(prop!=null)
               flags |= prop.getFormulaFlags();
        }
        return flags;
    }

    //--------------------------------------------------------------
    @Override
    public void hashInto(/*notnull*/ HashBuilder builder)
    {
        super.hashInto(builder);
        // The hash uses the same reference that isEqualTo compares.
        builder.add((externRef==null?nameRef:externRef).hashCode());
    }

    //--------------------------------------------------------------
    @Override
    public void updateRow(EvalContext eval)
    {
        eval.nextUpdatePtg = this.next;
        NameContext topWB = sheetRef.context;
        // In an add-in context only the next update ptg is set.
        if( !topWB.isAddin )
        {
            boolean ext = externRef != null;
            int globalIdx = ext ? externRef.sheetIndex : nameRef.getSheetIndex();
            com.selnotia.spreadsheet.DefinedName name = ext ? externRef.definedName : nameRef;

            if (name != null)
            {
                if (name.getExpression() != null && !eval.isEvaluating(name))
                {
                    Book wb = topWB.book;
                    Sheet sh = eval.sheet;
                    if (globalIdx >= 0)
                        sh = wb.getSheet(globalIdx);
                    else if (wb != eval.getBook())
                        sh = wb.getSheet(0); // other book: use its first sheet
                    eval.evaluateName(name, sh, getCellRef());
                }
                else if (name.getMaxRow() > eval.maxRow)
                {
                    eval.maxRow = name.getMaxRow();
                }
            }
        }
    }

    @Override
    public boolean isSupported(CopyContext fact)
    {
        Book wb = sheetRef.context.book;
        // Copying is supported only into a target book and only from the source or target book.
        return fact.hasTargetBook() &&
                 (wb == fact.getSourceBook() || wb == fact.getTargetBook());
    }

    @Override
    public void setUsed()
    {
        super.setUsed();
        // An external reference is marked in preference to the defined name.
        if (externRef != null) externRef.setUsedIndexFlag();
        else if(nameRef!=null) nameRef.setUsedIndexFlag();
    }

    //--------------------------------------------------------------
    @Override
    public void evaluateText(RenderContext context)
    {
        // The output slot is chosen before the prefix is formatted. The add-in branch advances
        // outIndex itself.
        TextBuffer buffer = context.outputs[context.outIndex+1];
        boolean ext = externRef != null;
        com.selnotia.spreadsheet.DefinedName name = ext ? externRef.definedName : nameRef;
        if (!sheetRef.context.isAddin)
        {
            int idx = ext ? externRef.sheetIndex : nameRef.getSheetIndex();
            String name1 = idx < 0 ? null
                           : ext ? sheetRef.context.getSheetName( idx )
                           : nameRef.getBook().getSheetEntry(idx).getName();
            // The book name is given when there is no sheet name or when the name's book differs
            // from the book being rendered.
            formatSource(context, (name1 == null || sheetRef.context.book != context.book)
                                  ? sheetRef.context.getBookName() : null,
                                  name1, null);
        }
        else
        {
            context.outIndex ++; // skip
        }
        String source = ext ? externRef.name : nameRef.getName();
        if (source == null) source = "";

        Book book = context.book;
        boolean withUDF = (book == null)?false: (book.addinMode == 1);
        if (withUDF)
        {
            String addinPrefix = AddinUtil.getPrefix(book, source);
            if (addinPrefix != null) source = addinPrefix + source;
        }
        buffer.append(source);
    }

    //--------------------------------------------------------------
    @Override
    public void write(BiffWriter out)
    {
        if (out.isXlsb())
        {
            BookEnvironment mgr = out.book.getEnvironment();
            AddinUtil addinUtil = AddinUtil.getInstance(mgr);
            String name = (externRef != null ? externRef.name : nameRef.getName());
            if (name != null)
            {
                FuncInfo funcInfo = FuncInfo.getAddin(addinUtil, name, mgr);
                if (funcInfo != null)
                {
                    boolean ignoreXLSBMark = false;
                    Ptg nextPtg = next;
                    // An optional paren followed by a two-argument call to function 255 suppresses
                    // the direct XLSB function form.
                    if (nextPtg != null && nextPtg instanceof ParenPtg)
                    {
                        nextPtg = nextPtg.next;
                    }
                    if (nextPtg != null && nextPtg instanceof FuncCallPtg)
                    {
                        FuncCallPtg fcPtg = (FuncCallPtg) nextPtg;
                        if (fcPtg.argCount == 2 && fcPtg.function.m_eFuncNum == 255)
                             { ignoreXLSBMark = true; }
                    }
                    if (funcInfo.m_eFuncNum4XLSB > 0 && !ignoreXLSBMark)
                    {
                        out.writeFunction(funcInfo);
                        return;
                    }
                    funcInfo = FuncInfo.m_funcs[255];
                    out.writeFunction(funcInfo);
                }
            }

            // XLSB indexes are one-based ints. Add-in contexts and local names use opcode 0x23;
            // other external names use the base ptg header.
            int idx = (1 + (externRef != null ? externRef : nameRef).getLegacyNewIndex());
            if(sheetRef.context.isAddin)
            {
                out.writeOpcode(0x23);
                out.writeInt(idx);
                return;
            }
            if (nameRef != null)
            {
                out.writeOpcode(0x23);
                out.writeInt(idx);
                return;
            }
            super.write(out);
            out.writeInt(idx);
            return;
        }

        // BIFF writes the one-based index as a word followed by a zero word.
        int idx = (1 + (externRef != null ? externRef : nameRef).getLegacyNewIndex());
        super.write(out);
        out.writeWord(idx);
        out.writeWord(0);
    }
    //--------------------------------------------------------------
}
