package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CopyInfo;

/**
 * Copy pass between a source and a target sheet or workbook. The constructors and setBooks take
 * the target first and the source second. A context made without sheets or books copies within
 * the object it is given to.
 */
public class CopyContext extends CopyInfo {
    /**
     * The sheets, given as Sheet or SheetImpl and read as Sheet.
     */
    private Object targetSheet;
    private Object sourceSheet;
    /**
     * The workbooks, given as Workbook and read as Book.
     */
    private Object targetBook;
    private Object sourceBook;
    /**
     * The sheet lists of the two workbooks, whose format tables cell formats are imported between.
     */
    private ViewList targetList;
    private ViewList sourceList;
    private boolean flag;
    private boolean localScope;

    public CopyContext() {
    }

    /**
     * A context that shares the copies registered in parent.
     */
    public CopyContext(CopyInfo parent) {
        super(parent);
    }

    public CopyContext(Sheet target, Sheet source) {
        this.targetSheet = target;
        this.sourceSheet = source;
    }

    /**
     * A context between two sheets of the workbook model, and so between their workbooks.
     */
    public CopyContext(SheetImpl target, SheetImpl source) {
        this.targetSheet = target;
        this.sourceSheet = source;
        setBooks(target.workbook, source.workbook);
        this.targetList = target.sheetList;
        this.sourceList = source.sheetList;
    }

    public CopyContext(Workbook target, Workbook source) {
        setBooks(target, source);
    }

    /**
     * A new slot number for put, taken once by each holder.
     */
    public static int initialFlags() {
        return nextIndex();
    }

    public void setBooks(Workbook target, Workbook source) {
        this.targetBook = target;
        this.sourceBook = source;
    }

    /**
     * Starts a new pass: the copies registered so far are dropped.
     */
    public void prepare() {
        clearAll();
    }

    /**
     * Copies made between beginCopy and endCopy are dropped at endCopy, so each bracket copies
     * its own objects.
     */
    public void beginCopy() {
        mark();
    }

    public void endCopy() {
        rollback();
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
        targetList = null;
        sourceList = null;
        flag = false;
        localScope = false;
        setMode(0);
    }

    public Sheet getTargetSheet() {
        return (Sheet) targetSheet;
    }

    public Sheet getSourceSheet() {
        return (Sheet) sourceSheet;
    }

    public Sheet getSheet() {
        return getTargetSheet();
    }

    /**
     * The sheet list of the target workbook, with the format tables cell formats are copied into.
     */
    @Override
    public ViewList getTarget() {
        return targetList;
    }

    /**
     * The sheet list of the source workbook.
     */
    public ViewList getSource() {
        return sourceList;
    }

    public Book getTargetBook() {
        return (Book) targetBook;
    }

    public Book getSourceBook() {
        return (Book) sourceBook;
    }

    public boolean hasTargetBook() {
        return targetBook != null;
    }

    /**
     * True when whole workbooks are copied, so that names keep their index.
     */
    public boolean isIndexMapped() {
        return targetBook != null && targetSheet == null;
    }

    /**
     * True when the copy leaves the sheet or the workbook it comes from.
     */
    public boolean needsCopy() {
        return (targetSheet != null && targetSheet != sourceSheet)
                || (targetBook != null && targetBook != sourceBook);
    }

    /**
     * True when both workbooks of the copy are known.
     */
    public boolean isInternal() {
        return targetBook != null && sourceBook != null;
    }

    /**
     * True when the copy comes from another workbook.
     */
    public boolean isImporting() {
        return sourceBook != null && sourceBook != targetBook;
    }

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

    public boolean hasFlag() {
        return flag;
    }

    public void setFlag() {
        flag = true;
    }
}
