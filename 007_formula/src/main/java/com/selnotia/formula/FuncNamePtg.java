package com.selnotia.formula;

import com.selnotia.ss.Book;
import com.selnotia.ss.CopyContext;
import com.selnotia.util.BookEnvironment;
import com.selnotia.util.BookException;
import com.selnotia.util.TextBuffer;

import java.util.HashMap;

/**
 * Ptg for a function that is referred to by a defined name, such as an add-in
 * function or a newer Excel function.
 */
public class FuncNamePtg extends Ptg
{
    public com.selnotia.spreadsheet.DefinedName nameRef;
    public boolean isDefinition = false;

    /**
     * Finds or creates the matching name in the target book of the copy.
     */
    static com.selnotia.spreadsheet.DefinedName resolveName(com.selnotia.spreadsheet.DefinedName name, CopyContext fact)
    {
        // The mapping cases are tried in order. An index-mapped copy takes the name at the same
        // legacy index, and a copy that needs no change keeps the name.
        if (fact.isIndexMapped())
            return fact.getTargetBook().getNameByIndex(name.getLegacyNewIndex());

        if (!fact.needsCopy())
            return name;

        String nameText = name.getName();

        // Without a target book, the book of the target sheet receives the name.
        Book ext_book = fact.hasTargetBook()?fact.getTargetBook():fact.getTargetSheet().owner;

        // find existing
        com.selnotia.spreadsheet.DefinedName ref = ext_book.findName(nameText, fact.getTargetSheet());
        if (ref == null)
            ref = ext_book.findGlobalName(nameText);

        // add a local copy of the name to the target book
        if (ref == null)
        {
            boolean old_simp = fact.isLocalScope();
            try
            {
                // If no name matches, a new global name is added and then looked up again to
                // obtain its instance.
                ext_book.addName(null, null, 0, 0,  nameText, null,
                           ext_book.getEnvironment().getTypeFlags(536870912), true);
                ref = ext_book.findGlobalName(nameText);
                // The new name becomes sheet-local only when the source name belonged to the
                // source sheet.
                if(fact.setLocalScope(name.sheet==fact.getSourceSheet()))
                    ref.sheet = fact.getTargetSheet();
                if (name.formula != null)
                {
                    // The formula is copied while the local scope flag is still set for this name.
                    ref.formula = name.formula.copy(fact);
                }
            }
            catch (BookException e)
            {
                // the name is not copied
            }
            // The caller's scope flag is restored after a BookException as well.
            fact.setLocalScope(old_simp);
        }

        return ref;
    }

    //----------------------------------------------
    @Override
    public Ptg copy(CopyContext fact)
    {
        return new FuncNamePtg(FuncNamePtg.resolveName(nameRef,fact), getPtgClass(), getPtgValue());
    }

    //------------------------------------------------------------------
    @Override
    public boolean isEqualTo(/*notnull*/ Ptg ptg)
    {
        final boolean compatible = super.isEqualTo(ptg);
        if (compatible)
        {
            FuncNamePtg inst = (FuncNamePtg) ptg;
            // Names compare by identity, not by text.
            return nameRef == inst.nameRef;
        }
        else return false;
    }

    //----------------------------------------------
    @Override
    public void execute(EvalContext context) throws InterruptedException
    {
        // The next ptg is set first so that every early return continues normally.
        context.nextPtg = this.next;
        com.selnotia.spreadsheet.DefinedName name = this.nameRef;
        String nam = name.getName();

        // external add-in function
        if(nameRef.isAddin())
        {
            // The text up to and including "xlfn" and one more character is cut off, so
            // "_xlfn.STDEV.S" becomes "STDEV.S".
            int idx = nam.indexOf("xlfn");
            String tmpNam = nam;
            if(idx!=-1)
                tmpNam = nam.substring(idx+5);

            AddinUtil addinUtil = AddinUtil.getInstance(context.sheet.getEnvironment());
            FuncInfo funcInfo = FuncInfo.getAddin(addinUtil,tmpNam,context.sheet.getEnvironment());
            if(funcInfo!=null)
            {
                funcInfo.setAllRefArgs();
                funcInfo.setAllAggregate();
                context.push().setFunction(funcInfo);
                return;
            }
        }

        // global add-in function without the xlfn prefix
        FuncInfo funcInfo = AddinUtil.findFunction(context.functionEnv, nam);
        if(funcInfo!=null)
        {
            funcInfo.setAllRefArgs();
            funcInfo.setAllAggregate();
            context.push().setFunction(funcInfo);
            return;
        }

        HashMap funcMap = context.localFunctions;
        // A definition pushes its name as a string and stores that stack entry. Later references
        // to the same name push a copy of the stored value.
        if (isDefinition)
        {
            if (funcMap == null)
            {
                funcMap = (context.localFunctions = new HashMap());
            }
            context.push().setString(nam);
            funcMap.put(nam, context.peek());

        }
        else if (funcMap != null && funcMap.containsKey(nam))
        {
            ValueStack vals = (ValueStack) funcMap.get(nam);
            context.push().setValue(vals);
        }
        else if (nam.equalsIgnoreCase("IFERROR") || nam.equalsIgnoreCase("_xlfn.IFERROR"))
        {
            FuncInfo f = lookup(context, "IFERROR");
            if (f == null)
            {
                f = FuncInfo.getFunc(480);
                if (f == null)
                {
                    f = new com.selnotia.formula.IfErrorFunc((byte) 0, "IFERROR", 2, 2);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.push().setFunction(f);
        }
        else if (nam.equalsIgnoreCase("COUNTIFS") || nam.equalsIgnoreCase("_xlfn.COUNTIFS"))
        {
            FuncInfo f = lookup(context, "CountIFS");
            if (f == null)
            {
                f = FuncInfo.getFunc(481);
                if (f == null)
                {
                    f = new com.selnotia.formula.CountIFSFunc((byte) 0, "CountIFS", 2, 255);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.push().setFunction(f);
        }
        else if (nam.equalsIgnoreCase("SUMIFS") || nam.equalsIgnoreCase("_xlfn.SUMIFS"))
        {
            FuncInfo f = lookup(context, "SumIFS");
            if (f == null)
            {
                f = FuncInfo.getFunc(482);
                if (f == null)
                {
                    f = new com.selnotia.formula.SumIFSFunc((byte) 0, "SumIFS", 3, 255);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.push().setFunction(f);
        }
        else if (nam.equalsIgnoreCase("AVERAGEIF") || nam.equalsIgnoreCase("_xlfn.AVERAGEIF"))
        {
            FuncInfo f = lookup(context, "AverageIF");
            if (f == null)
            {
                f = FuncInfo.getFunc(483);
                if (f == null)
                {
                    f = new com.selnotia.formula.AverageIFFunc((byte) 0, "AverageIF", 2, 3);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.push().setFunction(f);
        }
        else if (nam.equalsIgnoreCase("AVERAGEIFS") || nam.equalsIgnoreCase("_xlfn.AVERAGEIFS"))
        {
            FuncInfo f = lookup(context, "AverageIFS");
            if (f == null)
            {
                f = FuncInfo.getFunc(484);
                if (f == null)
                {
                    f = new com.selnotia.formula.AverageIFSFunc((byte) 0, "AverageIFS", 3, 255);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.push().setFunction(f);
        }
        else if (!context.isEvaluating(name) && name.getExpression() != null)
        {
            com.selnotia.spreadsheet.DefinedName definedName = name;
            context.evaluateName(definedName, context.sheet, getCellRef());
        }
        else
        {
            // The error is pushed first; a matching add-in function, if found, is pushed on top of
            // it.
            context.pushError((short)5);
            addinFor(context, name);
        }
    }

    private void addinFor(EvalContext ctx, com.selnotia.spreadsheet.DefinedName name)
    {
        BookEnvironment env = ctx.engine.bookEnv;
        FuncInfo funcInfo = FuncInfo.getAddin(AddinUtil.getInstance(env), name.getName(), env);
        if (funcInfo != null)
            ctx.push().setFunction(funcInfo);
    }

    private FuncInfo lookup(EvalContext context, String funcName)
    {
        BookEnvironment env = context.engine.bookEnv;
        return FuncInfo.getAddin(AddinUtil.getInstance(env), funcName, env);
    }

    //----------------------------------------
    @Override
    public int getFormulaFlags()
    {
        return 0x0100;
    }

    //----------------------------------------
    @Override
    public int getFormulaCount()
    {
        int count = super.getFormulaCount();
        // A function name followed by more ptgs counts as one formula when operand class is 17 and
        // the base count is zero.
        if (count==0 && next != null && nameRef != null
               && nameRef.isFunction()
               && getOperandClass() == 17)
            count++;
        return count;
    }

    //----------------------------------------------------------------------
    @Override
    public void hashInto(/*notnull*/ HashBuilder builder)
    {
        super.hashInto(builder);
        builder.add(nameRef.hashCode());
    }

    //--------------------------------------------
    @Override
    public boolean isRefNode()
    {
        return true;
    }
    //--------------------------------------------------------------
    @Override
    public void updateRow(EvalContext context)
    {
        context.nextUpdatePtg = next;
        com.selnotia.spreadsheet.DefinedName name = nameRef;
        if (!name.isAddin() && name.getExpression() != null && !context.isEvaluating(name))
        {
            context.evaluateName(name, context.sheet, getCellRef());
        }
        else if (name.getMaxRow() > context.maxRow)
        {
            context.maxRow = name.getMaxRow();
            // A maximum row of 0xFFFF is replaced by the current row.
            if(context.maxRow == 0xFFFF)
                context.maxRow = context.currentRow;
        }
    }

    //--------------------------------------------------------------
    @Override
    public boolean isSupported(CopyContext fact)
    {
        return fact.hasTargetBook();
    }

    @Override
    public void setUsed()
    {
        nameRef.setUsedIndexFlag();
    }

    public FuncNamePtg(com.selnotia.spreadsheet.DefinedName nameRef, short byCls, int val)
    {
        super(byCls, val);
        this.nameRef = nameRef;
    }

    @Override
    public void evaluateText(RenderContext context)
    {
        String name = nameRef.getName();
        if (name == null) name = "";

        Book book = context.book;
        // Only add-in mode 1 adds the add-in prefix to the rendered name.
        boolean withUDF = (book == null)?false: (book.addinMode == 1);
        if (withUDF)
        {
            String prefix = AddinUtil.getPrefix(book, name);
            if (prefix != null) name = prefix + name;
        }

        TextBuffer buffer = context.outputs[++context.outIndex];
        buffer.append(name);
    }

    //--------------------------------------------------------------
    @Override
    public void write(BiffWriter out)
    {
        if (out.isXlsb())
        {
            BookEnvironment mgr = out.book.getEnvironment();
            AddinUtil addinUtil = AddinUtil.getInstance(mgr);
            String name = nameRef.getName();
            if (name != null)
            {
                FuncInfo funcInfo = FuncInfo.getAddin(addinUtil, name, mgr);
                if (funcInfo != null)
                {
                    // An add-in with an XLSB function number is written as that function alone.
                    // Otherwise function 255 is written, and the name reference follows it.
                    if (funcInfo.m_eFuncNum4XLSB > 0)
                    {
                        out.writeFunction(funcInfo);
                        return;
                    }
                    funcInfo = FuncInfo.m_funcs[255];
                    out.writeFunction(funcInfo);
                }
            }
        }

        out.writeOpcode(getPtgClass());
        // The name index is written one-based, followed by a zero word.
        out.writeWord(nameRef.getLegacyNewIndex() + 1);
        out.writeWord(0);
    }

}
