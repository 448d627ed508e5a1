/*
 * Handles a function call made through a defined name. resolveName maps the name into the target
 * of a copy: an indexed entry for whole-book copies, the same object for internal copies, or a
 * found or newly created name for external copies. copyFor builds the new token on that name.
 * apply pushes a function object by trying an add-in lookup, a global lookup, per-evaluation
 * names, built-in fallbacks for IFERROR, COUNTIFS, SUMIFS, AVERAGEIF and AVERAGEIFS, and then
 * evaluation of the name's expression, and otherwise pushes error 5. render adds a registry prefix
 * in one reference mode, and write emits a pushed function for xlsx or an index record.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.HashMap;

/**
 * Ptg for a function that is referred to by a defined name, such as an add-in
 * function or a newer Excel function.
 */
public class FuncNamePtg extends FormulaToken
{
    /**
     * Read by apply, render and write, and compared by identity in sameAs.
     */
    public com.selnotia.spreadsheet.DefinedName nameRef;
    /**
     * When set, apply stores the current operand under the name in the evaluator's extra names
     * instead of looking up a function.
     */
    public boolean isDefinition = false;

    /**
     * Finds or creates the matching name in the target book of the copy.
     */
    static com.selnotia.spreadsheet.DefinedName resolveName(com.selnotia.spreadsheet.DefinedName name, CopyContext fact)
    {
        // A whole-book copy takes the target book's entry at the same legacy index.
        if (fact.isWholeBook())
            return fact.getTargetBook().getNameEntry(name.getLegacyNewIndex());

        // A copy inside the same book keeps the same name object.
        if (!fact.isExternal())
            return name;

        String nameText = name.getName();

        Workbook ext_book = fact.hasWorkbook()?fact.getTargetBook():fact.getTargetSheet().workbook;

        // find existing
        com.selnotia.spreadsheet.DefinedName ref = ext_book.findRefExact(nameText, fact.getTargetSheet());
        if (ref == null)
            ref = ext_book.findRefExact(nameText, null);

        // add a local copy of the name to the target book
        if (ref == null)
        {
            // The scope flag is saved because setLocalScope changes it below, and the finally
            // block puts it back.
            boolean old_simp = fact.isLocalScope();
            try
            {
                // The name is created by its text and then fetched again to get the new object.
                ext_book.setRangeValueWith(null, null, 0, 0,  nameText, null,
                           ext_book.getContext().configFor(536870912), true);
                ref = ext_book.findRefExact(nameText, null);
                // The name is moved to the target sheet only when setLocalScope, given whether the
                // source name belongs to the source sheet, returns true.
                if(fact.setLocalScope(name.sheet==fact.getSourceSheet()))
                    ref.sheet = fact.getTargetSheet();
                if (name.formula != null)
                {
                    // The name's formula is cloned through the same copy context so that its
                    // references follow the copy.
                    ref.formula = name.formula.cloneFor(fact);
                }
            }
            catch (XlsException e)
            {
                // the name cannot be copied
                throw new IllegalStateException(e);
            }
            finally
            {
                // The caller's scope flag is restored after an XlsException as well.
                fact.setLocalScope(old_simp);
            }
        }

        return ref;
    }

    //----------------------------------------------
    @Override
    public FormulaToken copyFor(CopyContext fact)
    {
        return new FuncNamePtg(FuncNamePtg.resolveName(nameRef,fact), getOpcode(), getIndex());
    }

    //------------------------------------------------------------------
    @Override
    public boolean sameAs(/*notnull*/ FormulaToken ptg)
    {
        final boolean compatible = super.sameAs(ptg);
        if (compatible)
        {
            FuncNamePtg inst = (FuncNamePtg) ptg;
            // Identity comparison: two tokens match only when they point at the very same name
            // object.
            return nameRef == inst.nameRef;
        }
        else return false;
    }

    //----------------------------------------------
    @Override
    public void apply(Evaluator context) throws InterruptedException
    {
        // The next token is set first so that every early return below continues with the
        // following ptg.
        context.nextToken = this.next;
        com.selnotia.spreadsheet.DefinedName name = this.nameRef;
        String nam = name.getName();

        // external add-in function
        if(nameRef.isAddin())
        {
            // Example: "_xlfn.SUMIFS" has "xlfn" at index 1, and substring(6) yields "SUMIFS"; the
            // +5 also skips the dot after the prefix.
            int idx = nam.indexOf("xlfn");
            String tmpNam = nam;
            if(idx!=-1)
                tmpNam = nam.substring(idx+5);

            FuncRegistry addinUtil = FuncRegistry.getOrCreate(context.sheet.getCellPool());
            FormulaFunc funcInfo = FormulaFunc.getAddin(addinUtil,tmpNam,context.sheet.getCellPool());
            if(funcInfo!=null)
            {
                // Each function found is marked to take reference arguments and aggregate before
                // it is pushed.
                funcInfo.setAllRefArgs();
                funcInfo.setAllAggregate();
                context.stack().push(funcInfo);
                return;
            }
        }

        // global add-in function without the xlfn prefix
        FormulaFunc funcInfo = FuncRegistry.lookupFunc(context.book, nam);
        if(funcInfo!=null)
        {
            funcInfo.setAllRefArgs();
            funcInfo.setAllAggregate();
            context.stack().push(funcInfo);
            return;
        }

        // The map lives on the evaluator and is created on first use by a definition.
        HashMap funcMap = context.extraNames;
        if (isDefinition)
        {
            if (funcMap == null)
            {
                funcMap = (context.extraNames = new HashMap());
            }
            // The name is pushed first, and the map then records the operand that peekOperand
            // returns.
            context.stack().push(nam);
            funcMap.put(nam, context.peekOperand());

        }
        else if (funcMap != null && funcMap.containsKey(nam))
        {
            Operand vals = (Operand) funcMap.get(nam);
            context.stack().push(vals);
        }
        else if (nam.equalsIgnoreCase("IFERROR") || nam.equalsIgnoreCase("_xlfn.IFERROR"))
        {
            // Each fallback below tries the add-in registry first, then the numbered built-in
            // table, and only then builds a fresh function object.
            FormulaFunc f = lookup(context, "IFERROR");
            if (f == null)
            {
                f = FormulaFunc.getFunc(480);
                if (f == null)
                {
                    f = new com.selnotia.formula.IfErrorFunc((byte) 0, "IFERROR", 2, 2);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.stack().push(f);
        }
        else if (nam.equalsIgnoreCase("COUNTIFS") || nam.equalsIgnoreCase("_xlfn.COUNTIFS"))
        {
            FormulaFunc f = lookup(context, "CountIFS");
            if (f == null)
            {
                f = FormulaFunc.getFunc(481);
                if (f == null)
                {
                    f = new com.selnotia.formula.CountIfsFunction((byte) 0, "CountIFS", 2, 255);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.stack().push(f);
        }
        else if (nam.equalsIgnoreCase("SUMIFS") || nam.equalsIgnoreCase("_xlfn.SUMIFS"))
        {
            FormulaFunc f = lookup(context, "SumIFS");
            if (f == null)
            {
                f = FormulaFunc.getFunc(482);
                if (f == null)
                {
                    f = new com.selnotia.formula.SumIfsFunc((byte) 0, "SumIFS", 3, 255);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.stack().push(f);
        }
        else if (nam.equalsIgnoreCase("AVERAGEIF") || nam.equalsIgnoreCase("_xlfn.AVERAGEIF"))
        {
            FormulaFunc f = lookup(context, "AverageIF");
            if (f == null)
            {
                f = FormulaFunc.getFunc(483);
                if (f == null)
                {
                    f = new com.selnotia.formula.AverageIf((byte) 0, "AverageIF", 1073742168, 2, 3);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.stack().push(f);
        }
        else if (nam.equalsIgnoreCase("AVERAGEIFS") || nam.equalsIgnoreCase("_xlfn.AVERAGEIFS"))
        {
            FormulaFunc f = lookup(context, "AverageIFS");
            if (f == null)
            {
                f = FormulaFunc.getFunc(484);
                if (f == null)
                {
                    f = new com.selnotia.formula.AverageIfsFunc((byte) 0, "AverageIFS", 3, 255);
                    f.setAllRefArgs();
                    f.setAllAggregate();
                }
            }
            context.stack().push(f);
        }
        else if (!context.isEvaluating(name) && name.getExpression() != null)
        {
            com.selnotia.spreadsheet.DefinedName definedName = name;
            context.resolveName(definedName, context.sheet, isValue());
        }
        else
        {
            // Error 5 is pushed first, and a matching add-in, if found, is pushed on top of it.
            context.pushError((short)5);
            addinFor(context, name);
        }
    }

    /**
     * Looks the name up in the registry for the engine's context and pushes the result only when
     * one is found.
     */
    private void addinFor(Evaluator ctx, com.selnotia.spreadsheet.DefinedName name)
    {
        EngineContext env = ctx.engine.ctx;
        FormulaFunc funcInfo = FormulaFunc.getAddin(FuncRegistry.getOrCreate(env), name.getName(), env);
        if (funcInfo != null)
            ctx.stack().push(funcInfo);
    }

    /**
     * Same registry lookup as addinFor, but by a given name, and returns the function or null
     * instead of pushing.
     */
    private FormulaFunc lookup(Evaluator context, String funcName)
    {
        EngineContext env = context.engine.ctx;
        return FormulaFunc.getAddin(FuncRegistry.getOrCreate(env), funcName, env);
    }

    //----------------------------------------
    @Override
    public int getExtraFlags()
    {
        return 0x0100;
    }

    //----------------------------------------
    @Override
    public int getArgCount()
    {
        // Example: a zero count becomes 1 only when a next ptg exists, the name is a function and
        // the argument index is 17.
        int count = super.getArgCount();
        if (count==0 && next != null && nameRef != null
               && nameRef.isFunction()
               && getArgIndex() == 17)
            count++;
        return count;
    }

    //----------------------------------------------------------------------
    @Override
    public void writeTo(/*notnull*/ ArrayFormula builder)
    {
        super.writeTo(builder);
        // Hashes the name object to match the identity comparison in sameAs.
        builder.writeInt(nameRef.hashCode());
    }

    //--------------------------------------------
    @Override
    public boolean isNameValue()
    {
        return true;
    }
    //--------------------------------------------------------------
    @Override
    public void evalNext(Evaluator context)
    {
        // Either the name's expression is resolved, or the evaluator's row limit is raised to the
        // name's maximum row.
        context.nextToken = next;
        com.selnotia.spreadsheet.DefinedName name = nameRef;
        if (!name.isAddin() && name.getExpression() != null && !context.isEvaluating(name))
        {
            context.resolveName(name, context.sheet, isValue());
        }
        else if (name.getMaxRow() > context.refLimit)
        {
            // Example: a maximum row of 0xFFFF above the current limit ends up as defaultLimit
            // rather than 0xFFFF.
            context.refLimit = name.getMaxRow();
            // A maximum row of 0xFFFF is replaced by the default limit.
            if(context.refLimit == 0xFFFF)
                context.refLimit = context.defaultLimit;
        }
    }

    //--------------------------------------------------------------
    @Override
    public boolean needsCopy(CopyContext fact)
    {
        // A copy is needed only when the copy context carries a workbook.
        return fact.hasWorkbook();
    }

    @Override
    public void setUsed()
    {
        // Marks the referenced name as used.
        nameRef.setUsedIndexFlag();
    }

    public FuncNamePtg(com.selnotia.spreadsheet.DefinedName nameRef, short byCls, int val)
    {
        super(byCls, val);
        this.nameRef = nameRef;
    }

    @Override
    public void render(RenderContext context)
    {
        String name = nameRef.getName();
        if (name == null) name = "";

        Workbook book = context.book;
        // The registry prefix is added only when a book is present and its refMode is 1.
        boolean withUDF = (book == null)?false: (book.refMode == 1);
        if (withUDF)
        {
            String prefix = FuncRegistry.prefixFor(book, name);
            if (prefix != null) name = prefix + name;
        }

        // The next free slot is claimed before appending the name.
        TextBuffer buffer = context.buffers[++context.top];
        buffer.append(name);
    }

    //--------------------------------------------------------------
    @Override
    public void write(BiffStream out)
    {
        // An add-in with a positive XLSB number is pushed and no record follows. Otherwise the
        // function at index 255 is pushed and the index record below is still written.
        if (out.isXlsx())
        {
            EngineContext mgr = out.sheet.getContext();
            FuncRegistry addinUtil = FuncRegistry.getOrCreate(mgr);
            String name = nameRef.getName();
            if (name != null)
            {
                FormulaFunc funcInfo = FormulaFunc.getAddin(addinUtil, name, mgr);
                if (funcInfo != null)
                {
                    if (funcInfo.m_eFuncNum4XLSB > 0)
                    {
                        out.push(funcInfo);
                        return;
                    }
                    funcInfo = FormulaFunc.m_funcs[255];
                    out.push(funcInfo);
                }
            }
        }

        out.writeIndexByte(getOpcode());
        // The name index is written one-based, followed by a zero short.
        out.writeShortLe(nameRef.getLegacyNewIndex() + 1);
        out.writeShortLe(0);
    }

}
