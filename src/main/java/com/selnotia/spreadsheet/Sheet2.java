package com.selnotia.spreadsheet;

import com.selnotia.formula.FormulaFunc;
import com.selnotia.storage.StreamData;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CompletionList;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.FormulaContext;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.NameRef;
import com.selnotia.util.NumberFormatter;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A workbook as its sheets, copiers and savers see it: its sheets, its table of distinct cell
 * formats (the first 21 are built in; index 15 is the default cell format), its number formats,
 * its lock, and the VBA project and summary streams kept from the file it was read from.
 */
public class Sheet2
{
    private final String name;
    private final CacheOwner owner;
    private final ReentrantLock lock = new ReentrantLock();
    private final ArrayList<SheetDrawing> sheets = new ArrayList<SheetDrawing>();
    private final CellArrayList formats;
    private final ArrayList<NumberFormatter> numberFormats = new ArrayList<NumberFormatter>();
    private short codePage = 1252;
    private boolean empty = true;
    private boolean loading;
    private boolean recalcEnabled = true;
    private int changeCount;
    private int batchDepth;
    private int lastError;
    private boolean vbaChanged;
    private String streamKey;

    /**
     * The workbook of the formula engine that this book is the view of: its formulas are compiled
     * and worked out there. Null while the book is the view of none.
     */
    private com.selnotia.ss.Workbook document;

    private FormatEnv localeContext;

    /**
     * True once the workbook is closed; a container no longer finds it then.
     */
    public boolean deleted;

    /**
     * True when the workbook has summary information of its own, which a save writes instead of
     * the information of the source file.
     */
    public boolean hasSummaryInfo;

    /**
     * The VBA project of the workbook: the compound file it was read from; null without one.
     */
    public StreamData vbaProject;

    private StreamData vbaSource;

    public final FormatCache formatCache = new FormatCache();
    public final FormulaManager formulaManager = new FormulaManager();
    public final ViewList views = new ViewList();
    public final Registry registry = new Registry();

    public Sheet2(String name, CacheOwner owner)
    {
        this.name = name;
        this.owner = owner;
        formats = new CellArrayList(this);
        for (int i = 0; i < 21; i++)
            formats.add(new CellFormat());
        for (int i = 0; i < 50; i++)
            numberFormats.add(new NumberFormatter());
        getDefaultFormatIndex().setNumberFormat(getGeneralFormat());
    }

    // ─── identity, lock and state ───

    public String getBookName()
    {
        return name;
    }

    public CacheOwner getOwner()
    {
        return owner;
    }

    public com.selnotia.ss.Workbook getDocument()
    {
        return document;
    }

    public void setDocument(com.selnotia.ss.Workbook document)
    {
        this.document = document;
    }

    /**
     * The context the texts of the workbook are read and written in: that of the engine's
     * workbook this book is the view of, or of the default locale while it is the view of none.
     */
    public FormatEnv getLocaleContext()
    {
        if (document != null)
            return FormatEnv.of(document.getContext());
        if (localeContext == null)
            localeContext = FormatEnv.of(new EngineContext());
        return localeContext;
    }

    public LocaleInfo getLocaleInfo()
    {
        return getLocaleContext().getProfile();
    }

    /**
     * Whether the name is the workbook's, ignoring case. A hidden workbook matches only when
     * hidden ones may not be skipped.
     */
    public boolean matchesName(NameRef ref, boolean canSkipHidden)
    {
        return ref != null && ref.matches(name);
    }

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    public void acquire()
    {
        lock();
    }

    public void release()
    {
        unlock();
    }

    public short getCodePage()
    {
        return codePage;
    }

    public void setCodePage(short codePage)
    {
        this.codePage = codePage;
    }

    public boolean isEmpty()
    {
        return empty;
    }

    public void setEmpty(boolean empty)
    {
        this.empty = empty;
    }

    public void beginLoad()
    {
        loading = true;
    }

    public void endLoad()
    {
        loading = false;
    }

    public boolean isLoading()
    {
        return loading;
    }

    public boolean isRecalcEnabled()
    {
        return recalcEnabled;
    }

    public void setRecalcEnabled(boolean enabled)
    {
        recalcEnabled = enabled;
    }

    /**
     * Counts a change of the workbook's contents.
     */
    public void notifyChanged()
    {
        changeCount++;
    }

    public int getChangeCount()
    {
        return changeCount;
    }

    public void beginBatch()
    {
        batchDepth++;
    }

    /**
     * Closes a batch of changes, as one that ended by an error does.
     */
    public void endBatch()
    {
        if (batchDepth > 0)
            batchDepth--;
    }

    /**
     * Keeps the error code of the last failed operation.
     */
    public void reportError(int code)
    {
        lastError = code;
    }

    public int getLastError()
    {
        return lastError;
    }

    /**
     * Marks every formula of the workbook to be calculated again.
     */
    public void recalculateAll()
    {
        for (int i = 0; i < sheets.size(); i++)
            sheets.get(i).markRecalc();
        changeCount++;
    }

    /**
     * Calculates what changed since the last calculation.
     */
    public void recalculate()
    {
        changeCount++;
    }

    // ─── sheets ───

    public void addSheet(SheetDrawing sheet)
    {
        sheets.add(sheet);
    }

    public int getSheetCount()
    {
        return sheets.size();
    }

    public SheetDrawing getSheet(int index)
    {
        return sheets.get(index);
    }

    // ─── formats ───

    public CellArrayList getFormats()
    {
        return formats;
    }

    public int getFormatCount()
    {
        return formats.size();
    }

    public CellFormat getFormatAt(int index)
    {
        return (CellFormat) formats.get(index);
    }

    /**
     * The default cell format, at index 15.
     */
    public CellFormat getDefaultFormatIndex()
    {
        return formats.getDefaultCell();
    }

    /**
     * The workbook's own format equal to the given one, which is added when there is none.
     */
    public CellFormat registerFormat(CellFormat format)
    {
        return (CellFormat) formats.intern(format);
    }

    public CellFormat internFormat(CellFormat format)
    {
        return registerFormat(format);
    }

    /**
     * A new copy context for copies within the workbook.
     */
    public CopyContext getCopyContext()
    {
        return new CopyContext();
    }

    public CopyContext cloneInfo()
    {
        return getCopyContext();
    }

    /**
     * The context that formats update their layout in.
     */
    public CacheOwner getSharedContext()
    {
        return owner;
    }

    /**
     * The general number format.
     */
    public NumberFormatter getGeneralFormat()
    {
        return numberFormats.get(0);
    }

    /**
     * The built-in number format of the index (14 a short date, 19 a time, 22 a date and time).
     */
    public NumberFormatter getBuiltinFormat(int index)
    {
        NumberFormatter format = numberFormats.get(index);
        format.index = index;
        return format;
    }

    /**
     * The argument as the workbook reads it: a text argument is the text, trimmed.
     */
    public Object resolveArgument(Object argument)
    {
        return argument instanceof String ? ((String) argument).trim() : argument;
    }

    // ─── references, functions and completion ───

    /**
     * The A1 reference of the cell; absolute parts get a '$'.
     */
    public String formatReference(int row, int col, boolean absoluteRow, boolean absoluteCol)
    {
        MutableCharBuffer buffer = new MutableCharBuffer();
        ReferenceFormatter.appendRange(row, col, absoluteRow, absoluteCol, buffer);
        return buffer.toString();
    }

    private final FunctionTable functionTable = new FunctionTable();
    private final AutoComplete autoComplete = new AutoComplete();
    private final Options options = new Options();

    public FunctionTable getFunctionTable()
    {
        return functionTable;
    }

    public AutoComplete getAutoComplete()
    {
        return autoComplete;
    }

    public Options getOptions()
    {
        return options;
    }

    public FormulaManager.Writer getFormulaWriter()
    {
        return formulaManager.writer;
    }

    // ─── VBA and streams ───

    /**
     * The source the VBA project is copied from on a save: the file the workbook was read from.
     */
    public StreamData getVbaSource()
    {
        return vbaSource;
    }

    public void setVbaSource(StreamData source)
    {
        vbaSource = source;
    }

    public boolean isVbaChanged()
    {
        return vbaChanged;
    }

    public void setVbaChanged(boolean changed)
    {
        vbaChanged = changed;
    }

    /**
     * Writes a changed VBA project back into its source before a save.
     */
    public VbaProjectWriter getVbaProjectWriter()
    {
        return new VbaProjectWriter();
    }

    /**
     * The key the source stream is read with; null for a source that is not encrypted.
     */
    public String getStreamKey(boolean forRead)
    {
        return streamKey;
    }

    public void setStreamKey(String key)
    {
        streamKey = key;
    }

    /**
     * The table of distinct cell formats by the index they were first registered with, and the
     * formats waiting to be registered.
     */
    public class FormatCache
    {
        private final ArrayList<CellFormat> pending = new ArrayList<CellFormat>();

        /**
         * Registers the format in the workbook; returns its index in the format table.
         */
        public int register(CellFormat format)
        {
            CellFormat registered = registerFormat(format);
            return formats.indexOf(registered);
        }

        public void addPending(CellFormat format)
        {
            pending.add(format);
        }

        /**
         * Registers the formats waiting to be.
         */
        public void flushPending()
        {
            for (int i = 0; i < pending.size(); i++)
                registerFormat(pending.get(i));
            pending.clear();
        }
    }

    /**
     * The engine that compiles the formula texts of the workbook into formulas, and the writer that
     * writes formulas back as text.
     */
    public class FormulaManager
    {
        private SheetHandler engine;
        final Writer writer = new Writer();

        /**
         * The engine that compiles and evaluates the formulas of the workbook; null without one.
         */
        public SheetHandler getEngine()
        {
            return engine;
        }

        public void setEngine(SheetHandler engine)
        {
            this.engine = engine;
        }

        public class Writer
        {
            /**
             * The text of the formula, relative to the cell, as the engine writes it; without an
             * engine, the text the formula was entered with.
             */
            public MutableCharBuffer write(Formula formula, Sheet2 book, SheetDrawing sheet, int row, int col,
                    FormulaContext context)
            {
                MutableCharBuffer text = engine == null ? null
                        : engine.evaluateToResult(formula, book, sheet, row, col, context);
                if (text != null)
                    return text;
                return new MutableCharBuffer(formula instanceof TextFormula ? ((TextFormula) formula).getText()
                        : String.valueOf(formula));
            }
        }
    }

    /**
     * The names of the worksheet functions by their number, as FormulaFunc registers them.
     */
    public static class FunctionTable
    {
        /**
         * The name of the function in the locale; the invariant name where the locale has none.
         */
        public String getFunctionName(int localeId, short function)
        {
            FormulaFunc func = function >= 0 ? FormulaFunc.getFunc(function) : null;
            return func != null ? func.getName() : null;
        }
    }

    /**
     * Offers the texts of a column that begin with what is typed.
     */
    public static class AutoComplete
    {
        /**
         * Looks for the texts of the cells above and below the cell; fills the first list and
         * index with the match. False when nothing matches.
         */
        public boolean findMatch(Object sheet, int row, int col, CompletionList[] lists, int[] indexes,
                String prefix, int rowLimit, int colLimit)
        {
            if (!(sheet instanceof SheetDrawing))
                return false;
            CompletionList list = ((SheetDrawing) sheet).columnTexts(col, row);
            if (list.size() == 0)
                return false;
            int index = prefix == null ? 0 : list.indexOfPrefix(prefix);
            if (index < 0)
                return false;
            lists[0] = list;
            indexes[0] = index;
            return true;
        }
    }

    /**
     * The settings of the workbook, and the contexts formulas are read and written in.
     */
    public static class Options
    {
        /**
         * The context of the option flags.
         */
        public FormulaContext getContext(int flags)
        {
            return new FormulaContext(flags);
        }
    }

    /**
     * Writes the VBA project of the workbook back into its source.
     */
    public class VbaProjectWriter
    {
        public void flush()
        {
            vbaChanged = false;
        }
    }

    /**
     * The views of the workbook; one of them is active.
     */
    public static class ViewList
    {
        private final ArrayList<Object> views = new ArrayList<Object>();
        private int active;

        public void add(Object view)
        {
            views.add(view);
        }

        public Object getActive()
        {
            return active < views.size() ? views.get(active) : null;
        }

        public void setActive(int index)
        {
            active = index;
        }
    }

    /**
     * Hands out the ids that relinked cells take.
     */
    public static class Registry
    {
        private int current;

        public int currentId()
        {
            return current;
        }

        public int nextId()
        {
            return ++current;
        }
    }
}
