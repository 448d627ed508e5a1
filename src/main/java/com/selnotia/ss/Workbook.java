package com.selnotia.ss;

import com.selnotia.BookRenderer;
import com.selnotia.Sheet;
import com.selnotia.Table;
import com.selnotia.base.BookBase;
import com.selnotia.encryption.ByteUtil;
import com.selnotia.encryption.CryptoUtil;
import com.selnotia.k.DocumentProperties;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.encryption.KeyDerivation;
import com.selnotia.drawing.ChartSettings;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.drawing.DrawingLayer;
import com.selnotia.drawing.PersonList;
import com.selnotia.enums.ExcelSaveType;
import com.selnotia.enums.ExcelVersion;
import com.selnotia.l.slicer.SlicerCacheDefinition;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.io.DataSink;
import com.selnotia.io.DataSource;
import com.selnotia.io.DocumentInput;
import com.selnotia.io.FileSource;
import com.selnotia.io.PrefixedDataSource;
import com.selnotia.io.StreamDataSink;
import com.selnotia.io.StreamDataSource;
import com.selnotia.io.CsvReader;
import com.selnotia.io.detect.FormatDetector;
import com.selnotia.ooxml.PartCollection;
import com.selnotia.opc.Relationships;
import com.selnotia.spreadsheet.Book;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.PasswordHasher;
import com.selnotia.spreadsheet.FormatString;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DefinedNames;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.CellData;
import com.selnotia.spreadsheet.CellPosition;
import com.selnotia.spreadsheet.CellStyle;
import com.selnotia.spreadsheet.WorkbookViewInfo;
import com.selnotia.spreadsheet.CellHyperlink;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.spreadsheet.StyleSheet;
import com.selnotia.spreadsheet.RecalcState;
import com.selnotia.spreadsheet.SheetCollection;
import com.selnotia.spreadsheet.StyleSource;
import com.selnotia.spreadsheet.TableStyle;
import com.selnotia.spreadsheet.SheetViewInfo;
import com.selnotia.ss.pivot.WorkbookSheet;
import com.selnotia.ss.pivot.PivotFieldCollection;
import com.selnotia.style.BaseRenderer;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IndexedPalette;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CachedConst;
import com.selnotia.util.CachedValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharTable;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyState;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.FormatSettings;
import com.selnotia.util.Guid;
import com.selnotia.util.IndexArray;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.Marker;
import com.selnotia.util.Mutable;
import com.selnotia.util.NameOrder;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.ObjectLink;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Its inner classes BookContext and ViewList reach the book's fields through the enclosing
 * instance, so they can only be built after the fields they read, which the constructor arranges;
 * run does nothing.
 */
public class Workbook extends BookBase implements WorkbookModel, Runnable, Book
{
    /**
     * Handle that drawing layers hold instead of the book itself: resolve maps an owner workbook
     * to that book's own bookContext, and the DrawingHost calls forward context, palette and
     * dispose to the enclosing book, so a layer made by rowCache or columnCache works against the
     * live book.
     */
    private class BookContext extends ObjectLink.Accessor implements DrawingHost {
        @Override
        protected Object resolve(Object owner) {
            return ((Workbook) owner).bookContext;
        }

        @Override
        public EngineContext getContext() {
            return Workbook.this.getContext();
        }

        @Override
        public IndexedPalette getPalette() {
            return Workbook.this.getPalette();
        }

        @Override
        public void dispose() {
            Workbook.this.dispose();
        }

        private BookContext() {
            super();
        }
    }

    /**
     * Slot array of the book's WorkbookViewInfo objects in which a view's slot number is its view
     * index; slots may be null, register reuses them, and copyViews, refreshViews and getView read
     * through get.
     */
    private class ViewList extends ObjectArray {
        private WorkbookViewInfo[] views;

        void compact() {}

        @Override
        public int add(Object item) {
            // Plain add is refused so that every view enters through register, the one place where
            // setViewIndex is kept in step with the slot the view occupies.
            throw new UnsupportedOperationException();
        }

        // reuses the first free slot before appending
        WorkbookViewInfo register(WorkbookViewInfo view) {
            compact();
            // Searches from the highest index down, so the free slot taken is the last one: with
            // slots [v0, null, v2, null] and size 4 the view lands in slot 3 and is told index 3,
            // not 1.
            int index = size();
            while (index-- > 0) {
                if (get(index) == null) {
                    setElement(index, view);
                    view.setViewIndex(index);
                    return view;
                }
            }
            // No free slot: the base add appends and returns the new position, which becomes the
            // view index, e.g. 2 when two views are already held.
            view.setViewIndex(super.add((Object) view));
            return view;
        }

        @Override
        protected void setArray(Object[] items) {
            // Keeps views pointing at whatever array the base class uses after it grows or swaps
            // its storage; get reads views directly, so a stale array here would answer old or
            // missing entries.
            super.setArray(items);
            views = (WorkbookViewInfo[]) items;
        }

        public WorkbookViewInfo get(int index) {
            // An index at or past size answers null instead of failing, which lets callers probe
            // slots; negative indexes are not guarded.
            return index < size() ? views[index] : null;
        }

        /**
         * Registers the reset default view first, so in a new book it holds slot 0; this reads
         * Workbook.this.defaultView, which is why the workbook constructor assigns defaultView
         * before it creates viewsList.
         */
        ViewList() {
            super(WorkbookViewInfo.class);
            Workbook.this.defaultView.resetDefaults();
            register(Workbook.this.defaultView);
        }
    }

    /**
     * Twenty-seven values that initDefaults passes as the precision argument of the built-in
     * number format with the same index; format 3 gets 513, while format 30, past the last entry,
     * gets 0.
     */
    static final short[] fontIndexMap = {0, 1, 257, 513, 769, 1025, 1281, 1537, 1793, 2, 258, 514, 770, 5, 261, 7, 6,
            262, 3, 259, 515, 771, 4, 260, 516, 772, 1028};
    /**
     * One entry for each of the five default fonts initDefaults creates: bit 2 becomes the first
     * boolean and bit 1 the second boolean of FontFormat.setStyle, so font 3, with value 3, gets
     * both set, font 1 only the first and font 0 neither.
     */
    static final byte[] fontStyleFlags = {0, 2, 1, 3, 2};
    /**
     * Windows attached through addWindow; only the first viewCount entries are live, and the array
     * doubles from its initial two slots when it fills.
     */
    WorkSheet[] viewList;
    int viewCount;
    /**
     * Template for every new view: the ViewList registers it in slot 0, createView copies it, and
     * copyFrom and addView copy other views into it.
     */
    final WorkbookViewInfo defaultView;
    public RecalcState calcEngine;
    /**
     * The SheetCollection of the current EngineContext, replaced by setContext and null while no
     * context is installed; the formula engine, the style set and the optional calculator are all
     * reached through it.
     */
    public SheetCollection environment;
    EngineContext context;
    /**
     * The pending flag that saveRecalcState stores into savedRecalcPending and restoreRecalc
     * either puts back or clears together with its saved copy.
     */
    public boolean recalcPending;
    boolean savedRecalcPending;
    /**
     * 1 when the names of the newer functions are written with the prefix that marks them as
     * add-in functions.
     */
    public int refMode;
    public boolean headless;
    /**
     * Raised by lockRecalc and lowered by clearLoading; while it is up recalcNow does nothing and
     * isLoaded answers false.
     */
    boolean updating;
    /**
     * Grows by one on each markModified call, so each setModified, markDirty or fireLayoutChanged
     * counts as one change; getChangeCount widens it to long.
     */
    int changeCount;
    /**
     * One count per window added through addWindow or per incrementLock call; releaseLock lowers
     * it and, when it comes back to zero, runs the automatic recalculation.
     */
    short lockCount;
    public int result;
    /**
     * Compared by checkPassword against PasswordHasher output; while it is zero every password is
     * accepted.
     */
    short passwordHash;
    String cachedName;
    String tempName;
    short savedShort;
    /**
     * Source of getNextId, which hands out 0, 1, 2 and so on for the life of the book object.
     */
    private int nextId;
    private final BookContext bookContext;
    private final ViewList viewsList;
    private IndexedPalette palette;
    /**
     * Font table whose first five entries are the defaults initDefaults fills and compactStyles
     * keeps; equal fonts are shared through getSlot and findOrAddSlot, so callers compare the
     * returned instances.
     */
    public final IndexArray fontTable;
    /**
     * Number format table read through getFormatFor; index 0 is the General format and the
     * built-in formats of the locale occupy the first slots.
     */
    public final IndexArray formatTable;
    /**
     * Table of CellHyperlink entries whose slot 0 initDefaults fills; getFormatCount and
     * getHyperlinkAt read it, while getFillCount counts formatTable instead.
     */
    public final IndexArray fillTable;
    /**
     * Cell formats; the first 21 are the built-in entries initDefaults builds, and compactStyles
     * passes 21 to resetTo and compact for this table.
     */
    public CellArray xfTable;
    /**
     * Defined names addressed by position; deleteDefinedNameAt clears a name's formula but leaves
     * its slot, while deleteSheets removes entries and refreshDetail compacts the table.
     */
    public final DefinedNames definedNames;
    private SheetImpl.ObserverList sheetList;
    /**
     * Location the book was read from; loadSource records it before reading, and saveNow falls
     * back to it when no save file is set.
     */
    private DocumentInput sourceFile;
    /**
     * Both drawing-layer caches are built on the first getCache call; building either makes a
     * DrawingLayer on bookContext and repaints with markRange(16384), and copyState copies them
     * only when layers are copied.
     */
    private final CachedConst columnCache;
    private final CachedConst rowCache;
    private PivotFieldCollection pivotCache;
    /**
     * Holders of copied sheets; getOrCreatePivot only reads an entry and gives null past the end,
     * and refreshDetail and compactStyles walk the holders' sheets alongside the book's own.
     */
    public final IndexArray nameTable;
    boolean structureProtected;
    int protectionFlags;
    /**
     * Sixteen-bit structure protection key, non-zero only while the structure is protected with a
     * password.
     */
    public short passwordKey;
    String bookName;
    String codeName;
    /**
     * Explicit save location; resolveSourceFile prefers it, and resetState and resetAll clear it.
     */
    DocumentInput saveFile;
    public double iterationDelta;
    boolean autoCalc;
    public boolean sharedFormulaMode;
    public boolean needsRecalc;
    public boolean iterate;
    /**
     * Raised by clearLoading and lowered by clearNotify; repaintWindows, saveRecalcState and
     * restoreRecalc do nothing while it is down.
     */
    boolean notifying;
    public boolean saveRequired;
    public int maxIterations;
    /**
     * Width in pixels of the digit zero in the default font, or -1 until getCharWidth first
     * measures it.
     */
    int charWidthCache;
    private String appName;
    /**
     * Salted SHA-512 password data shared by protectStructure and setModifyPassword: the algorithm
     * name, 16 random salt bytes, the number of extra hashing rounds and the final digest;
     * whichever ran last owns these fields.
     */
    public String hashAlgorithm;
    public byte[] salt;
    public int spinCount;
    public byte[] hashValue;
    /**
     * Date system flag; setDate1904 also copies it into the context, where the number formats read
     * it.
     */
    private boolean date1904;
    private final PersonList personList = new PersonList();

    public Workbook() {
        this(null, false);
    }

    public Workbook(EngineContext context) {
        this(context, false);
    }

    /**
     * Field order matters: defaultView must exist before viewsList registers it, bookContext
     * before the caches can build layers, and the context before calcEngine() can reach the
     * formula engine.
     */
    Workbook(EngineContext context, boolean headless) {
        viewList = new WorkSheet[2];
        defaultView = new WorkbookViewInfo(this);
        nextId = 0;
        bookContext = new BookContext();
        viewsList = new ViewList();
        fontTable = new IndexArray(FontFormat.class, 255);
        formatTable = new IndexArray(NumberFormatCode.class, 511);
        fillTable = new IndexArray(CellHyperlink.class, 4094);
        definedNames = new DefinedNames(16383);
        sheetList = new SheetImpl.ObserverList();
        sourceFile = null;
        rowCache = new CachedConst() {
            @Override
            protected CachedValue createCache() {
                DrawingLayer layer = new DrawingLayer(Workbook.this.bookContext);
                Workbook.this.markRange(16384);
                return layer;
            }
        };
        columnCache = new CachedConst() {
            @Override
            protected CachedValue createCache() {
                DrawingLayer layer = new DrawingLayer(Workbook.this.bookContext);
                Workbook.this.markRange(16384);
                return layer;
            }
        };
        nameTable = new IndexArray(SheetImpl.SheetCopierHolder.class);
        // -1 marks the width as not yet measured; getCharWidth fills it on first call.
        charWidthCache = -1;
        appName = null;
        FlagUtil.initialize();
        this.headless = headless;
        bookName = "Workbook";
        xfTable = new CellArray(this);
        initContext(context);
        // Comes last because calcEngine() goes through environment, which only exists once a
        // context is installed.
        calcEngine = calcEngine().createState(this);
    }

    /**
     * The copy starts as a fresh, windowed book on the same context; copyState then fills in
     * sheets, tables and settings from the source.
     */
    @Override
    protected Mutable createCopy(CopyInfo info) {
        return new Workbook(context, false);
    }

    @Override
    public void recalculate() {
        // Passes false, so it runs even when automatic calculation is off; it is still skipped
        // while updating is set or when the collection has no calculator.
        recalcNow(false);
    }

    @Override
    public void copyFromModel(WorkbookModel model) throws XlsException {
        copyFrom((Workbook) model);
    }

    @Override
    public void deleteDefinedName(String name) throws XlsException {
        // The name may carry a sheet prefix such as Data!Rate; an unknown name fails with code 33,
        // and a known one only loses its formula, since deleteDefinedNameAt keeps the entry.
        int index = indexOfSheet(name);
        if (index == -1) {
            throwSXException((short) 33);
        }
        deleteDefinedNameAt(index);
    }

    /**
     * the range must lie within the book's sheets, count must be at least 1 and at least one sheet
     * must remain, otherwise this is a bad-argument error. Pivot ranges on all the doomed sheets are
     * flagged deleted in their own pass, so every one is marked before the first prepareDelete
     * runs
     */
    @Override
    public void deleteSheets(int index, int count) throws XlsException {
        int first = index;
        int last = index + count - 1;
        // Example with 5 sheets: index 3, count 2 gives last 4 and leaves 3 sheets, so it passes;
        // index 0, count 5 fails because no sheet would remain, and index 4, count 2 fails because
        // last would be 5.
        if (first < 0 || last > 32767 || last >= getSheetCount() || count < 1 || getSheetCount() - count < 1) {
            throwBadArgument();
        }
        // at least one visible sheet has to remain outside the deleted range
        int visibleLeft = 0;
        // Looks before the range and stops at the first sheet whose hidden state is 0; the next
        // loop looks after the range only while none was found. With sheets [hidden, A, B],
        // deleting 1 and 2 finds no visible sheet and fails with code 55.
        for (int i = 0; i < index && (visibleLeft = sheetList.getSheetAt(i).getHiddenState() == 0 ? 1 : 0) == 0; i++) {}
        int i = index + count;
        for (; i < getSheetCount() && visibleLeft == 0; visibleLeft = sheetList.getSheetAt(i).getHiddenState() == 0 ? 1 : 0, i++) {}
        if (visibleLeft == 0) {
            throw new XlsException((short) 55);
        }
        for (int s = first; s <= last; s++) {
            SheetImpl sheet = sheetList.getSheetAt(s);
            int pivotRangeCount = sheet.getPivotRangeCount();
            while (--pivotRangeCount >= 0) {
                sheet.getPivotRange(pivotRangeCount).setRemoved(true);
            }
        }
        for (int s = first; s <= last; s++) {
            sheetList.getSheetAt(s).prepareDelete();
        }
        // The engine is brought to a ready state before the list changes and again after
        // shiftRows, so it adjusts its references against a settled sheet list.
        RecalcEngine engine = calcEngine();
        engine.ensureReady();
        sheetList.remove(index, count);
        super.shrink();
        // Walks names from the end, so removing entry n does not move entries still to be visited;
        // a name whose scope sheet is no longer in the list was scoped to a deleted sheet.
        int n = getDefinedNameCount();
        while (--n >= 0) {
            DefinedName definedName = getNameEntry(n);
            SheetImpl scope = definedName.sheet;
            if (scope != null && indexOfSheetRef(scope) < 0) {
                // When a book-level name with the same text exists, the orphaned local name is
                // removed and recalcDefinedName runs for it.
                if (findRefExact(definedName.getName(), null) != null) {
                    definedNames.remove(n, 1);
                    calcEngine().recalcDefinedName(definedName);
                    continue;
                }
                // Without a book-level twin the name survives as a book-level name with no
                // formula.
                definedName.clearFormula();
                definedName.sheet = null;
            }
        }
        refreshViews();
        // shiftRows gets the removed range and a negative count, the mirror of insertBlankSheets
        // passing a positive one.
        engine.shiftRows(this, first, last, -count);
        // sheetsChanged writes each remaining sheet's new position into its sheetIndex, then
        // repaints with mask 256 and resets the calculator's view of the book.
        sheetsChanged(256);
        engine.ensureReady();
        notifyReferencesChanged();
    }

    public void moveSelectedSheets(int index, WorkbookViewInfo view) throws XlsException {
        WorkbookViewInfo selection = view;
        // A view of another book is refused, since its selection refers to that book's sheets.
        if (selection.getWorkbook() != this) {
            throwBadArgument();
        }
        // Selected sheets are gathered in sheet order, which moveSheets relies on when it counts
        // how many of them sit before the target.
        int selected = selection.countSelectedSheets();
        if (selected > 0) {
            SheetImpl[] sheets = new SheetImpl[selected];
            int n = 0;
            for (int i = 0; i < getSheetCount(); i++) {
                if (selection.isSheetSelected(i)) {
                    sheets[n++] = sheetList.getSheetAt(i);
                }
            }
            moveSheets(index, sheets);
        }
    }

    private void moveSheets(int index, SheetImpl[] sheets) throws XlsException {
        if (index < 0 || index > 32767) {
            throwBadArgument();
        }
        // Example with 5 sheets moving sheets 1 and 3 to index 4: min starts at 4 and drops to 2
        // because both sit before it; the moved sheets get positions 2 and 3, the others fill 0, 1
        // and, skipping the moved block, 4, so order by old number is [0, 2, 1, 3, 4].
        int min = Math.min(index, getSheetCount());
        int target = min;
        // Stops at the first moved sheet at or after the target, so the count is right only
        // because the sheets arrive in ascending order.
        for (int i = 0; i < sheets.length && sheets[i].getSheetNumber() < target; i++) {
            min--;
        }
        // moved sheets are tagged with the high bit so that position 0 stays distinguishable
        int[] order = new int[getSheetCount()];
        int next = min;
        for (int i = 0; i < sheets.length; i++) {
            order[sheets[i].getSheetNumber()] = next++ | 0x80000000;
        }
        // position runs over the unmoved sheets and jumps over the sheets.length slots reserved at
        // min when it reaches them.
        int position = 0;
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheetList.getSheetAt(i);
            if (order[sheet.getSheetNumber()] == 0) {
                if (position == min) {
                    position += sheets.length;
                }
                order[sheet.getSheetNumber()] = position++;
            }
        }
        reorderSheets(order);
    }

    /**
     * Compares each entry, high bit masked off, with its own index; only when some sheet really
     * changes position does it rebuild the list and notify, so a move onto the same place costs
     * nothing.
     */
    private void reorderSheets(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if ((order[i] & 0x7fffffff) != i) {
                RecalcEngine engine = calcEngine();
                engine.ensureReady();
                // The list and the engine both receive the order array with the move tags still
                // set.
                sheetList.remapIndexes(order);
                super.shrink();
                refreshViews();
                engine.remapRows(this, order);
                sheetsChanged(768);
                notifyReferencesChanged();
                return;
            }
        }
    }

    public void refreshAll(boolean compact, boolean refresh) {
        // compact sweeps unused styles through compactStyles; refresh asks the calculator, when
        // the collection has one, for a quiet refresh.
        if (compact) {
            compactStyles();
        }
        if (refresh && environment.calculator != null) {
            environment.calculator.refreshQuietly();
        }
    }

    /**
     * Compacts the styles and refreshes the formulas, as a book just read is brought up to date.
     */
    public void refreshAll() {
        refreshAll(true, true);
    }

    public WorkbookViewInfo getDefaultView() {
        return defaultView;
    }

    /**
     * The index of the active sheet of the first window; of the default view while the book has no
     * window or no sheet.
     */
    public int getActiveIndex() {
        if (viewCount > 0 && getSheetCount() > 0) {
            return viewList[0].getViewInfo().getActiveSheetIndex();
        }
        return defaultView.getActiveSheetIndex();
    }

    /**
     * The format of the range from sheet1/row1/col1 to sheet2/row2/col2 as a style: the format
     * of its first cell, with no part counted as set (see CellStyle.readFrom). An area off the
     * sheet throws BadRC, as the facade's other range methods do.
     */
    public CellStyle getRangeFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XlsException {
        com.selnotia.spreadsheet.CellRef.checkAreaBounds(row1, col1, row2, col2);
        CellStyle style = new CellStyle(this);
        style.readFrom(getSheetAt(sheet1), row1, col1);
        return style;
    }

    /**
     * The sheet position a walk over the sheets stands at; a change to the sheet list puts it back
     * to Integer.MIN_VALUE, before the first sheet.
     */
    int sheetCursor;

    public void setSheetCursor(int sheetCursor) {
        this.sheetCursor = sheetCursor;
    }

    /**
     * Set when rows or columns of a range were hidden or shown through the range itself.
     */
    boolean rangeHidden;

    public void setRangeHiddenFlag(boolean rangeHidden) {
        this.rangeHidden = rangeHidden;
    }

    /**
     * Stores text in the cell at row and col of the active sheet. Text the sheet refuses raises
     * an IllegalArgumentException carrying the sheet's XlsException.
     */
    public void setCellText(String text, int row, int col) {
        try {
            getSheetAt(getActiveIndex()).setText(row, col, text);
        } catch (XlsException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Writes the book to its save file, or to the file it was read from when it has none, in the
     * format of writeFile type 11. Without such a file the call fails with code 19.
     */
    public void saveNow() throws XlsException {
        // resolveSourceFile(false) answers only the save file; without one the book falls back to
        // the file it was loaded from.
        DocumentInput target = resolveSourceFile(false);
        if (target == null) {
            target = sourceFile;
        }
        // A location that toFile cannot turn into a File is treated like a missing one.
        File file = target != null ? target.toFile() : null;
        if (file == null) {
            throw new XlsException((short) 19);
        }
        try {
            // Type 11 is the one type writeInternal hands to BookWriter; the active sheet is
            // passed along and no password is used.
            writeFile(getSheet(getActiveIndex()), file.getPath(), 11, null, (short) 0);
        } catch (IOException e) {
            throw new XlsException((short) 19, e);
        }
    }

    /**
     * Announces that the sheets of the book were replaced in place: names, calculation and every
     * window learn of it.
     */
    public void refreshSheets() {
        invalidateNames();
        fireStructureChanged();
        markAll();
    }

    /**
     * Drops the formula results the calculator keeps for this book, so they are computed again.
     */
    public void clearFormulaCache() {
        calcEngine().flushBook(this);
    }

    /**
     * Ends an operation that stopped half-way: what it changed so far stays, and is counted and
     * repainted.
     */
    public void abortChanges() {
        markAll();
        setModified(true);
    }

    /**
     * Whether the cells' number formats follow the values stored through setNumberAt.
     */
    boolean styleTracking;

    public boolean hasStyleTracking() {
        return styleTracking;
    }

    /**
     * The copy pass that a sheet of this book was last copied under.
     */
    int copyStamp;

    public void prepareCopy(int stamp) {
        copyStamp = stamp;
    }

    /**
     * The book that a copy made under info belongs to: the workbook info copies into, or this
     * book when it copies within the book.
     */
    public Workbook copyFor(CopyInfo info) {
        if (info instanceof com.selnotia.spreadsheet.CopyContext && ((com.selnotia.spreadsheet.CopyContext) info).hasWorkbook()) {
            return ((com.selnotia.spreadsheet.CopyContext) info).getTargetBook();
        }
        Object target = info.getTarget();
        return target instanceof Workbook ? (Workbook) target : this;
    }

    @Override
    public FormatString newRangeObject(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XlsException {
        return new FormatString(this, sheet1, row1, col1, sheet2, row2, col2);
    }

    @Override
    public String formatRange(String name, int row, int col) throws XlsException {
        // Uses the context's format configuration with flag 536870912; renderRange reads the
        // name's formula relative to row and col and raises code 6 for an unknown name.
        return renderRange(name, row, col, FormatOptions.create(getContext().getConfig(), 536870912));
    }

    public final DrawingLayer getRowCache() {
        // The first call builds the layer and repaints the book, as the cache's createCache does.
        return (DrawingLayer) rowCache.getCache();
    }

    public final DrawingLayer getColumnCache() {
        return (DrawingLayer) columnCache.getCache();
    }

    /**
     * The pivot caches of the workbook, made on first use.
     */
    public final PivotFieldCollection getPivotCache() {
        if (pivotCache == null) {
            pivotCache = new PivotFieldCollection(Workbook.this);
            Workbook.this.markRange(16384);
        }
        return pivotCache;
    }

    private final com.selnotia.rules.ConnectionRegistry connections = new com.selnotia.rules.ConnectionRegistry();
    private final com.selnotia.rules.ConnectionRegistry deletedConnections = new com.selnotia.rules.ConnectionRegistry();

    /**
     * The data connections of the workbook.
     */
    public final com.selnotia.rules.ConnectionRegistry getPivotFields() {
        return connections;
    }

    /**
     * The deleted data connections, which are kept and written back.
     */
    public final com.selnotia.rules.ConnectionRegistry getPivotRows() {
        return deletedConnections;
    }

    @Override
    public int getMaxIterations() {
        return maxIterations;
    }

    @Override
    public double getIterationDelta() {
        return iterationDelta;
    }

    public long getChangeCount() {
        return changeCount;
    }

    @Override
    public String getBookName() {
        return bookName;
    }

    public String getCodeName() {
        return codeName;
    }

    public DocumentInput resolveSourceFile(boolean derive) {
        // Without derive, or with a save file set, the save file is returned as is, possibly null.
        if (saveFile == null && derive) {
            try {
                // Builds the relative form of the source location plus .xls and resolves it
                // against the source; any failure on the way, including a null source location,
                // makes the answer null.
                DocumentInput relative = DocumentInput.openPath(sourceFile.relativize(sourceFile).getPath() + ".xls");
                DocumentInput resolved = sourceFile.resolve(relative);
                File file = resolved.toFile();
                if (file != null && file.getPath().endsWith(".xls") && !file.exists()) {
                    String path = file.getPath();
                    // When that file is absent, the last eight characters are cut before .xls is
                    // appended again, so /d/report-old.xls is retried as /d/report.xls, which
                    // replaces the answer only if it exists.
                    String altPath = path.substring(0, path.length() - 8) + ".xls";
                    File altFile = new File(altPath);
                    if (altFile.exists()) {
                        resolved = DocumentInput.fromFile(altFile);
                    }
                }
                return resolved;
            } catch (Exception e) {
                return null;
            }
        }
        return saveFile;
    }

    private final com.selnotia.drawing.OlapSettings drawingSettings = new com.selnotia.drawing.OlapSettings();

    /**
     * The drawing settings the book keeps for all its shapes.
     */
    public com.selnotia.drawing.OlapSettings getDrawingSettings() {
        return drawingSettings;
    }

    @Override
    public IndexedPalette getPalette() {
        // Built on first request: the first window whose createPalette gives a palette supplies
        // it, and when none does, or there are no windows, a new IndexedPalette is made; either
        // way it is reset once and kept, since clear and resetState only clear or reset it.
        if (palette == null) {
            int i = 0;
            while (true) {
                if (i == viewCount) {
                    palette = new IndexedPalette();
                } else if ((palette = viewList[i].createPalette()) == null) {
                    i++;
                    continue;
                }
                palette.reset();
                break;
            }
        }
        return palette;
    }

    private RangeRef containsLayoutCheck(ChartRange reference) throws XlsException {
        RangeRef range = new RangeRef();
        // Code 7 when the reference cannot become a single range, names no sheet, or names a sheet
        // of another workbook.
        if (!reference.toRangeRef(range) || range.sheet == null || range.sheet.getBook() != this) {
            throwSXException((short) 7);
        }
        return range;
    }

    public RangeRef createRangeSet(String text, int sheetIndex, int row, int col, FormatOptions options)
            throws XlsException {
        // Parses and evaluates the text relative to the given cell of the sheet at sheetIndex,
        // then applies the same checks as containsLayoutCheck.
        return containsLayoutCheck(environment.getFormulaEngine().parseAndEval(text, sheetList.getSheetAt(sheetIndex), row,
                col, false, options));
    }

    /**
     * The cells the reference text names, read from the cell at row, col of the sheet at
     * sheetIndex; code 7 unless they lie on a sheet of this workbook
     */
    public com.selnotia.spreadsheet.RangeSet parseRange(String text, int sheetIndex, int row, int col, FormatOptions options)
            throws XlsException {
        com.selnotia.spreadsheet.RangeSet set = new com.selnotia.spreadsheet.RangeSet();
        ChartRange reference = environment.getFormulaEngine().parseAndEval(text, sheetList.getSheetAt(sheetIndex), row,
                col, false, options);
        if (!reference.containsLayout(set) || set.sheet == null || set.sheet.getBook() != this) {
            throwSXException((short) 7);
        }
        return set;
    }

    @Override
    public Sheet getSheet(int index) {
        // An index at or past the count gives null instead of failing; getSheetAt below passes
        // straight to the list.
        return sheetList != null && index < sheetList.size() ? sheetList.getSheetAt(index) : null;
    }

    /**
     * The sheet that a spreadsheet component shows of this workbook, made on first request.
     */
    public com.selnotia.ss.Sheet getActiveSheet() {
        if (componentSheet == null) {
            componentSheet = new SpreadsheetEngine(this);
        }
        return componentSheet;
    }

    com.selnotia.ss.Sheet componentSheet;

    public SheetImpl getSheetAt(int index) {
        return sheetList.getSheetAt(index);
    }

    @Override
    public int getSheetCount() {
        return sheetList != null ? sheetList.size() : 0;
    }

    /**
     * Whether a cell of any sheet is part of an array formula.
     */
    public boolean hasArrayFormulas() {
        // Stops at the first sheet that reports one; a book with no sheets answers false.
        for (int i = 0; i < getSheetCount(); i++) {
            if (getSheetAt(i).hasArrayFormulas())
                return true;
        }
        return false;
    }

    public DocumentInput getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(DocumentInput sourceFile) {
        this.sourceFile = sourceFile;
    }

    public boolean isStructureLocked() {
        // Answers only whether getRowCache has already built the row drawing-layer cache.
        return rowCache.hasCache();
    }

    public boolean isColumnCacheActive() {
        return columnCache.hasCache();
    }

    public boolean isPivotCacheActive() {
        return pivotCache != null;
    }

    @Override
    public void reset() {
        resetContents(true);
    }

    @Override
    public boolean isAutoCalc() {
        return autoCalc;
    }

    /**
     * Whether the book is to be recalculated after a change: automatic calculation is on.
     */
    public boolean needsUpdate() {
        return autoCalc;
    }

    @Override
    public boolean isIterate() {
        return iterate;
    }

    public boolean isSharedFormulaMode() {
        return sharedFormulaMode;
    }

    @Override
    public int readStream(InputStream stream) throws IOException, XlsException {
        return loadStream(stream, null);
    }

    public int loadStream(InputStream stream, String password) throws IOException, XlsException {
        // Wraps the stream as a location and reads from the location's own stream, so the location
        // passed on describes the data actually read.
        DocumentInput location = DocumentInput.open(stream);
        return loadStreamWithInfo(location.stream(), location, password);
    }

    public int loadStreamWithInfo(InputStream stream, DocumentInput location, String password)
            throws IOException, XlsException {
        StreamDataSource source = new StreamDataSource(stream);
        int loaded = loadFromSource(source, location, password);
        // Close errors are ignored so the load result still reaches the caller; a failed load has
        // already closed the source in loadFromSource.
        try {
            source.close();
        } catch (Exception e) {}
        return loaded;
    }

    @Override
    public int loadFile(String path) throws IOException, XlsException {
        return loadFileWithPassword(path, null);
    }

    @Override
    public int loadFileWithPassword(String path, String password) throws IOException, XlsException {
        File file = new File(path);
        FileSource data = FileSource.open(file, "r");
        // The location is built from the absolute path, so later resolution, as in
        // resolveSourceFile, works against the real directory; the method answers the result field
        // that the load leaves set.
        loadFromSource(data, DocumentInput.fromFile(new File(file.getAbsolutePath())), password);
        data.close();
        return result;
    }

    @Override
    public void calculateAll() throws XlsException {
        try {
            // Cached results are flushed first so recalcBook starts afresh; an interruption ends
            // the calculation without an error.
            fireSettingsChanged();
            if (environment.calculator != null) {
                environment.calculator.recalcBook(this, false, true);
            }
        } catch (InterruptedException e) {}
    }

    @Override
    public void setAutoCalc(boolean autoCalc) {
        // The change is counted and repainted before the flag flips; recalcNow(true) then
        // calculates only when the new value is true.
        setModified(true);
        this.autoCalc = autoCalc;
        recalcNow(true);
    }

    @Override
    public void defineName(String name, String formula, Sheet sheet, int row, int col) throws XlsException {
        setRangeValue(null, (SheetImpl) sheet, row, col, name, formula, FormatOptions.create(getContext().getConfig(), 536870912));
    }

    @Override
    public void applySettings(String settings) throws XlsException {
        getContext().attach(settings, this);
    }

    @Override
    public void setIterate(boolean iterate) {
        this.iterate = iterate;
        fireSettingsChanged();
    }

    @Override
    public void setMaxIterations(int maxIterations) {
        // Zero and negative counts are stored as 0, e.g. -5 becomes 0; the calculator's results
        // are flushed so the new limit is used.
        this.maxIterations = maxIterations <= 0 ? 0 : maxIterations;
        fireSettingsChanged();
    }

    @Override
    public void setIterationDelta(double iterationDelta) {
        // Same clamping for the change limit: -0.5 is stored as 0.0, and the results are flushed.
        this.iterationDelta = iterationDelta <= 0.0 ? 0.0 : iterationDelta;
        fireSettingsChanged();
    }

    @Override
    public void setSheetCount(int count) throws XlsException {
        // Example with 5 sheets: setSheetCount(3) deletes sheets 3 and 4, setSheetCount(7) appends
        // blank sheets at 5 and 6, and an equal count does nothing.
        if (count < getSheetCount()) {
            deleteSheets(count, getSheetCount() - count);
        } else if (count > getSheetCount()) {
            insertSheets(getSheetCount(), count - getSheetCount());
        }
    }

    public void setSharedFormulaMode(boolean enabled) {
        // Acts only on a real change. Turning the mode on rebuilds the expression of every
        // non-constant formula cell the Evaluator walks; turning it off only notifies, and both
        // paths flush results and repaint with flag 128.
        if (sharedFormulaMode != enabled) {
            sharedFormulaMode = enabled;
            if (enabled) {
                Evaluator cells = new Evaluator(this);
                if (cells.first()) {
                    do {
                        if (!cells.cell.isConstant() && cells.cell.isFormula()) {
                            cells.cell.getFormulaCell().getExpression().rebuild(getContext(), cells.cell);
                        }
                    } while (cells.next());
                }
            }
            fireSettingsChanged();
            markRange(128);
        }
    }

    boolean matchesCodeName(String name) {
        // Compares with the context's name rule, the one findSheetByName also uses for sheet code
        // names.
        return getContext().namesEqual(codeName, name);
    }

    @Override
    public void setBookName(String name) {
        setBookNameMode(name, true);
    }

    public void setCodeName(String name) throws XlsException {
        // Passing no sheet skips the comparison with the book's own code name and checks the name
        // against every sheet's.
        validateCodeName(name, null);
        codeName = name;
    }

    public void validateCodeName(String name, SheetImpl sheet) throws XlsException {
        // A name must start with a letter and continue with letters, digits or underscores (code
        // 95) by the context's character table: Sheet_1 passes, 1Sheet fails on its first
        // character and My Sheet on the space; null fails at once.
        if (name == null) {
            throw new XlsException("InvalidCodeName");
        }
        CharBuffer buffer = getContext().obtainString(name);
        CharTable table = buffer.table;
        if (!isCodeNameStart(table, table.codeOf(buffer.firstChar()))) {
            throw new XlsException("InvalidCodeName");
        }
        for (int i = 1; i < name.length(); i++) {
            if (!isCodeNamePart(table, table.codeOf(name.charAt(i)))) {
                throw new XlsException("InvalidCodeName");
            }
        }
        // When a sheet is being named, its code name may not equal the book's nor any other
        // sheet's; the sheet itself is skipped, so keeping its current name passes.
        if (sheet != null && matchesCodeName(name)) {
            throw new XlsException("DuplicateCodeName");
        }
        int n = getSheetCount();
        while (n-- > 0) {
            SheetImpl other = getSheetAt(n);
            if (other != sheet && other.getCodeName() != null && getContext().namesEqual(other.getCodeName(), name)) {
                throw new XlsException("DuplicateCodeName");
            }
        }
    }

    private static boolean isCodeNameStart(CharTable table, short code) {
        return table.isAlphabetic(code);
    }

    private static boolean isCodeNamePart(CharTable table, short code) {
        return table.isAlphanumeric(code) || code == 95;
    }

    public void setSaveFile(DocumentInput location) {
        saveFile = location;
    }

    public void addView(WorkbookViewInfo view) {
        // The given view's settings are copied into the default view and the change is counted
        // without a repaint.
        defaultView.copyFrom(view);
        setModified(false);
    }

    @Override
    public boolean writeTo(Sheet sheet, OutputStream stream, int type, String password, short flags)
            throws IOException, XlsException {
        // Any exception while writing reaches the caller as code 19 with the cause attached.
        StreamDataSink sink = new StreamDataSink(stream);
        try {
            boolean written = writeChecked(sheet, sink, type, password, flags);
            sink.close();
            return written;
        } catch (Exception e) {
            throw new XlsException((short) 19, e);
        } finally {
            sink.close();
        }
    }

    public static File uniqueTempFile(File file, EngineContext context) throws IOException {
        Object previous = null;
        File parent = file.getAbsoluteFile().getParentFile();
        // A path without a parent directory cannot take a neighbouring temporary file and is
        // refused.
        if (parent == null) {
            throw new IOException("UnableToOverwrite" + file.toString());
        }
        // Candidates are the name plus .$, then .$$ and so on in the same directory; for book.xls
        // the first free one of book.xls.$ to book.xls.$$$$$ is returned, and if all five exist
        // the call gives up.
        String name = file.getName() + ".$";
        int attempts = 0;
        File temp;
        for (; (temp = new File(parent, name)).exists(); name = name + "$") {
            if (++attempts >= 5) {
                throw new IOException("UnableToOverwrite" + file.toString());
            }
        }
        return temp;
    }

    @Override
    public boolean writeFile(Sheet sheet, String path, int type, String password, short flags)
            throws IOException, XlsException {
        File file = new File(path);
        boolean exists = file.exists();
        // An existing read-only file is refused before anything is written.
        if (exists && !file.canWrite()) {
            throw new IOException("UnableToOverwrite" + file.toString());
        }
        // an existing file is only replaced after the temporary copy was written
        File target = file;
        if (exists) {
            target = uniqueTempFile(file, getContext());
        }
        int written = 0;
        // When no file existed, target is the file itself, so the data is written straight to it.
        FileSource data = FileSource.open(target, "rw");
        boolean saved = false;
        try {
            saved = writeChecked(sheet, data, type, password, flags);
            written = 1;
            data.close();
        } catch (Exception e) {
            data.close();
            e.printStackTrace();
        }
        // A failed write leaves written at 0: the stack trace has been printed, the partial output
        // is deleted and the call ends in code 19 below.
        if (written == 0) {
            target.delete();
        }
        // Ends in code 19 when the write failed, the old file could not be deleted or the rename
        // failed; whenever the original still exists beside the temporary copy, the copy is
        // removed first.
        if (written == 0 || exists && !file.delete() || !target.renameTo(file)) {
            if (file.exists() && target.exists()) {
                try {
                    target.delete();
                } catch (Throwable e) {}
            }
            throw new XlsException((short) 19);
        }
        // The answer is what BookWriter reported for the written data.
        return saved;
    }

    public void resetContents(boolean full) {
        // clear empties every table; resetState then restores default settings and adds the first
        // sheet, and a full reset also builds default fonts, formats and cell formats and repaints
        // everything.
        clear();
        resetState();
        if (full) {
            initDefaults();
            markAll();
        }
        // Windows rebuild their blocks whether or not the reset was full.
        notifyWindows();
    }

    String renderRange(String name, int row, int col, FormatOptions options) throws XlsException {
        DefinedName definedName = getDefinedName(name);
        if (definedName == null) {
            throwSXException((short) 6);
        }
        return definedName.formatFormula(this, row, col, options);
    }

    public String renderSheet(SheetImpl sheet, FormatOptions options) {
        // Reads the sheet-scoped built-in name of kind 6, or kind 7 for renderLeft, and gives an
        // empty string when the sheet has none.
        return renderSheetRef(sheet, (short) 6, options);
    }

    public void setRangeValueSimple(SheetImpl sheet, String formula, FormatOptions options) throws XlsException {
        // The text is compiled against the sheet at cell 0,0 and stored as the sheet's built-in
        // name of kind 6, which is then looked up again to set its built-in mark, as setSheetValue
        // does not set it.
        setSheetValue(sheet, environment.getFormulaEngine().compileText(formula, this, sheet, 0, 0, 1085440 | 2097152, null, options),
                DefinedName.builtInName(6), false, false);
        findRefExact(DefinedName.builtInName(6), sheet).setBuiltin(true);
    }

    public String renderLeft(SheetImpl sheet, FormatOptions options) {
        return renderSheetRef(sheet, (short) 7, options);
    }

    public void setFormatLeft(SheetImpl sheet, String formula, FormatOptions options) throws XlsException {
        setSheetValue(sheet, environment.getFormulaEngine().compileText(formula, this, sheet, 0, 0, 1085440 | 2097152, null, options),
                DefinedName.builtInName(7), false, false);
        findRefExact(DefinedName.builtInName(7), sheet).setBuiltin(true);
    }

    private String renderSheetRef(SheetImpl sheet, short kind, FormatOptions options) {
        DefinedName definedName = findRef(DefinedName.builtInName(kind), sheet);
        return definedName != null ? definedName.formatFormula(this, 0, 0, options) : "";
    }

    public void setFontAt(String name, int size) {
        setFontAtWithStyle(name, size, 0);
    }

    public void setFontAtWithStyle(String name, int size, int style) {
        // Edits font 0 in place, the default font the built-in cell formats of initDefaults point
        // to, so every cell using it changes; style goes to setFamily.
        FontFormat font = getFontAt(0);
        font.setFontName(name);
        font.setHeightPoints((short) size);
        font.setFamily(style);
        // Shapes on every sheet are invalidated and the windows repainted with flags 144.
        invalidateDrawings();
        markRange(144);
    }

    public RecalcEngine calcEngine() {
        // Reached through environment on every call, so it follows the context set by setContext.
        return environment.getFormulaEngine();
    }

    @Override
    public final CopyContext getStyleSet() {
        return environment.getStyleSet();
    }

    @Override
    public void run() {}

    @Override
    public void setContext(EngineContext newContext) {
        // The book leaves the old collection only when the context really changes, then joins the
        // collection of the new one; a null context leaves environment null.
        if (newContext != context && environment != null) {
            environment.removeSheet(this);
        }
        environment = null;
        context = newContext;
        super.setContext(newContext);
        if (newContext != null) {
            environment = SheetCollection.forContext(newContext);
            environment.addSheet(this);
        }
    }

    public void releaseLock() {
        // lockCount is a short kept in step by addWindow and removeWindow; only the call that
        // brings it to zero recalculates.
        if (--lockCount == 0) {
            lockReleased();
        }
    }

    /**
     * runs the automatic recalculation that the changes made under the released locks call for
     */
    private void lockReleased() {
        recalcNow(true);
    }

    public void resetState() {
        // Stops the calculator's notification first so the resets below do not trigger calculation
        // or painting.
        clearNotify();
        clearCaches();
        preloadPivotCache = false;
        saveRequired = false;
        autoCalc = true;
        needsRecalc = true;
        iterate = false;
        // Calculation defaults: 100 iterations and a change limit of 0.001, the same values
        // CalcSettings starts with.
        maxIterations = 100;
        iterationDelta = 0.001;
        structureProtected = false;
        // Integer.MIN_VALUE sets only the top bit as the flags value; while structureProtected is
        // false hasProtectionFlag ignores the flags anyway.
        protectionFlags = Integer.MIN_VALUE;
        passwordKey = 0;
        codeName = "ThisWorkbook";
        saveFile = null;
        if (palette != null) {
            palette.reset();
        }
        defaultView.resetDefaults();
        // Appends one sheet; after the clear in resetContents the list was empty, so a reset book
        // has exactly one sheet.
        addDefaultSheet();
        refreshViews();
        markAll();
    }

    void sheetsChanged(int mask) {
        // Sheet positions are written back into each sheet's sheetIndex; copySheets reads that
        // field right after an insertion has shifted the original.
        for (int i = 0; i < getSheetCount(); i++) {
            sheetList.getSheetAt(i).sheetIndex = i;
        }
        // Repaints the whole book with flags 4 and the caller's mask: 256 after deletion, 512
        // after insertion, 768 after a move.
        resizeRange(4, mask);
        fireStructureChanged();
        // Counts the change without another repaint.
        setModified(false);
    }

    @Override
    public void clear() {
        clearNotify();
        // Tables are emptied in place rather than replaced, so the final fields keep referring to
        // the same objects.
        xfTable.clear();
        formatTable.clear();
        fillTable.clear();
        nameTable.clear();
        fontTable.clear();
        definedNames.clear();
        if (palette != null) {
            palette.clear();
        }
        defaultView.clear();
        rowCache.clear();
        columnCache.clear();
        pivotCache = null;
        sheetList.clear();
        if (warnings != null) {
            warnings.clear();
        }
        super.clear();
        // markRange(-1) sets every flag: all rows are invalidated and the mask 63 gains 0x40 and
        // 0x80, becoming 255.
        markRange(-1);
    }

    public void initDefaults() {
        LocaleInfo locale = context.getProfile();
        clearNotify();
        // Guarantees the five default fonts; a font that already carries a name is kept, and only
        // unnamed ones become Arial with height 200 and the style bits of fontStyleFlags.
        fontTable.ensureCapacity(5);
        for (int i = 0; i < 5; i++) {
            FontFormat font = getFont(i);
            if (font.getFontName() == null) {
                font.setStyle(200, "Arial", (fontStyleFlags[i] & 2) != 0, (fontStyleFlags[i] & 1) != 0);
            }
            // Font 4 is the one marked with legacyFlag.
            if (i == 4) {
                font.legacyFlag = true;
            }
        }
        // One built-in number format per entry of the locale profile, each parsed from its pattern
        // text with options flag 1610612736.
        int count = locale.builtinFormats.length;
        formatTable.ensureCapacity(count);
        TextBuffer text = new TextBuffer();
        for (int i = 0; i < count; i++) {
            text.assign(locale.builtinFormats[i]);
            NumberFormatCode existing = getFormatFor(i);
            short precision = i >= fontIndexMap.length ? (short) 0 : fontIndexMap[i];
            boolean general = locale.builtinGeneral[i];
            NumberFormatCode format;
            // A slot of type 9 is updated in place with the new precision and general flag; for
            // any other slot a new code is built from scratch.
            if (existing != null && existing.getType() == 9) {
                format = existing;
                existing.precision = precision;
                format.general = general;
            } else {
                format = new NumberFormatCode(precision, general);
            }
            format.localeSpecific = locale.builtinLocal[i];
            format.parse(context, text, null, FormatOptions.create(context.getConfig(), 1610612736));
            // When a different format already held the slot, the built-in one takes it and the old
            // one is appended so it is not lost; an equal one stays and the new code is dropped.
            // With 50 entries, a differing format in slot 14 moves to index 50.
            if (existing != format) {
                if (existing != null) {
                    if (!existing.equals(format)) {
                        formatTable.setElement(i, format);
                        formatTable.add((Object) existing);
                    }
                } else {
                    formatTable.setElement(i, format);
                }
            }
        }
        // getFormatCount counts fillTable, so an empty fill table gets a plain CellHyperlink in
        // slot 0, which getDefaultFormat returns.
        if (getFormatCount() < 1) {
            fillTable.ensureCapacity(1);
            fillTable.setElement(0, new CellHyperlink());
        }
        // Builds each missing entry of the first 21 cell formats from the default font, format and
        // fill; entries 0 to 15 and 16 to 20 receive opposite values for two of initFields' flags,
        // and the switch then tailors single entries.
        xfTable.ensureCapacity(21);
        for (int i = 0; i < 21; i++) {
            if (xfTable.get(i) == null) {
                CellData style = new CellData();
                style.initFields(getDefaultFont(), getDefaultFill(), getDefaultFormat(), true, false, true, false, 4095,
                        null, (short) 0, 0, false, (short) 2, (short) 0, false, (short) 0, i <= 15, i >= 16, true, true,
                        true, true, 0, 0, 1, false);
                switch (i) {
                    // Entry 15 is not a style, takes entry 0 as its parent and then falls through
                    // to the same cleared flags as entry 0.
                    case 15:
                        style.isStyle = false;
                        style.parent = xfTable.get(0);
                        // falls through to the defaults of the normal style
                    case 0:
                        style.enabled = false;
                        style.flagV = false;
                        style.flagW = false;
                        style.flagX = false;
                        style.flagU = false;
                        break;
                    // Entries 1 and 2 use font 1, and entries 3 and 4 use font 2.
                    case 1:
                    case 2:
                        style.setFont(getFontAt(1));
                        break;
                    case 3:
                    case 4:
                        style.setFont(getFontAt(2));
                        break;
                    // Entries 16 to 20 keep the default font but carry built-in number formats 43,
                    // 41, 44, 42 and 9, which the format loop above has just put in place.
                    case 16:
                        style.setNumberFormat(getFormatFor(43));
                        break;
                    case 17:
                        style.setNumberFormat(getFormatFor(41));
                        break;
                    case 18:
                        style.setNumberFormat(getFormatFor(44));
                        break;
                    case 19:
                        style.setNumberFormat(getFormatFor(42));
                        break;
                    case 20:
                        style.setNumberFormat(getFormatFor(9));
                        break;
                    default:
                        break;
                }
                xfTable.setElement(i, style);
            }
        }
        // A book without sheets gets one before the row and column styles are applied below.
        if (getSheetCount() < 1) {
            addDefaultSheet();
        }
        for (int i = 0; i < getSheetCount(); i++) {
            // the sheets made before the styles were take the default one for their rows and columns
            sheetList.getSheetAt(i).rowInfo.fillStyle(0, 0xFFFFF, getDefaultStyle());
            sheetList.getSheetAt(i).colInfo.fillStyle(0, 0x3FFF, getDefaultStyle());
            sheetList.getSheetAt(i).rowInfo.reset();
            sheetList.getSheetAt(i).colInfo.reset();
        }
        // Views are checked against the sheets, then clearLoading ends any loading state, turns
        // notification on and asks the calculator to refresh.
        refreshViews();
        clearLoading();
    }

    private void addDefaultSheet() {
        // The new sheet's index is the current count, so it is appended; invalidateNames then
        // notifies the collection unless the book is headless.
        SheetImpl sheet = createSheet(getSheetCount());
        sheet.resetLayout();
        sheetList.add((Object) sheet);
        invalidateNames();
    }

    public CellData copyStyle(CellData style) {
        // getSlot answers the table's existing equal instance or adds the given one, so interned
        // styles can be compared by identity.
        return (CellData) xfTable.getSlot(style);
    }

    /**
     * The style of the workbook equal to style, added when there is none.
     */
    public CellData intern(CellData style) {
        return copyStyle(style);
    }

    /**
     * The number format of the workbook equal to format, added when there is none. General is the
     * general format itself (index 0), not one of the later built-in slots that also read General.
     */
    public NumberFormatCode internFormat(NumberFormatCode format) {
        return format.equals(getGeneralFormat()) ? getGeneralFormat() : getFormatFor(formatTable.findOrAddSlot(format));
    }

    /**
     * The number format at index; the first 164 are the built-in formats.
     */
    public NumberFormatCode getFormat(int index) {
        return getFormatFor(index);
    }

    public NumberFormatCode getBuiltinFormat(int index) {
        return getFormatFor(index);
    }

    public IndexArray getFormatTable() {
        return formatTable;
    }

    /**
     * The number formats of the workbook as formats read them: the built-in ones, as many as the
     * locale of the context has, come first.
     */
    public NumberFormats getNumberFormats() {
        int count = context.getProfile().builtinFormats.length;
        NumberFormatCode[] builtIn = new NumberFormatCode[count];
        for (int i = 0; i < count; i++)
            builtIn[i] = getFormatFor(i);
        return new NumberFormats(builtIn);
    }

    public NumberFormatCode getFormatAt(int index) {
        return getFormatFor(index);
    }

    public NumberFormatCode getGeneralFormat() {
        return getFormatFor(0);
    }

    /**
     * The copy operation the styles of the workbook are copied under.
     */
    public CopyInfo getCopyInfo() {
        return getStyleSet();
    }

    public EngineContext getContext() {
        return context;
    }

    /**
     * The authors of the threaded comments of the workbook.
     */
    public PersonList getPersonList() {
        return personList;
    }

    /**
     * True when the dates of the workbook count from 1904 rather than 1900.
     */
    public boolean isDate1904() {
        return date1904;
    }

    public void setDate1904(boolean date1904) {
        this.date1904 = date1904;
        // The number formats read the date system from the context.
        if (context != null)
            context.flagged = date1904;
    }

    public EngineContext getEngineContext() {
        return context;
    }

    private SheetContext2 sheetContext;

    /**
     * The context the formats of the workbook's sheets work in, with the sheet engine of the
     * workbook; made on first request.
     */
    public SheetContext2 getSheetContext() {
        if (sheetContext == null)
            sheetContext = new SheetContext2(new com.selnotia.engine.BasicEngine(this));
        return sheetContext;
    }

    /**
     * The format environment of the workbook's engine context.
     */
    public com.selnotia.util.FormatEnv getFormatEnv() {
        return com.selnotia.util.FormatEnv.of(getContext());
    }

    /* ---- Book: the workbook as its sheets see it ---- */

    @Override
    public FontFormat getFontDefault() {
        return getDefaultFont();
    }

    /**
     * The workbook's own instance of a font equal to font, added to the font table when missing.
     */
    @Override
    public FontFormat getFont(FontFormat font) {
        return copyFont(font);
    }

    @Override
    public EngineContext getEngine() {
        return context;
    }

    @Override
    public EngineContext getCharset() {
        return context;
    }

    @Override
    public LocaleInfo getLocaleInfo() {
        return context.getProfile();
    }

    /**
     * The workbook keeps no cache of its own for character tables: null, so the tables of its
     * culture are shared.
     */
    @Override
    public CacheOwner getCharTableKey() {
        return null;
    }

    /**
     * Null as for getCharTableKey: the character sets of names are shared by culture.
     */
    @Override
    public CacheOwner getNameSyntax() {
        return null;
    }

    /**
     * The formula text settings of the context: its locale, its number format options and their
     * argument, array row and list separators.
     */
    @Override
    public FormatSettings getFormatSettings() {
        FormatOptions options = context.getConfig();
        FormatSettings settings = new FormatSettings();
        settings.locale = context.getProfile();
        settings.format = options;
        settings.argSeparator = options.argSeparator;
        settings.arraySeparator = options.rowSeparator;
        settings.unionSeparator = options.listSeparator;
        return settings;
    }

    /**
     * The settings that readers of the workbook's parts parse values with.
     */
    public EngineContext getSettings() {
        return context;
    }

    public EngineContext getReaderOptions() {
        return context;
    }

    /**
     * The number format at index of the workbook's format table.
     */
    public NumberFormatCode getFill(int index) {
        return getFormatFor(index);
    }

    private com.selnotia.ss.pivot.PivotTables pivotTables;

    /**
     * The listeners of the workbook's pivot tables and the command that refreshes them, made on
     * first use; the caches are in getPivotCache.
     */
    public com.selnotia.ss.pivot.PivotTables getPivotTables() {
        if (pivotTables == null) {
            pivotTables = new com.selnotia.ss.pivot.PivotTables(this);
        }
        return pivotTables;
    }

    /**
     * Marks the book changed; the calculator takes up its formula cells again before it next
     * gives a result.
     */
    public void markDirty() {
        markModified(false, 0);
        if (environment.calculator != null) {
            environment.calculator.resetBook(this);
        }
    }

    /**
     * Repaints the views after the layout of a pivot table changed.
     */
    public void fireLayoutChanged() {
        markModified(true, 16384);
    }

    public FontFormat copyFont(FontFormat font) {
        // Interns through getSlot as copyStyle does for cell formats, answering the table's shared
        // instance.
        return (FontFormat) fontTable.getSlot(font);
    }

    /**
     * The index of the workbook font equal to font, added when there is none.
     */
    public int getFontIndex(FontFormat font) {
        return fontTable.findOrAddSlot(font);
    }

    public NumberFormatCode copyFill(NumberFormatCode format) {
        // Same interning over the number format table; internFormat adds a special case for
        // General.
        return (NumberFormatCode) formatTable.getSlot(format);
    }

    @Override
    public String formatAddress(int row, int col, boolean rowAbsolute, boolean colAbsolute) {
        TextBuffer text = new TextBuffer(8);
        RefFormat.appendCell(row, col, rowAbsolute, colAbsolute, text);
        return text.toString();
    }

    public void addWindow(WorkSheet view) {
        // Doubles when full, e.g. a third window grows the array from 2 to 4 slots.
        if (viewCount == viewList.length) {
            WorkSheet[] grown = new WorkSheet[viewList.length * 2];
            System.arraycopy(viewList, 0, grown, 0, viewCount);
            viewList = grown;
        }
        viewList[viewCount++] = view;
        // Each attached window holds one lock count, which removeWindow gives back.
        incrementLock();
    }

    public void removeWindow(WorkSheet view) {
        // Keeps the other windows in order and drops every entry equal to view; each dropped entry
        // releases one lock, so [A, B, A] minus A leaves [B] and releases twice.
        int kept = 0;
        for (int i = 0; i < viewCount; i++) {
            if (viewList[i] != view) {
                viewList[kept++] = viewList[i];
            }
        }
        while (viewCount > kept) {
            viewCount--;
            releaseLock();
        }
    }

    public int getViewCount() {
        return viewCount;
    }

    public WorkSheet getWindow(int index) {
        return viewList[index];
    }

    void notifyWindows() {
        for (int i = 0; i < viewCount; i++) {
            viewList[i].resetBlocks();
        }
    }

    /**
     * Lays out every window of the book again.
     */
    public void refreshLayout() {
        for (int i = 0; i < viewCount; i++) {
            viewList[i].refreshLayout();
        }
    }

    /**
     * Tells the windows that the cells under them changed: their blocks are built again and the
     * selection of every view is checked against the sheets.
     */
    public void notifyViewsSaved() {
        notifyWindows();
        refreshViews();
    }

    /**
     * Commits the edit that a sheet still holds, on every sheet of the book.
     */
    public void commitEdits() {
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheetList.getSheetAt(i);
            if (sheet.hasPendingEdit()) {
                try {
                    sheet.commitEdit();
                } catch (XlsException e) {
                    sheet.releaseEdit();
                }
            }
        }
    }

    /**
     * The view of the active sheet in the default window.
     */
    SheetViewInfo getActiveSheetView() {
        return getSheetAt(getActiveIndex()).getDefaultView();
    }

    /**
     * The cell at the top left of the active pane of the active sheet's view.
     */
    public CellPosition getViewPosition() {
        SheetViewInfo view = getActiveSheetView();
        int pane = view.getActivePane();
        CellPosition position = new CellPosition();
        position.row = view.getTopRow(pane);
        position.col = view.getLeftColumn(pane);
        return position;
    }

    /**
     * The zoom of the active sheet's view, in percent.
     */
    public double getZoomValue() {
        return getActiveSheetView().getZoom();
    }

    /**
     * Set while a window measures cells to fit columns or rows to them.
     */
    boolean busy;

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Whether fitted column widths are kept in twips measured at the device resolution rather than
     * in 1/256 of a character width.
     */
    public boolean exactWidths;

    public short formatCellText(SheetImpl sheet, int row, int col, short flags, TextBuffer text, TextBuffer format) {
        return 0;
    }

    public void repaintWindows(int flags, int mask, int firstSheet, int firstRow, int firstCol, int lastSheet,
            int lastRow, int lastCol) {
        // Windows are repainted only while notifying is set, which clearLoading turns on and
        // clearNotify off, so nothing is painted during loading.
        if (isNotifying()) {
            for (int i = 0; i < viewCount; i++) {
                viewList[i].markDirtyFlags(flags, mask, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
            }
        }
    }

    /**
     * The windows whose painting saveRecalcState holds until restoreRecalc.
     */
    private WorkSheet[] batchedViews = new WorkSheet[0];

    public void saveRecalcState() {
        // Remembers the pending flag and copies the current windows, each of which starts
        // batching; restoreRecalc later ends exactly these.
        if (isNotifying()) {
            savedRecalcPending = recalcPending;
            batchedViews = java.util.Arrays.copyOf(viewList, viewCount);
            for (int i = 0; i < batchedViews.length; i++) {
                batchedViews[i].startBatch();
            }
        }
    }

    /**
     * this is the counterpart of saveRecalcState, and both do nothing unless notifying is set.
     * With restore, the saved pending flag comes back. Without it, any pending recalculation is
     * dropped and all drawings are invalidated. Row blocks of every sheet are refreshed before the
     * windows resume painting; the windows resumed are those that saveRecalcState held, even where
     * a window or the notifying flag came in between, or the refresh fails
     */
    public void restoreRecalc(boolean restore, boolean full) throws XlsException {
        try {
            if (isNotifying()) {
                if (restore) {
                    recalcPending = savedRecalcPending;
                } else {
                    savedRecalcPending = false;
                    recalcPending = false;
                    invalidateDrawings();
                }
                // Sheets and their row blocks are both walked from the last one; a sheet reporting
                // pending changes also refreshes its format info.
                int n = getSheetCount();
                while (n-- > 0) {
                    SheetImpl sheet = sheetList.getSheetAt(n);
                    int blocks = sheet.getRowBlockCount();
                    while (blocks-- > 0) {
                        sheet.refreshRowBlock(sheet.getRowBlock(blocks), full);
                    }
                    if (sheet.hasPendingChanges()) {
                        sheet.getFormatInfo().refresh();
                    }
                }
            }
        } finally {
            // The held windows are taken and the list emptied before their batches end, so a
            // second restore without a new save ends nothing.
            WorkSheet[] held = batchedViews;
            batchedViews = new WorkSheet[0];
            for (int i = 0; i < held.length; i++) {
                held[i].endBatch();
            }
        }
    }

    void invalidateAllRows() {
        for (int i = 0; i < getSheetCount(); i++) {
            // Clears rows 0 through 1048575, the whole row range, on every sheet.
            sheetList.getSheetAt(i).clearCellRange(0, 1048575);
        }
    }

    public void applyFlags(int flags, int mask, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow,
            int lastCol) {
        // Flag 0x80 clears all rows first; flag 2 adds 0x40 and flag 8 adds 0x80 to the mask.
        // formatRangeAt's 656 has 0x80 set but neither 2 nor 8, so rows are cleared and the mask
        // stays as given.
        if ((flags & 0x80) != 0) {
            invalidateAllRows();
        }
        if ((flags & 2) != 0) {
            mask |= 0x40;
        }
        if ((flags & 8) != 0) {
            mask |= 0x80;
        }
        repaintWindows(flags, mask, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
    }

    public void markRange(int flags) {
        // Covers the whole book: sheets 0 to 32767, rows 0 to 1048575 and columns 0 to 16383, with
        // mask 63.
        applyFlags(flags, 63, 0, 0, 0, 32767, 1048575, 16383);
    }

    void resizeRange(int flags, int mask) {
        applyFlags(flags, mask, 0, 0, 0, 32767, 1048575, 16383);
    }

    void markAll() {
        // Flags -1 set every bit, so all rows are invalidated and the mask 255 passes unchanged.
        resizeRange(-1, 255);
    }

    public void setModified(boolean notify) {
        markModified(notify, 0);
    }

    public void markModified(boolean notify, int flags) {
        // Counts every call; only when notify is true does it repaint, with the given flags over
        // the whole book.
        changeCount++;
        if (notify) {
            markRange(flags);
        }
    }

    public String getFileName() {
        // The book name is copied into a context buffer, cut to the part after its last path
        // separator, and the buffer is handed back; a name without a separator is kept whole.
        CharBuffer buffer = context.obtainString(bookName);
        stripFileName(buffer);
        context.releaseBuffer(buffer);
        return buffer.toString();
    }

    void setBookNameMode(String name, boolean invalidate) {
        // Detects a change including null on either side: null to Book and A to B change, null to
        // null and equal text do not; names are only invalidated when asked and something changed.
        if ((bookName == null ? 1 : 0) != (name == null ? 1 : 0) || name != null && !name.equals(bookName)) {
            if (invalidate) {
                invalidateNames();
            }
            bookName = name;
        }
    }

    static void stripFileName(CharBuffer buffer) {
        int end;
        // Walks back from the end to just after the last separator; without one, end reaches the
        // old start and the buffer stays whole.
        for (end = buffer.length; end > buffer.start && !isPathSeparator(buffer.chars[end - 1]); end--) {}
        buffer.start = end;
    }

    public static boolean samePath(CharBuffer first, CharBuffer second, boolean matchNames) {
        boolean same = false;
        // Either buffer empty answers false.
        if (first.length != 0 && second.length != 0) {
            int start = second.start;
            stripFileName(first);
            stripFileName(second);
            // With matchNames, when both buffers had a directory part, the full texts are compared
            // instead of the directories alone.
            if (matchNames && second.start > start && first.start > 0) {
                second.start = start;
                first.start = 0;
            }
            same = second.sameAs(first);
            // second's start is put back, while first keeps the start stripFileName gave it.
            second.start = start;
        }
        return same;
    }

    public boolean isInBookDir(CharBuffer buffer, boolean matchNames) {
        boolean same = false;
        // Same comparison against the book name: an empty book name answers false, the context
        // buffer is handed back and the caller's buffer start restored.
        if (bookName.length() != 0) {
            int start = buffer.start;
            CharBuffer bookBuffer = context.obtainString(bookName);
            stripFileName(buffer);
            stripFileName(bookBuffer);
            if (matchNames && buffer.start > start && bookBuffer.start > 0) {
                buffer.start = start;
                bookBuffer.start = 0;
            }
            same = buffer.sameAs(bookBuffer);
            context.releaseBuffer(bookBuffer);
            buffer.start = start;
        }
        return same;
    }

    public int indexOfSheetRef(SheetImpl sheet) {
        return sheetList.indexOf(sheet);
    }

    /**
     * Deletes the sheet of the name; an unknown name throws.
     */
    public void removeSheet(String name) throws XlsException {
        SheetImpl sheet = findSheetByTitle(name);
        if (sheet == null) {
            throwBadArgument();
        }
        deleteSheets(sheet.getSheetNumber(), 1);
    }

    public SheetImpl findSheetByTitle(String name) {
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheetList.getSheetAt(i);
            // First sheet whose title matches by the context's name rule; null when none does.
            if (sheet != null && getContext().namesEqual(sheet.getName(), name)) {
                return sheet;
            }
        }
        return null;
    }

    public SheetImpl findSheetByName(String codeName) {
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheetList.getSheetAt(i);
            if (sheet != null && getContext().namesEqual(sheet.getCodeName(), codeName)) {
                return sheet;
            }
        }
        return null;
    }

    public void recalcNow(boolean onlyIfAuto) {
        // Runs when automatic calculation is on or not required, a calculator exists and no load
        // holds the book; any Throwable from the calculator is swallowed, so the calling edit
        // still completes.
        if ((!onlyIfAuto || autoCalc) && environment.calculator != null && !updating) {
            try {
                environment.calculator.refreshBook(this, false, onlyIfAuto);
            } catch (Throwable e) {}
        }
    }

    public DefinedName findRef(String name, SheetImpl sheet) {
        // Book-level match first; a sheet-level one replaces it when there is no book-level match
        // or when the local has a formula. A book-level Rate plus a formula-less Rate on Data
        // gives the book-level one; once the local has a formula it wins for Data.
        int global = indexOfRef(name, null);
        DefinedName found = global >= 0 ? getNameEntry(global) : null;
        if (sheet != null) {
            int local = indexOfRef(name, sheet);
            if (local >= 0) {
                DefinedName localName = getNameEntry(local);
                if (found == null || localName.formula != null) {
                    found = localName;
                }
            }
        }
        return found;
    }

    public DefinedName getDefinedName(String name) {
        int index = indexOfSheet(name);
        return index == -1 ? null : getNameEntry(index);
    }

    public int indexOfSheet(String name) {
        // 33 is the character '!': Data!Rate looks for Rate scoped to sheet Data when that sheet
        // exists, while Missing!Rate, with no sheet named Missing, is looked up whole as a
        // book-level name.
        int bang = name.indexOf(33);
        SheetImpl sheet = null;
        if (bang > 0 && (sheet = findSheetByTitle(name.substring(0, bang))) != null) {
            name = name.substring(bang + 1);
        }
        return indexOfRef(name, sheet);
    }

    public DefinedName findRefByName(String name, SheetImpl sheet) {
        // Uses matchesLoosely instead of matches and answers the first hit.
        for (int i = 0; i < definedNames.size(); i++) {
            DefinedName definedName = (DefinedName) definedNames.getOrNull(i);
            if (definedName.matchesLoosely(name, sheet)) {
                return definedName;
            }
        }
        return null;
    }

    public DefinedName findRefExact(String name, SheetImpl sheet) {
        int index = indexOfRef(name, sheet);
        return index == -1 ? null : getNameEntry(index);
    }

    public int indexOfRef(String name, SheetImpl sheet) {
        // Empty slots are skipped and the first matching name wins; -1 when none matches.
        for (int i = 0; i < definedNames.size(); i++) {
            DefinedName definedName = (DefinedName) definedNames.getOrNull(i);
            if (definedName != null && definedName.matches(name, sheet)) {
                return i;
            }
        }
        return -1;
    }

    void invalidateDrawings() {
        // Invalidates every shape of every sheet that has a drawing.
        int n = getSheetCount();
        while (n-- > 0) {
            SheetImpl sheet = sheetList.getSheetAt(n);
            if (sheet.hasDrawing()) {
                ShapeGroup drawings = sheet.getDrawingContainer();
                for (int i = 0; i < drawings.getShapeCount(); i++) {
                    drawings.getShape(i).invalidate();
                }
            }
        }
    }

    public void incrementLock() {
        lockCount++;
    }

    public void fireSettingsChanged() {
        // Flushes the calculator's results for the book, where fireStructureChanged resets it;
        // both are skipped in headless books and when no calculator is set.
        if (!headless && environment.calculator != null) {
            environment.calculator.flushBook(this);
        }
    }

    public void fireStructureChanged() {
        if (!headless && environment.calculator != null) {
            environment.calculator.resetBook(this);
        }
    }

    public void invalidateNames() {
        if (!headless) {
            environment.notifyBefore();
        }
    }

    @Override
    public int getDefinedNameCount() {
        return definedNames.size();
    }

    public DefinedName getNameEntry(int index) {
        return (DefinedName) definedNames.getOrNull(index);
    }

    public DefinedName getOrCreateName(int index) {
        // Fills the slot on demand: the table is grown to hold index + 1 entries and a new name
        // bound to this book is placed at index.
        DefinedName definedName = getNameEntry(index);
        if (definedName == null) {
            definedNames.ensureCapacity(index + 1);
            definedNames.setElement(index, definedName = new DefinedName(this));
        }
        return definedName;
    }

    public NumberFormatCode getOrCreateNumberFormat(int index, int precision, boolean general) {
        // A missing slot gets a new code; a type 9 slot is updated in place with the given
        // precision and general flag, as initDefaults does; other codes come back unchanged.
        NumberFormatCode format = getFormatFor(index);
        if (format == null) {
            formatTable.ensureCapacity(index + 1);
            formatTable.setElement(index, format = new NumberFormatCode(precision, general));
        } else if (format.getType() == 9) {
            format.precision = precision;
            format.general = general;
        }
        return format;
    }

    public CellHyperlink getOrCreateFormat(int index) {
        CellHyperlink fill = getHyperlinkAt(index);
        if (fill == null) {
            fillTable.ensureCapacity(index + 1);
            fillTable.setElement(index, fill = new CellHyperlink());
        }
        return fill;
    }

    public SheetImpl.SheetCopierHolder getOrCreatePivot(int index) {
        // Reads only: an index past the end gives null and nothing is created.
        return (SheetImpl.SheetCopierHolder) nameTable.getOrNull(index);
    }

    public FontFormat getFont(int index) {
        // A missing font is created on the context and stored at index; initDefaults relies on
        // this to have fonts 0 to 4.
        FontFormat font = getFontAt(index);
        if (font == null) {
            fontTable.ensureCapacity(index + 1);
            fontTable.setElement(index, font = new FontFormat(getContext()));
        }
        return font;
    }

    public int getFontCount() {
        return fontTable.size();
    }

    public FontFormat getFontAt(int index) {
        return (FontFormat) fontTable.getOrNull(index);
    }

    public int getFillCount() {
        // Counts formatTable, the number formats; getFormatCount below counts fillTable.
        return formatTable.size();
    }

    public int getFormatCount() {
        return fillTable.size();
    }

    public NumberFormatCode getFormatFor(int index) {
        return (NumberFormatCode) formatTable.getOrNull(index);
    }

    public int getStyleIndexOf(NumberFormatCode format) {
        return formatTable.indexOf(format);
    }

    public CellHyperlink getHyperlinkAt(int index) {
        return (CellHyperlink) fillTable.getOrNull(index);
    }

    public int getStyleCount() {
        return xfTable.size();
    }

    public final CellData getXf(int index) {
        return xfTable.get(index);
    }

    public final CellData getStyle(int index) {
        return xfTable.resolve(index);
    }

    public void lockRecalc() {
        // Stops recalcNow until clearLoading lowers the flag.
        updating = true;
    }

    /**
     * Whether loading is over: no load holds the book's recalculation.
     */
    public boolean isLoaded() {
        return !updating;
    }

    /**
     * Marks the book as one without a window; its sheets and recalculation then work without
     * painting.
     */
    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    public void clearLoading() {
        // Ends loading: updating is cleared, notification and repainting turned on, and the
        // calculator's refreshAll(false) runs; an interruption is ignored.
        updating = false;
        notifying = true;
        if (environment.calculator != null) {
            try {
                environment.calculator.refreshAll(false);
            } catch (InterruptedException e) {}
        }
    }

    void clearNotify() {
        // Stops the calculator only if notification was on, then turns it off, so repaintWindows
        // and saveRecalcState do nothing until clearLoading.
        if (notifying && environment.calculator != null) {
            environment.calculator.stop();
        }
        notifying = false;
    }

    public boolean isNotifying() {
        return notifying;
    }

    @Override
    public String toString() {
        return getBookName();
    }

    protected SheetImpl createSheet(int index) {
        return new SheetImpl(this, index, headless);
    }

    static int executeLoad(BookReader reader) throws Exception {
        // Records the reader's answer on the book and repaints everything; the catch only
        // rethrows.
        try {
            int loaded = reader.read();
            Workbook book = reader.book;
            book.result = loaded;
            book.markAll();
            return book.result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * sniffs the first six bytes. A compound document is read as a binary workbook, a zip package
     * as an XLSX workbook, and anything else is imported as text into the first sheet. The return
     * value is whatever ends up in result: a text import gives 15 after a UTF-16 byte order mark
     * and 3 otherwise
     */
    int loadSource(DataSource source, DocumentInput location, String password) throws Exception {
        // The location is recorded before anything is read, so it stays set even when the load
        // fails.
        this.sourceFile = location;
        int ownsSource = 0;
        // Only the first six bytes are read into the buffer; they decide the format and are
        // replayed when the source cannot seek.
        byte[] header = new byte[256];
        int binary = 0;
        int offset = 0;
        // A source shorter than six bytes goes straight to the text import below.
        int read = source.read(header, 0, 6);
        if (read == 6) {
            BookReader reader = null;
            if (FormatDetector.isCompoundDocument(header, 6)) {
                // A source that cannot seek is wrapped so the six header bytes come first again,
                // and the wrapper is owned and closed here.
                if (!source.isSeekable()) {
                    DataSource buffered = new PrefixedDataSource(header, read, source);
                    if (ownsSource != 0) {
                        source.close();
                    }
                    source = buffered;
                    ownsSource = 1;
                }
                // The reader starts from byte 0 with the header included.
                source.seek(0L);
                reader = new BookReader(this, source, password);
            }
            if (reader != null) {
                // executeLoad stores the reader's answer in result, which is returned after the
                // reader and any owned wrapper are closed.
                executeLoad(reader);
                reader.close();
                if (ownsSource != 0) {
                    source.close();
                }
                return result;
            }
            // Zip packages start with the bytes P and K.
            if (header[0] == 'P' && header[1] == 'K') {
                // a zip package, as an XLSX or XLSB workbook is: its parts are read into the emptied book
                if (!source.isSeekable()) {
                    source = new PrefixedDataSource(header, read, source);
                    ownsSource = 1;
                }
                source.seek(0L);
                // The whole package is read into memory; its length is cast to int.
                byte[] data = new byte[(int) source.length()];
                source.read(data, 0, data.length);
                // The book is reset to defaults before the parts are read, so nothing of the
                // previous content remains.
                resetContents(true);
                com.selnotia.opc.PackageStore store =
                        new com.selnotia.opc.PackageStore(new ByteArrayInputStream(data));
                // Passes 1 to the part reader when the package holds /xl/workbook.bin and 0
                // otherwise.
                com.selnotia.spreadsheet.OoxmlPartBase.create(store, this, store.containsPart("/xl/workbook.bin") ? 1 : 0).writeParts();
                store.close();
                // Styles are compacted and formulas refreshed, then the engine's saveFileToTarget
                // with 5 is run and finished.
                refreshAll();
                getEngine().saveFileToTarget(this, (short) 5).finish();
                if (ownsSource != 0) {
                    source.close();
                }
                return result;
            }
        }
        // not a binary workbook: import the content as text
        int unicode = 1;
        int encoding = 88591;
        // Bytes -1,-2 and -2,-1 are the UTF-16 byte order marks FF FE and FE FF; either keeps
        // unicode at 1, and any other start is checked for control bytes.
        if (header[0] == -1 && header[1] == -2) {
            int bomEncoding = 1200;
        } else if (header[0] == -2 && header[1] == -1) {
            int bomEncoding = 1201;
        } else {
            unicode = 0;
            // A header byte below a space other than tab, line feed or carriage return marks the
            // data as binary and ends the load with code 12: a,b then CR, LF and 1 passes, a zero
            // byte in the first six fails.
            for (int i = 0; i < read; i++) {
                char c = (char) (header[i] & 0xff);
                if (c < ' ') {
                    switch (c) {
                        case '\t':
                        case '\n':
                        case '\r':
                            break;
                        default:
                            binary = 1;
                            break;
                    }
                }
            }
        }
        if (binary != 0) {
            throwSXException((short) 12);
        }
        // Seekable sources rewind; others are wrapped so the header bytes come first again, and a
        // read of -1 leaves the source unwrapped.
        if (source.isSeekable()) {
            source.seek(0L);
        } else if (read >= 0) {
            DataSource buffered = new PrefixedDataSource(header, read, source);
            if (ownsSource != 0) {
                source.close();
            }
            source = buffered;
            ownsSource = 1;
        }
        CsvReader textReader = new CsvReader();
        try {
            // Reset first, then the whole data is imported into sheet 0 from its top-left cell;
            // failures inside the import are swallowed, so a partly read text keeps what was
            // imported and the load still answers 15 or 3.
            resetContents(true);
            byte[] data = new byte[(int) source.length()];
            source.read(data, 0, (int) source.length());
            textReader.open(new ByteArrayInputStream(data), null);
            sheetList.getSheetAt(0).importCsvData(new StyleSource(0, 0), textReader, false, true, false);
        } catch (Exception e) {} finally {
            textReader.close();
        }
        result = unicode != 0 ? 15 : 3;
        if (ownsSource != 0) {
            source.close();
        }
        return result;
    }

    public int loadFromSource(DataSource source, DocumentInput location, String password)
            throws IOException, XlsException {
        // succeeded falls to 0 on any exception so the finally closes the source; on success the
        // caller closes it.
        int succeeded = 1;
        try {
            return loadSource(source, location, password);
        } catch (IOException e) {
            succeeded = 0;
            throw e;
        } catch (XlsException e) {
            succeeded = 0;
            throw e;
        } catch (Error e) {
            succeeded = 0;
            throw e;
        } catch (RuntimeException e) {
            succeeded = 0;
            throw e;
        } catch (Exception e) {
            // Checked exceptions of other types become an IOException with the same message and
            // the original as cause.
            IOException wrapped = new IOException(e.getMessage());
            wrapped.initCause(e);
            succeeded = 0;
            throw wrapped;
        } finally {
            if (succeeded == 0 && source != null) {
                source.close();
            }
        }
    }

    public boolean writeInternal(Sheet sheet, DataSink sink, int type, String password, short flags) throws Exception {
        // The requested type is kept in result before anything is written.
        result = (short) type;
        boolean written = false;
        // Formulas are recalculated before saving when automatic calculation is on or a
        // recalculation is flagged; recalcNow(false) then ignores the autoCalc setting.
        if (isAutoCalc() || needsRecalc) {
            recalcNow(false);
        }
        try {
            // Only type 11 is written, through BookWriter; any other type writes nothing and
            // answers false, and the sink is flushed on every path.
            if (type != 11) {
                return written;
            }
            BookWriter writer = new BookWriter(this, sink, password, flags);
            boolean saved = writer.write();
            writer.close();
            return saved;
        } finally {
            sink.flush();
        }
    }

    public boolean writeChecked(Sheet sheet, DataSink sink, int type, String password, short flags)
            throws IOException, XlsException {
        // Wraps exceptions as loadFromSource does but closes nothing; the caller owns the sink.
        try {
            return writeInternal(sheet, sink, type, password, flags);
        } catch (IOException e) {
            throw e;
        } catch (XlsException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            IOException wrapped = new IOException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    public void setRangeValue(SheetImpl sheet, SheetImpl refSheet, int row, int col, String name, String formula,
            FormatOptions options) throws XlsException {
        setRangeValueWith(sheet, refSheet, row, col, name, formula, options, false);
    }

    public void setSheetValue(SheetImpl sheet, DrawObject formula, String name, boolean replace, boolean hidden)
            throws XlsException {
        setSheetValueCore(sheet, formula, name, hidden ? 1024 : 0, replace);
    }

    public void setRangeValueWith(SheetImpl sheet, SheetImpl refSheet, int row, int col, String name, String formula,
            FormatOptions options, boolean replace) throws XlsException {
        int typed = 0;
        short flags = 0;
        // An existing name's type, its low four bits, is carried into the new flags; the typed bit
        // 0x200 stays clear, so setRangeValueStyled compiles the text as written.
        DefinedName existing = findRefExact(name, sheet);
        if (existing != null) {
            flags = existing.getType();
        }
        setRangeValueStyled(sheet, refSheet, row, col, name, formula, options,
                (short) ((typed != 0 ? 512 : 0) | 0xf & flags), replace);
    }

    public void setRangeValueStyled(SheetImpl sheet, SheetImpl refSheet, int row, int col, String name, String value,
            FormatOptions options, short flags, boolean replace) throws XlsException {
        // The low four bits pick how a typed value, bit 0x200, becomes formula text; numeric, date
        // and boolean types first lose surrounding spaces and one pair of enclosing quotes.
        short type = (short) (flags & 0xf);
        // typed values are normalised into formula text first
        if ((flags & 0x200) != 0) {
            if (value != null) {
                CharBuffer buffer = null;
                // Types 3 and 5 must be one whole integer with nothing after it and are written
                // back with the locale's decimal separator; anything else fails with code 73.
                if (type == 3 || type == 5) {
                    String text = value.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    buffer = context.obtainString(text);
                    if (!buffer.readInt() || !buffer.atEnd()) {
                        throwSXException((short) 73);
                    }
                    TextBuffer formatted = new TextBuffer();
                    context.writeNumber(buffer.intValue, formatted, options.locale.decimalSeparator);
                    value = formatted.toString();
                }
                // Type 2 must parse as an integer with nothing after it, so 42 in quotes with
                // spaces around becomes 42; otherwise code 73.
                if (type == 2) {
                    String text = value.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    buffer = context.obtainString(text);
                    if (!buffer.parseInt() || !buffer.atEnd()) {
                        throwSXException((short) 73);
                    }
                    value = Integer.toString(buffer.intValue);
                }
                // Type 4 is a date: text the date parser accepts becomes its serial; otherwise the
                // raw value must be an integer within the serial range and is used as the serial.
                // An invalid parsed date, or neither form, fails with code 73.
                if (type == 4) {
                    String text = value.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    buffer = context.obtainString(text);
                    DateTimeValue date = new DateTimeValue();
                    if (!date.parseWithOptions(context, buffer, null, options.locale)) {
                        CharBuffer numberBuffer = context.obtainString(value);
                        if (!numberBuffer.readInt() || !numberBuffer.atEnd()
                                || !DateTimeValue.isInSerialRange(numberBuffer.intValue)) {
                            throwSXException((short) 73);
                        }
                        date.serial = numberBuffer.intValue;
                        context.releaseBuffer(numberBuffer);
                        Object released = null;
                    } else if (!date.isValid()) {
                        throwSXException((short) 73);
                    }
                    TextBuffer formatted = new TextBuffer();
                    context.writeNumber(date.serial, formatted, options.locale.decimalSeparator);
                    value = formatted.toString();
                }
                // Type 1 is text and is wrapped in quotes unless it already starts and ends with
                // one: abc becomes "abc".
                if (type == 1) {
                    if (!value.startsWith("\"") || !value.endsWith("\"")) {
                        value = "\"" + value + "\"";
                    }
                } else if (type == 7) {
                    String text = value.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    value = !text.equalsIgnoreCase("0") && !text.equalsIgnoreCase("false") ? "1" : "0";
                } else if (type != 2 && type != 3 && type != 4 && type != 5) {
                    throwSXException((short) 72);
                }
                if (buffer != null) {
                    context.releaseBuffer(buffer);
                }
                Object released = null;
            } else {
                // With the typed bit, a null value stays null and the name ends up without a
                // formula.
                value = null;
            }
        }
        DrawObject formula = null;
        if (value != null) {
            // Compiled relative to refSheet and the given cell with flags 1085440; a null value
            // leaves formula null.
            formula = environment.getFormulaEngine().compileText(value, this, refSheet, row, col, 1085440, null, options);
        }
        setSheetValueCore(sheet, formula, name, flags, replace);
    }

    private void setSheetValueCore(SheetImpl sheet, DrawObject formula, String name, int flags, boolean replace)
            throws XlsException {
        int created = 0;
        // Without a sheet, a Sheet!Name prefix naming an existing sheet scopes the name to that
        // sheet; otherwise the full text stays the name.
        if (sheet == null) {
            CharBuffer buffer = context.obtainBuffer();
            buffer.set(name);
            int bang = buffer.indexOf((short) 33);
            context.releaseBuffer(buffer);
            if (bang > 0 && (sheet = findSheetByTitle(name.substring(0, bang))) != null) {
                name = name.substring(bang + 1);
            }
        }
        DefinedName definedName = findRefExact(name, sheet);
        DrawObject previous = null;
        // A missing name is created with the given scope and appended; an existing one remembers
        // its previous formula.
        if (definedName == null) {
            definedName = new DefinedName(this);
            definedName.setName(name, true);
            definedName.sheet = sheet;
            definedNames.add((Object) definedName);
            int added = 1;
        } else {
            previous = definedName.formula;
        }
        if (formula == null) {
            definedName.formula = null;
        } else {
            definedName.setFormula(formula);
        }
        // When a sheet-scoped name had no formula before and a book-level name with the same text
        // exists, recalcDefinedName runs for the book-level one.
        if (sheet != null) {
            int global = indexOfRef(definedName.getName(), null);
            if (global >= 0 && previous == null) {
                calcEngine().recalcDefinedName(getNameEntry(global));
            }
        }
        // The low four bits give the type and bit 0x400 the hidden flag; setSheetValue passes 1024
        // for hidden names.
        definedName.type = (short) (flags & 0xf);
        definedName.hidden = (flags & 0x400) != 0;
        if (0 != 0) {
            deleteDefinedName(name);
        }
        invalidateNames();
        fireStructureChanged();
        // Reference listeners are told only when an existing formula was replaced by a different
        // object.
        if (previous != null && previous != definedName.formula) {
            notifyReferencesChanged();
        }
        // Counts the change and repaints with flags 0.
        setModified(true);
    }

    void notifyReferencesChanged() {
        environment.notifyAfter();
    }

    void resetSheetLayouts() {
        // Row and column information of every sheet is reset, storage trimmed, then styles
        // compacted and formulas refreshed.
        for (int i = 0; i < getSheetCount(); i++) {
            SheetImpl sheet = sheetList.getSheetAt(i);
            sheet.rowInfo.reset();
            sheet.colInfo.reset();
        }
        shrink();
        refreshAll(true, true);
    }

    public void saveStyleStates() {
        // Saves the state of every cell format and every font, walking each table from the end.
        int i = getStyleCount();
        while (i-- > 0) {
            getXf(i).saveState();
        }
        i = getFontCount();
        while (i-- > 0) {
            getFontAt(i).saveState();
        }
    }

    void restoreStyleStates() {
        // Puts back only the cell formats' saved state; fonts keep their current one.
        int i = getStyleCount();
        while (i-- > 0) {
            getXf(i).restoreState();
        }
    }

    public void refreshDetail(boolean collect, boolean keepStyles, SheetImpl sheet, boolean allSheets,
            boolean includePivots, boolean markModified, short mode) throws InterruptedException {
        if (allSheets) {
            // Collecting marks each name used when it has a formula and is not deleted, unused
            // otherwise, before the sheets report what they use.
            if (collect) {
                for (int i = 0; i < getDefinedNameCount(); i++) {
                    DefinedName definedName = getNameEntry(i);
                    if (definedName.getFormula() != null && !definedName.isDeleted()) {
                        definedName.setUsedIndexFlag();
                    } else {
                        definedName.setUnusedIndexFlag();
                    }
                }
            }
            // Copied-sheet holders finish editing before the book's own sheets, both walked from
            // the end.
            int holders = nameTable.size();
            while (holders-- > 0) {
                getOrCreatePivot(holders).getSheet().finishEditing(collect, keepStyles, markModified, mode);
            }
            int sheets = getSheetCount();
            while (sheets-- > 0) {
                sheetList.getSheetAt(sheets).finishEditing(collect, keepStyles, markModified, mode);
            }
        } else if (sheet != null) {
            sheet.finishEditing(collect, keepStyles, markModified, mode);
        }
        if (isPivotCacheActive()) {
            getPivotCache().applyFlags(collect, keepStyles, includePivots, markModified, mode);
        }
        // For a pass without a single sheet, every name formula and every fill anchor is marked
        // used.
        if (sheet == null && collect) {
            int n = getDefinedNameCount();
            while (n-- > 0) {
                DrawObject formula = getNameEntry(n).getFormula();
                if (formula != null) {
                    formula.setUsed();
                }
            }
            int fills = getFormatCount();
            while (fills-- > 0) {
                DrawObject target = getHyperlinkAt(fills).anchor;
                if (target != null) {
                    target.setUsed();
                }
            }
        }
        // The name table is compacted only for an all-sheets pass; mode 1 then sorts names by
        // NameOrder on the context, and all marks are reset.
        if (allSheets) {
            definedNames.compact(0);
        }
        if (mode == 1) {
            definedNames.sort(new NameOrder(context));
        }
        definedNames.resetAll();
    }

    /**
     * Mark-and-sweep over the style tables: marks are reset, sheets and used copy holders mark
     * what they reference, parents of used formats and FormatRef targets are marked, and the
     * tables are compacted.
     */
    void compactStyles() {
        viewsList.compact();
        nameTable.resetTo(0);
        // 21 and 5 are the counts of built-in cell formats and default fonts that initDefaults
        // creates; they go to resetTo and compact for those tables, while the other tables use 0.
        xfTable.resetTo(21);
        fontTable.resetTo(5);
        fillTable.resetTo(0);
        if (isPivotCacheActive()) {
            getPivotCache().clearAll();
        }
        int sheets = getSheetCount();
        while (sheets-- > 0) {
            sheetList.getSheetAt(sheets).reclaimResources();
        }
        int holders = nameTable.size();
        while (holders-- > 0) {
            SheetImpl.SheetCopierHolder holder = getOrCreatePivot(holders);
            if (holder.isUsed()) {
                holder.getSheet().reclaimResources();
            }
        }
        // parents of used styles stay in use
        for (int i = 0; i < getStyleCount(); i++) {
            CellData style = getXf(i);
            if (style.isUsedIndexFlag()) {
                // Climbs a used format's parent chain, marking each unmarked parent and stopping
                // at the first already marked, so a shared ancestor chain is climbed once.
                while ((style = style.parent) != null && style.isUnusedIndexFlag()) {
                    style.setUsed();
                }
            }
        }
        // Each FormatRef is re-pointed to the table's shared equal instance, which is marked used
        // so compaction keeps it.
        if (formatRefs != null) {
            for (FormatRef ref : formatRefs) {
                CellData original = ref.style;
                CellData shared = (CellData) xfTable.getSlot(original);
                ref.style = shared;
                if (shared.isUnusedIndexFlag()) {
                    shared.setUsed();
                }
            }
        }
        nameTable.compact(0);
        if (xfTable.isBeforeEnd(21)) {
            xfTable.compact(21);
        }
        // After the cell formats are compacted, the number format and font of each survivor are
        // marked, so a font used only by removed formats is dropped when fonts are compacted next.
        for (int i = 0; i < getStyleCount(); i++) {
            CellData style = getXf(i);
            style.getFormat().setUsed();
            style.getFontRef().setUsed();
        }
        if (fontTable.isBeforeEnd(5)) {
            fontTable.compact(5);
        }
        fillTable.compact(0);
        if (isPivotCacheActive()) {
            getPivotCache().removeUnused();
        }
    }

    public void compactModifiedStyles() {
        viewsList.compact();
        nameTable.resetTo(0);
        // Same marking as compactStyles, but the cell format and font tables are not compacted:
        // their marks are reset and the entries reporting isModified go into changedStyles and
        // changedFonts, whose lists are reused between calls.
        xfTable.resetTo(0);
        fontTable.resetTo(0);
        fillTable.resetTo(0);
        if (isPivotCacheActive()) {
            getPivotCache().clearAll();
        }
        int sheets = getSheetCount();
        while (sheets-- > 0) {
            sheetList.getSheetAt(sheets).reclaimResources();
        }
        int holders = nameTable.size();
        while (holders-- > 0) {
            SheetImpl.SheetCopierHolder holder = getOrCreatePivot(holders);
            if (holder.isUsed()) {
                holder.getSheet().reclaimResources();
            }
        }
        for (int i = 0; i < getStyleCount(); i++) {
            CellData style = getXf(i);
            if (style.isUsedIndexFlag()) {
                while ((style = style.parent) != null && style.isUnusedIndexFlag()) {
                    style.setUsed();
                }
            }
        }
        if (formatRefs != null) {
            for (FormatRef ref : formatRefs) {
                CellData original = ref.style;
                CellData shared = (CellData) xfTable.getSlot(original);
                ref.style = shared;
                if (shared.isUnusedIndexFlag()) {
                    shared.setUsed();
                }
            }
        }
        nameTable.compact(0);
        xfTable.resetAll();
        if (changedStyles == null) {
            changedStyles = new ArrayList<>();
        } else {
            changedStyles.clear();
        }
        for (int i = 0; i < getStyleCount(); i++) {
            CellData style = getXf(i);
            if (style.isModified()) {
                changedStyles.add(style);
                style.getFormat().setUsed();
                style.getFontRef().setUsed();
            }
        }
        fontTable.resetAll();
        if (changedFonts == null) {
            changedFonts = new ArrayList<>();
        } else {
            changedFonts.clear();
        }
        for (int i = 0; i < getFontCount(); i++) {
            FontFormat font = getFontAt(i);
            if (font.isModified()) {
                changedFonts.add(font);
            }
        }
        fillTable.compact(0);
        if (isPivotCacheActive()) {
            getPivotCache().removeUnused();
        }
    }

    /**
     * copies source into every other registered view, through a cross-book context when source
     * belongs to another workbook, and then copies each sheet's view; free view slots are skipped
     */
    public void copyViews(WorkbookViewInfo source) {
        Workbook sourceBook = source.getWorkbook();
        // A cross-book CopyContext is made when source belongs to another workbook.
        CopyContext copyContext = sourceBook != this ? new CopyContext(this, sourceBook) : new CopyContext();
        int n = viewsList.size();
        Object previous = null;
        while (n-- > 0) {
            WorkbookViewInfo view = viewsList.get(n);
            if (view != null && view != source) {
                copyContext.beginCopy();
                view.copy(source, copyContext);
                copyContext.endCopy();
            }
        }
        // Each sheet then copies its view from the source's sheet info at the same index.
        int sheets = getSheetCount();
        while (sheets-- > 0) {
            getSheetAt(sheets).copyViews(source.getSheetInfo(sheets),
                    com.selnotia.spreadsheet.CopyContext.of(copyContext, null));
        }
    }

    @Override
    protected void copyState(Const source, CopyInfo info, CopyState state) {
        if (state.isSkipped()) {
            return;
        }
        // A copy with no target is a full copy: shared engine, collection, context, book handle,
        // all tables, names and settings are assigned. A target of DrawingLayer.DEFAULT, or a full
        // copy, also copies the palette and both drawing-layer caches.
        int fullCopy = info.getTarget() == null ? 1 : 0;
        int copyLayers = fullCopy == 0 && info.getTarget() != DrawingLayer.DEFAULT ? 0 : 1;
        Workbook other = (Workbook) source;
        // A plain CopyInfo is wrapped so both books can be recorded on it.
        if (!(info instanceof CopyContext)) {
            info = new CopyContext(info);
        }
        ((CopyContext) info).setBooks(this, other);
        CopyState.Assigner references = state.references();
        if (fullCopy != 0) {
            references.assignShared(other.calcEngine, calcEngine, info);
            references.assignShared(other.environment, environment, info);
            references.assignShared(other.context, context, info);
            references.assignShared(other.bookContext, bookContext, info);
        }
        // Views, sheets and the source location are copied in every mode.
        state.withCopy(info).assign(other.viewsList, viewsList, info);
        CopyState.Assigner values = state.values();
        if (copyLayers != 0 || fullCopy != 0) {
            values.assignShared(other.getPalette(), getPalette(), info);
        }
        if (fullCopy != 0) {
            values.assign(other.fontTable, fontTable, info);
            values.assign(other.formatTable, formatTable, info);
            values.assign(other.fillTable, fillTable, info);
            values.assign(other.xfTable, xfTable, info);
            values.assign(other.definedNames, definedNames, info);
        }
        if (copyLayers != 0) {
            values.assign(other.rowCache, rowCache, info);
            values.assign(other.columnCache, columnCache, info);
        }
        if (fullCopy != 0) {
            pivotCache = (PivotFieldCollection) values.assign(other.pivotCache, pivotCache, info);
        }
        values.assign(other.sheetList, sheetList, info);
        sourceFile = (DocumentInput) values.assign(other.sourceFile, sourceFile, info);
        if (fullCopy != 0) {
            values.assign(other.nameTable, nameTable, info);
            structureProtected = values.assign(other.structureProtected, structureProtected, info);
            protectionFlags = values.assign(other.protectionFlags, protectionFlags, info);
            bookName = (String) values.assign(other.bookName, bookName, info);
            codeName = (String) values.assign(other.codeName, codeName, info);
            saveFile = (DocumentInput) values.assign(other.saveFile, saveFile, info);
            iterationDelta = values.assign(other.iterationDelta, iterationDelta, info);
            autoCalc = values.assign(other.autoCalc, autoCalc, info);
            sharedFormulaMode = values.assign(other.sharedFormulaMode, sharedFormulaMode, info);
            needsRecalc = values.assign(other.needsRecalc, needsRecalc, info);
            iterate = values.assign(other.iterate, iterate, info);
            notifying = values.assign(other.notifying, notifying, info);
            saveRequired = values.assign(other.saveRequired, saveRequired, info);
            maxIterations = values.assign(other.maxIterations, maxIterations, info);
        }
        super.copyState(source, info, state);
        state.end();
        // When anything changed, the whole book is repainted and names invalidated.
        if (state.isChanged()) {
            markAll();
            invalidateNames();
        }
    }

    public void copyFrom(Workbook source) throws XlsException {
        // The source is compacted first, which changes the source's own tables; then the copy
        // runs, sheets join their copied drawings, and the source's default view is copied and
        // spread to every view.
        source.compactStyles();
        CopyContext copyContext = new CopyContext();
        copyContext.prepare();
        copy(source, copyContext);
        for (int i = 0; i < getSheetCount(); i++) {
            getSheetAt(i).joinCopiedDrawing();
        }
        defaultView.copyFrom(source.defaultView);
        copyViews(defaultView);
    }

    public void deleteDefinedNameAt(int index) throws XlsException {
        DefinedName definedName = getNameEntry(index);
        // Only a name with a formula is affected: the entry stays in the table with its formula
        // cleared, and a sheet-scoped one makes the engine recalculate it.
        if (definedName.formula != null) {
            definedName.clearFormula();
            invalidateNames();
            fireStructureChanged();
            setModified(true);
            if (definedName.sheet != null) {
                calcEngine().recalcDefinedName(definedName);
            }
            notifyReferencesChanged();
        }
    }

    @Override
    public void insertSheets(int index, int count) throws XlsException {
        insertBlankSheets(index, count);
    }

    public void insertBlankSheets(int index, int count) throws XlsException {
        int first = index;
        int last = index + count - 1;
        // Accepted when index lies from 0 to the current count, count is at least 1, the last new
        // index is at most 32767 and the book stays within 32768 sheets; with 3 sheets, index 1
        // and count 2 open slots 1 and 2 and move the old sheets 1 and 2 to 3 and 4.
        if (first >= 0 && first <= getSheetCount() && count >= 1 && last <= 32767
                && getSheetCount() + count <= 32768) {
            RecalcEngine engine = calcEngine();
            engine.ensureReady();
            sheetList.insertGap(index, count);
            // Sheets are created and placed in one pass, and their layouts are reset in a second
            // pass once all are in the list.
            for (int s = first; s <= last; s++) {
                SheetImpl sheet = createSheet(s);
                sheetList.setElement(s, sheet);
            }
            for (int s = first; s <= last; s++) {
                ((SheetImpl) getSheet(s)).resetLayout();
            }
            refreshViews();
            // shiftRows gets the inserted range and a positive count, the mirror of deleteSheets.
            engine.shiftRows(this, first, last, count);
            sheetsChanged(512);
            engine.ensureReady();
            return;
        }
        throw new XlsException("InvalidArgument");
    }

    public void copySheets(int index, WorkbookViewInfo view) throws XlsException {
        WorkbookViewInfo selection = view;
        if (selection.getWorkbook() != this) {
            throwBadArgument();
        }
        if (index < 0 || index > 32767) {
            throwBadArgument();
        }
        // Copies go to consecutive positions from min; each insertion shifts the originals behind
        // it, and sheetsChanged keeps their sheetIndex current. With [A, B, C], copying A and C to
        // index 3 gives [A, B, C, A (2), C (2)].
        int min = Math.min(index, getSheetCount());
        SheetImpl[] sheets = new SheetImpl[selection.countSelectedSheets()];
        int n = 0;
        for (int i = 0; i < getSheetCount(); i++) {
            if (selection.isSheetSelected(i)) {
                sheets[n++] = getSheetAt(i);
            }
        }
        SheetImpl active = selection.getActiveSheet();
        for (int i = 0; i < sheets.length; i++) {
            SheetImpl sheet = sheets[i];
            int position = min + i;
            copySheet(position, sheet, false);
            selection.setSheetSelected(position, true);
            if (sheet == active) {
                selection.setActiveSheet(position);
            }
            // The copy is selected and the original deselected; if the original was active, the
            // copy becomes active.
            selection.setSheetSelected(sheet.sheetIndex, false, false);
        }
        calcEngine().ensureReady();
        // copies maps each original's number to its copy, other slots null, and goes to bindSheets
        // with this book as both source and target.
        SheetImpl[] copies = new SheetImpl[getSheetCount()];
        for (int i = 0; i < sheets.length; i++) {
            copies[sheets[i].getSheetNumber()] = getSheetAt(min + i);
        }
        calcEngine().bindSheets(this, this, copies);
    }

    private SheetImpl copySheet(int index, SheetImpl source, boolean flag) throws XlsException {
        String name = source.getName();
        // A taken title gets a numbered suffix: Data becomes Data (2), Data (2) becomes Data (3),
        // and Data(4), without the space, becomes Data(5). Digits count only when they print back
        // unchanged, so Data (02) becomes Data (02) (2).
        if (findSheetByTitle(name) != null) {
            // derive a unique "Name (n)" title that fits into 31 characters
            String original = name;
            String separator = " (";
            String base = original;
            int number = 2;
            if (original.charAt(original.length() - 1) == ')') {
                int open = original.lastIndexOf(40);
                if (open > 0) {
                    String digits = original.substring(open + 1, original.length() - 1);
                    try {
                        int value = Integer.decode(digits);
                        if (Integer.toString(value).equals(digits)) {
                            if (open > 1 && original.charAt(open - 1) == ' ') {
                                base = original.substring(0, open - 1);
                            } else {
                                base = original.substring(0, open);
                                separator = "(";
                            }
                            number = value + 1;
                        }
                    } catch (Throwable e) {}
                }
            }
            search: while (true) {
                String suffix = Integer.toString(number++);
                while (true) {
                    name = base + separator + suffix + ")";
                    // A name must stay under 32 characters: while too long, one character is cut
                    // from the base and the same number tried again; a free name ends the search,
                    // a taken one moves on to the next number.
                    if (name.length() < 32) {
                        if (findSheetByTitle(name) == null) {
                            break search;
                        }
                        break;
                    }
                    base = base.substring(0, base.length() - 1);
                }
            }
        }
        // The copy goes into a new blank sheet at index, is named, filled from the source, then
        // deselected in every view.
        insertBlankSheets(index, 1);
        SheetImpl copy = sheetList.getSheetAt(index);
        try {
            copy.setName(name);
        } catch (Exception e) {
            throw new XlsException(e);
        }
        copy.copyFrom(source, flag);
        for (int i = 0; i < viewsList.size(); i++) {
            viewsList.get(i).setSheetSelected(index, false, false);
        }
        return copy;
    }

    @Override
    public boolean isSaveRequired() {
        return saveRequired;
    }

    public void formatRangeAt(int index, int red, int green, int blue) {
        getPalette().setArgb(index, red, green, blue);
        // Sets the palette entry and repaints with 656, whose 0x80 bit makes applyFlags clear all
        // rows.
        markRange(656);
    }

    @Override
    public void shrink() {
        // Trims storage of every sheet and every table, then of the base class.
        for (int i = 0; i < getSheetCount(); i++) {
            sheetList.getSheetAt(i).shrink();
        }
        definedNames.shrink();
        nameTable.shrink();
        fontTable.shrink();
        formatTable.shrink();
        fillTable.shrink();
        xfTable.shrink();
        super.shrink();
    }

    boolean isWorkbook() {
        return true;
    }

    public BaseRenderer newViewModel() {
        return new BookRenderer(getContext());
    }

    @Override
    public CellData getDefaultStyle() {
        return xfTable.getDefault();
    }

    /**
     * The index of the default cell format in the format table.
     */
    public int getDefaultStyleIndex() {
        return CellArray.DEFAULT_INDEX;
    }

    @Override
    public FontFormat getDefaultFont() {
        return getFontAt(0);
    }

    public NumberFormatCode getDefaultFill() {
        return getFormatFor(0);
    }

    public CellHyperlink getDefaultFormat() {
        return getHyperlinkAt(0);
    }

    public void checkSheetRange(int first, int last) throws XlsException {
        // Bad argument unless 0 <= first <= last < sheet count.
        if (first < 0 || last >= getSheetCount() || first > last) {
            throwBadArgument();
        }
    }

    public SheetImpl ensureSheet(int index, Marker marker) {
        // Appends default sheets until index exists; asking for index 4 in a 2-sheet book adds
        // sheets 2, 3 and 4.
        while (getSheetCount() <= index) {
            addDefaultSheet();
        }
        return sheetList.getSheetAt(index);
    }

    public int getCharWidth() {
        // Measured once and cached: the height, taken as twips at 1440 per inch, becomes pixels at
        // 96 dpi, so 200 gives round(13.33) = 13, and the AWT width of the digit zero in that font
        // is kept. Where AWT fails, 200 × 0.035 + 0.5 = 7.5 truncates to 7.
        if (charWidthCache == -1) {
            FontFormat font = getDefaultFont();
            try {
                String name = font.getFontName();
                int style = 0;
                int size = (int) Math.round(font.getHeight() * 96.0 / 1440.0);
                Font awtFont = new Font(name, style, size);
                charWidthCache = Toolkit.getDefaultToolkit().getFontMetrics(awtFont).charWidth('0');
            } catch (Throwable e) {
                charWidthCache = (int) (font.getHeight() * 0.035 + 0.5);
            }
        }
        return charWidthCache;
    }

    int getDpiX() {
        return 96;
    }

    int getDpiY() {
        return 96;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    public boolean containsSheet(SheetImpl sheet) {
        int n = getSheetCount();
        while (n-- > 0) {
            if (sheetList.getSheetAt(n) == sheet) {
                return true;
            }
        }
        return false;
    }

    public boolean containsName(DefinedName definedName) {
        int n = getDefinedNameCount();
        while (n-- > 0) {
            if (definedNames.getOrNull(n) == definedName) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void protectStructure(boolean protect, String password, int flags) throws XlsException {
        short key = 0;
        // With a password, the 16-bit key comes from PasswordHasher over the password's
        // platform-default bytes; a book already protected under a different non-zero key refuses
        // with InvalidPassword.
        if (password != null && password.length() > 0) {
            byte[] bytes = password.getBytes();
            key = PasswordHasher.hash(bytes, bytes.length, false);
            if (this.structureProtected && passwordKey != 0 && passwordKey != key) {
                throw new XlsException("InvalidPassword");
            }
            // Books set to the 2013 or 2016 format also get a salted hash: 16 random salt bytes,
            // the password as little-endian UTF-16 bytes, one SHA-512 over salt plus password,
            // then 100000 rounds.
            if (fileFormat == ExcelVersion.Excel2013 || fileFormat == ExcelVersion.Excel2016) {
                hashAlgorithm = "SHA-512";
                salt = CryptoUtil.randomBytes(16);
                spinCount = 100000;
                byte[] passwordBytes = new byte[password.length() * 2];
                for (int i = 0; i < password.length(); i++) {
                    char ch = password.charAt(i);
                    passwordBytes[i * 2] = (byte) ch;
                    passwordBytes[i * 2 + 1] = (byte) (ch >> 8);
                }
                byte[] salted = CryptoUtil.concat(salt, passwordBytes);
                byte[] hash = KeyDerivation.digest2(hashAlgorithm, salted);
                // every round hashes the previous digest followed by the round counter i as
                // produced by ByteUtil.toBytes
                for (int i = 0; i < spinCount; i++) {
                    byte[] round = CryptoUtil.concat(hash, ByteUtil.toBytes(i));
                    hash = KeyDerivation.digest2(hashAlgorithm, round);
                }
                hashValue = hash;
            }
        }
        // Checked again for calls without a password: key stays 0, so a protection carrying a key
        // cannot be changed or lifted without it.
        if (this.structureProtected && passwordKey != 0 && passwordKey != key) {
            throw new XlsException("InvalidPassword");
        }
        // Flags are replaced only when protecting, so unprotecting keeps the previous flags; the
        // key is kept only while protected.
        this.structureProtected = protect;
        if (this.structureProtected) {
            protectionFlags = flags;
        }
        passwordKey = this.structureProtected ? key : (short) 0;
        setModified(true);
        markRange(131072);
    }

    @Override
    public boolean isStructureProtected() {
        return structureProtected;
    }

    /**
     * Lifts the structure protection without a password check: the key is cleared and the
     * protection flags are kept, as when protectStructure unprotects.
     */
    public void unprotect() {
        this.structureProtected = false;
        passwordKey = (short) 0;
        setModified(true);
        markRange(131072);
    }

    public boolean isPasswordEnforced() {
        return structureProtected && passwordKey != 0;
    }

    @Override
    public int getProtectionFlags() {
        return protectionFlags;
    }

    public boolean hasProtectionFlag(int flag) {
        // Flags count only while the structure is protected: an unprotected book answers false for
        // any flag.
        int flags = 0;
        if (structureProtected) {
            flags |= getProtectionFlags();
        }
        return (flags & flag) != 0;
    }

    @Override
    public void checkProtection(int flag) throws XlsException {
        if (hasProtectionFlag(flag)) {
            throw new XlsException("BookIsProtected");
        }
    }

    public boolean checkPassword(String password) {
        // A zero hash accepts any password, null included; otherwise the platform-default bytes
        // are hashed with the true variant and compared.
        if (passwordHash == 0) {
            return true;
        }
        byte[] bytes = password.getBytes();
        return PasswordHasher.hash(bytes, bytes.length, true) == passwordHash;
    }

    public void setModifyPassword(String password) {
        // A non-empty password stores the 16-bit hash and the author in the security info, made on
        // demand, and builds the salted hash with 500 rounds; an empty or null one clears hash and
        // author if the info exists, leaving the salted fields as they were.
        if (password != null && password.length() != 0) {
            if (docInfo == null) {
                docInfo = new SecurityInfo();
            }
            byte[] bytes = password.getBytes();
            docInfo.hash = PasswordHasher.hash(bytes, bytes.length, false);
            // The author is the literal SX unless document properties exist, in which case their
            // author is used.
            String author = "SX";
            if (encryptionInfo != null) {
                author = encryptionInfo.getAuthor();
            }
            docInfo.author = author;
            computePasswordHash(password);
        } else if (docInfo != null) {
            docInfo.hash = 0;
            docInfo.author = null;
        }
    }

    private void computePasswordHash(String password) {
        // Same derivation as in protectStructure but with 500 rounds; it overwrites the algorithm,
        // salt, round count and digest that the structure protection also uses.
        hashAlgorithm = "SHA-512";
        salt = CryptoUtil.randomBytes(16);
        spinCount = 500;
        byte[] passwordBytes = new byte[password.length() * 2];
        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);
            passwordBytes[i * 2] = (byte) ch;
            passwordBytes[i * 2 + 1] = (byte) (ch >> 8);
        }
        byte[] salted = CryptoUtil.concat(salt, passwordBytes);
        byte[] hash = KeyDerivation.digest2(hashAlgorithm, salted);
        for (int i = 0; i < spinCount; i++) {
            byte[] round = CryptoUtil.concat(hash, ByteUtil.toBytes(i));
            hash = KeyDerivation.digest2(hashAlgorithm, round);
        }
        hashValue = hash;
    }

    public WorkbookViewInfo createView() {
        // A new view starts as a copy of the default view and takes a slot through register.
        WorkbookViewInfo view = new WorkbookViewInfo(this);
        if (defaultView != null) {
            view.copyFrom(defaultView);
        }
        return viewsList.register(view);
    }

    public int getBookViewCount() {
        return viewsList.size();
    }

    public WorkbookViewInfo getView(int index) {
        return viewsList.get(index);
    }

    public SheetViewInfo getViewFor(WorkbookViewInfo view, int sheetIndex) {
        // Asks the sheet at sheetIndex for its entry belonging to view.
        return getSheetAt(sheetIndex).findCellEntry(view);
    }

    public void refreshViews() {
        // Every registered view checks its selection against the current sheets; empty slots are
        // skipped.
        int n = viewsList.size();
        while (n-- > 0) {
            WorkbookViewInfo view = viewsList.get(n);
            if (view != null) {
                view.validateSelection();
            }
        }
    }

    public int getNextId() {
        return nextId++;
    }

    public WorkbookSheet getChartDrawing() {
        return getPivotCache().createField();
    }

    public WorkbookSheet getPivotCacheAt(int index) {
        return getPivotCache().getField(index);
    }

    public void setPivotCache(WorkbookSheet cache) {
        getPivotCache().addField(cache);
    }

    // gives duplicated table indexes new numbers above the highest one in use
    public void renumberTables() {
        // The first table seen with an index keeps it; later tables with the same index get
        // numbers after the highest index on any sheet, in the order found. Indexes 1, 3, 3, 2
        // turn the second 3 into 4.
        int maxIndex = 1;
        HashMap map = new HashMap<>();
        ArrayList list = new ArrayList<>();
        int sheetCount = getSheetCount();
        for (int s = 0; s < sheetCount; s++) {
            StyleSheet tables = getSheetAt(s).getTables();
            int count = tables.size();
            for (int t = 0; t < count; t++) {
                Table table = tables.getTable(t);
                int index = table.getIndex();
                if (!map.containsKey(index)) {
                    map.put(index, table);
                } else {
                    list.add(table);
                }
                maxIndex = Math.max(maxIndex, index);
            }
        }
        map.clear();
        for (Table table : (ArrayList<Table>) list) {
            maxIndex++;
            table.setIndex(maxIndex);
        }
        list.clear();
    }

    public void resetAll() {
        // A deeper reset than clearCaches: after clear, the save file, document and custom
        // properties, warnings and the name maps and lists are dropped, not just emptied.
        clear();
        saveFile = null;
        if (encryptionInfo != null) {
            encryptionInfo = null;
        }
        if (extraInfo != null) {
            extraInfo = null;
        }
        if (warnings != null) {
            warnings.clear();
            warnings = null;
        }
        if (stylesByName != null) {
            stylesByName.clear();
            stylesByName = null;
        }
        if (pivotsByName != null) {
            pivotsByName.clear();
            pivotsByName = null;
        }
        if (extraLists != null) {
            extraLists.clear();
            extraLists = null;
        }
        if (cellStyles != null) {
            cellStyles.clear();
            cellStyles = null;
        }
        if (sheetNames != null) {
            sheetNames.clear();
            sheetNames = null;
        }
    }

    public void clearCaches() {
        // Empties the maps and lists kept from reading, drops the relationship, link and
        // chart-setting objects and the part collections, which their getters rebuild on demand,
        // and resets the kept names.
        if (warnings != null) {
            warnings.clear();
        }
        if (stylesByName != null) {
            stylesByName.clear();
        }
        if (pivotsByName != null) {
            pivotsByName.clear();
        }
        if (extraLists != null) {
            extraLists.clear();
        }
        if (properties != null) {
            properties.clear();
        }
        if (customData != null) {
            customData.clear();
        }
        if (chartOptions != null) {
            chartOptions.clear();
            chartOptions = null;
        }
        if (fileLinks != null) {
            fileLinks.clear();
            fileLinks = null;
        }
        if (chartSettings != null) {
            chartSettings = null;
        }
        if (namedRanges != null) {
            namedRanges.clear();
        }
        if (formatRefs != null) {
            formatRefs.clear();
        }
        pivotSource = null;
        pivotCacheName = null;
        pivotFields = null;
        primaryParts = null;
        secondaryParts = null;
        lastSheetName = null;
        templateName = null;
        codePage = null;
        styleName = null;
    }

    public int getChartCount() {
        // Zero while the pivot cache has not been built, so counting does not build it.
        return isPivotCacheActive() ? getPivotCache().size() : 0;
    }

    private boolean preloadPivotCache = false;

    public void setPreloadPivotCache(boolean preloadPivotCache) {
        this.preloadPivotCache = preloadPivotCache;
    }

    private boolean showFormulas = false;
    private String lastSheetName;
    public String templateName;
    public String styleName;

    public boolean isShowFormulas() {
        return showFormulas;
    }

    public void setShowFormulas(boolean showFormulas) {
        this.showFormulas = showFormulas;
    }

    public void setLastSheetName(String lastSheetName) {
        this.lastSheetName = lastSheetName;
    }

    public String getLastSheetName() {
        return lastSheetName;
    }

    public char separator = '\0';
    /**
     * Window settings of the book: whether the sheet tabs and the scroll bars are shown, full
     * screen, and the index of the tab that is active when the file opens.
     */
    public boolean showTabs = true;
    public boolean showHorizontalScroll = true;
    public boolean showVerticalScroll = true;
    public boolean fullScreen;
    public int activeTab;
    /**
     * Whether the document properties are read with the book.
     */
    public boolean docPropParsing = true;
    /** Whether the blank cells of a binary sheet are left out when it is read. */
    public boolean skipRecords;
    /**
     * Whether drawing shapes are written again from their model even when their XML as read is
     * kept.
     */
    public boolean regenerateDrawings;
    /**
     * Whether the calculation chain and the pivot caches of a file as read are kept, and the xlsx
     * writers write in strict mode while the calculation chain is kept.
     */
    public boolean keepCalcChain;
    public boolean keepPivotCache;
    public Relationships chartOptions;
    private ArrayList<String> warnings;

    public Relationships getDocInfo() {
        // Built on first use and dropped by clearCaches; this getter hands out the chartOptions
        // relationships.
        if (chartOptions == null) {
            chartOptions = new Relationships();
        }
        return chartOptions;
    }

    public List<String> getWarnings() {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        return warnings;
    }

    public HashMap<String, String> properties = new HashMap<>();
    public HashMap<String, byte[]> customData = new HashMap<>();
    public ExcelVersion fileFormat = ExcelVersion.Excel2007;
    public SecurityInfo docInfo;
    private AppVersion appInfo;
    private CalcSettings calcInfo;
    private List<SlicerCacheDefinition> fileLinks;
    public String codePage;

    public SecurityInfo getSecurityInfo() {
        // Created on first request; setModifyPassword also creates it on demand.
        if (docInfo == null) {
            return docInfo = new SecurityInfo();
        }
        return docInfo;
    }

    public AppVersion getAppInfo() {
        if (appInfo == null) {
            return appInfo = new AppVersion();
        }
        return appInfo;
    }

    /**
     * Entry of formatRefs: compactStyles and compactModifiedStyles re-point style to the table's
     * shared equal instance and keep it marked used.
     */
    public class FormatRef {
        public CellData style;
        public int startIndex = 0;
        public int endIndex = 0;
        public String name;
        public boolean hidden = false;
        public boolean builtIn = false;
        public boolean custom = false;
    }

    /**
     * hash holds PasswordHasher's 16-bit key and author the name setModifyPassword records; both
     * are cleared together.
     */
    public class SecurityInfo {
        public int flags;
        public int hash;
        public String author;
    }

    public class AppVersion {
        public String rupBuild = "4506";
        public String appName;
        public Guid versionInfo;
        public String lastEdited = "4";
        public String lowestEdited = "4";
    }

    public CalcSettings getCalcInfo() {
        if (calcInfo == null) {
            return calcInfo = new CalcSettings();
        }
        return calcInfo;
    }

    /**
     * Calculation properties with their defaults: iterations off, 100 iterations and a change
     * limit of 0.001, the values resetState gives the book itself.
     */
    public class CalcSettings {
        public int calcId = 114210;
        public boolean iterate = false;
        public int iterateCount = 100;
        public double iterateDelta = 0.001;
        public boolean fullPrecision = true;
        public boolean calcOnSave = true;
        public boolean forceFullCalc = false;
        /** Bit 0x40 of the calculation properties of a binary workbook, as read. */
        public boolean pointBased;
    }

    public List<SlicerCacheDefinition> getFileLinks() {
        if (fileLinks == null) {
            fileLinks = new ArrayList<>();
        }
        return fileLinks;
    }

    public boolean writeEnabled = true;
    public boolean strictMode = false;
    public boolean compatMode = false;
    public int saveFlags = 0;
    public int saveVersion;
    public ExcelSaveType saveType = ExcelSaveType.SaveAsXLSX;
    public boolean saveHidden;
    public boolean keepVbaProject = false;
    public boolean keepCustomXml = false;
    public boolean keepExternalLinks = false;
    public boolean keepPrinterSettings = false;
    private DocumentProperties encryptionInfo;
    private CustomPropertySet extraInfo;

    public DocumentProperties getEncryptionInfo() {
        if (encryptionInfo == null) {
            encryptionInfo = new DocumentProperties();
        }
        return encryptionInfo;
    }

    public CustomPropertySet getExtraInfo() {
        if (extraInfo == null) {
            extraInfo = new CustomPropertySet();
        }
        return extraInfo;
    }

    public HashMap<String, TableStyle> stylesByName = new HashMap<>();
    public HashMap<String, TableStyle> partsByName = new HashMap<>();
    public HashMap<String, TableStyle> pivotsByName = new HashMap<>();
    private ArrayList extraLists;
    private ChartSettings chartSettings;

    public ChartSettings getChartSettings() {
        if (chartSettings == null) {
            chartSettings = new ChartSettings();
        }
        return chartSettings;
    }

    public DrawingGroup namedRanges = new DrawingGroup();

    /**
     * The calc ids of the edits of the sheets, and the count of the cells they removed.
     */
    public final com.selnotia.spreadsheet.ChangeTracker calcTracker = new com.selnotia.spreadsheet.ChangeTracker();

    /**
     * The change marks of the cells of the sheets.
     */
    public final com.selnotia.spreadsheet.ChangeTracker changeTracker = new com.selnotia.spreadsheet.ChangeTracker();

    private final DrawingGroup drawingGroup = new DrawingGroup();

    private final DrawingGroup chartGroup = new DrawingGroup();

    /**
     * The drawings of the sheets.
     */
    public DrawingGroup getDrawingGroup() {
        return drawingGroup;
    }

    /**
     * The drawings that hold the comments of the sheets.
     */
    public DrawingGroup getChartGroup() {
        return chartGroup;
    }
    /** The functions that formulas of this workbook call by name (see FuncRegistry.lookupFunc). */
    public HashMap<String, com.selnotia.formula.FormulaFunc> cellStyles;
    public ArrayList<String> sheetNames;
    /** 1 when function names that need it are written with their prefix (see FuncRegistry.prefixFor). */
    public int funcRename;
    public String defaultTableStyle = "TableStyleMedium9";
    public String defaultPivotStyle = "PivotStyleLight16";
    /** The dxfs, slicer styles and timeline styles extensions of the style sheet, as read. */
    public String dxfsStyleName;
    public String slicerStyleName;
    public String timelineStyleName;
    public String pivotSource;
    public String pivotCacheName;
    public String pivotFields;
    /**
     * Filled by compactModifiedStyles with the cell formats and fonts that report changes; each
     * list is kept and cleared on later calls.
     */
    public ArrayList<CellData> changedStyles;
    public ArrayList<FontFormat> changedFonts;
    public List<FormatRef> formatRefs;
    private PartCollection primaryParts;
    private PartCollection secondaryParts;

    /**
     * FormatRef is an inner class, so it is created through the book it belongs to.
     */
    public FormatRef newFormatRef() {
        return new FormatRef();
    }

    /**
     * Made on first request and dropped by clearCaches, as is the secondary collection below.
     */
    public PartCollection getPrimaryParts() {
        if (primaryParts == null) {
            primaryParts = new PartCollection();
        }
        return primaryParts;
    }

    public PartCollection getSecondaryParts() {
        if (secondaryParts == null) {
            secondaryParts = new PartCollection();
        }
        return secondaryParts;
    }
}
