package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.filter.RowGroup;
import com.selnotia.util.CopyInfo;

/**
 * Copy pass between a source and a target sheet or workbook. The constructors and bind take the
 * target first and the source second. A context made without sheets or books copies within the
 * object it is given to.
 */
public class CopyContext extends CopyInfo {
    /**
     * Mode bits of CopyContext, beside those of CopyInfo.
     */
    public static final int SKIP_CELLS = 512;
    public static final int INLINE = 1024;

    private final CopyInfo parent;
    private SheetImpl targetSheet;
    private SheetImpl sourceSheet;
    private Workbook targetBook;
    private Workbook sourceBook;
    private boolean wholeBook;
    private boolean linked;
    private boolean marked;
    private boolean localScope;
    /**
     * Nesting depth of the open row, item and record brackets.
     */
    private int depth;

    public CopyContext() {
        this.parent = null;
    }

    /**
     * A context that shares the copies registered in parent.
     */
    public CopyContext(CopyInfo parent) {
        super(parent);
        this.parent = parent;
    }

    private CopyContext(Object target, CopyInfo parent) {
        super(target, parent);
        this.parent = parent;
    }

    /**
     * A context sharing the copies of parent whose target is layer, the drawing layer that the
     * copy is made against.
     */
    public static CopyContext withLayer(CopyInfo parent, Object layer) {
        return new CopyContext(layer, parent);
    }

    public CopyContext(SheetImpl target, SheetImpl source) {
        this();
        bind(target, source);
    }

    public CopyContext(Workbook target, Workbook source) {
        this();
        this.targetBook = target;
        this.sourceBook = source;
    }

    /**
     * info itself when it is a CopyContext, else a new context sharing its copies, bound to
     * target when one is given.
     */
    public static CopyContext of(CopyInfo info, SheetImpl target) {
        if (info instanceof CopyContext)
            return (CopyContext) info;
        CopyContext context = new CopyContext(info);
        if (target != null)
            context.bind(target, target);
        return context;
    }

    /**
     * A new slot number for put.
     */
    public static int nextKey() {
        return nextIndex();
    }

    /**
     * A new slot number, taken once by each holder.
     */
    public static int nextId() {
        return nextIndex();
    }

    /**
     * Sets the target and source sheets, and their workbooks.
     */
    public void bind(SheetImpl target, SheetImpl source) {
        this.targetSheet = target;
        this.sourceSheet = source;
        this.targetBook = target != null ? target.workbook : null;
        this.sourceBook = source != null ? source.workbook : null;
    }

    /**
     * Sets the target and source workbooks: whole workbooks are copied, and the sheets bound
     * afterwards are sheets of these two.
     */
    public void setBooks(Workbook target, Workbook source) {
        this.targetBook = target;
        this.sourceBook = source;
        this.wholeBook = true;
    }

    /**
     * Clears the registered copies, the sheets, books and flags so that the context can be used
     * for another copy.
     */
    public void reset() {
        clearAll();
        targetSheet = null;
        sourceSheet = null;
        targetBook = null;
        sourceBook = null;
        wholeBook = false;
        linked = false;
        marked = false;
        localScope = false;
        depth = 0;
        setMode(0);
    }

    public SheetImpl getTargetSheet() {
        return targetSheet;
    }

    public SheetImpl getSourceSheet() {
        return sourceSheet;
    }

    public Workbook getTargetBook() {
        return targetBook;
    }

    public Workbook getSourceBook() {
        return sourceBook;
    }

    public boolean hasTargetSheet() {
        return targetSheet != null;
    }

    public SheetImpl getSheet() {
        return getTargetSheet();
    }

    public boolean hasSheet() {
        return hasTargetSheet();
    }

    private SheetDrawing sheetDrawing;

    /**
     * The sheet that copied cells are placed on.
     */
    public SheetDrawing getSheetDrawing() {
        return sheetDrawing;
    }

    public void setSheetDrawing(SheetDrawing sheetDrawing) {
        this.sheetDrawing = sheetDrawing;
    }

    public Workbook getWorkbook() {
        return getTargetBook();
    }

    public Workbook getTargetWorkbook() {
        return getTargetBook();
    }

    public boolean hasWorkbook() {
        return targetBook != null;
    }

    /**
     * The row group of the target sheet.
     */
    public RowGroup getGroup() {
        return targetSheet.getFormatInfo();
    }

    /**
     * True when the copy goes to another sheet than its source.
     */
    public boolean isSheetCopy() {
        return targetSheet != null && targetSheet != sourceSheet;
    }

    /**
     * True when the copy goes to another workbook than its source.
     */
    public boolean isBookCopy() {
        return targetBook != null && targetBook != sourceBook;
    }

    public boolean isCrossBook() {
        return isBookCopy();
    }

    /**
     * True when whole workbooks are copied: the books were set for the copy through setBooks, or
     * no sheets are bound.
     */
    public boolean isWholeBook() {
        return targetBook != null && (wholeBook || targetSheet == null);
    }

    /**
     * True when the copy leaves the sheet or the workbook it comes from.
     */
    public boolean isExternal() {
        return isSheetCopy() || isBookCopy();
    }

    public boolean isRemapped() {
        return isSheetCopy();
    }

    public boolean isSelfCopy() {
        return !isExternal();
    }

    public boolean isFlat() {
        return !isDeep();
    }

    public boolean isDeepCopy() {
        return isDeep();
    }

    /**
     * True for a context that was not made from an enclosing copy.
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Formulas read from another workbook need its engine ready first.
     */
    public boolean needsFlush() {
        return isBookCopy();
    }

    /**
     * References into the source workbook keep its name when the copy leaves it.
     */
    public boolean storeBookName() {
        return isBookCopy();
    }

    /**
     * References into the source sheet keep its name when the copy leaves it.
     */
    public boolean storeSheetName() {
        return isSheetCopy();
    }

    /**
     * True when references into the source workbook are rewritten into the target workbook, as
     * when whole workbooks are copied, rather than kept as links to the source.
     */
    public boolean isInlining() {
        return (getMode() & INLINE) != 0 || wholeBook;
    }

    public boolean skipsCellData() {
        return (getMode() & SKIP_CELLS) != 0;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked() {
        linked = true;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Whether names copied now are made local to the target sheet.
     */
    public boolean isLocalScope() {
        return localScope;
    }

    /**
     * Sets whether names copied now are local to the target sheet, and returns that value.
     */
    public boolean setLocalScope(boolean local) {
        this.localScope = local;
        return local;
    }

    @Override
    public void mark() {
        super.mark();
        marked = true;
    }

    public void beginRow() {
        depth++;
    }

    public void endRow() {
        depth--;
    }

    public void beginItem() {
        depth++;
    }

    public void endItem() {
        depth--;
    }

    /**
     * True inside a row, item or record bracket.
     */
    public boolean isActive() {
        return depth > 0;
    }

    /**
     * Opens the bracket for the copy of one object, source into target; finish closes it.
     */
    public void record(Object target, Object source) {
        depth++;
    }

    public void finish() {
        depth--;
    }
}
