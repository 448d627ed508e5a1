package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CopyInfo;

/**
 * Copy pass between a source and a target sheet or workbook, as the workbook model names it: the
 * context of the spreadsheet package, with the sheet lists whose format tables cell formats are
 * imported between and the component sheets of the cell model. The constructors take the target
 * first and the source second.
 */
public class CopyContext extends com.selnotia.spreadsheet.CopyContext {
    /**
     * The component sheets of the cell model, when the copy is made between two of them.
     */
    private Sheet targetComponent;
    private Sheet sourceComponent;
    /**
     * The sheet lists of the two workbooks, whose format tables cell formats are imported between.
     */
    private ViewList targetList;
    private ViewList sourceList;
    private boolean flag;

    public CopyContext() {
    }

    /**
     * A context that shares the copies registered in parent.
     */
    public CopyContext(CopyInfo parent) {
        super(parent);
    }

    public CopyContext(Sheet target, Sheet source) {
        this.targetComponent = target;
        this.sourceComponent = source;
    }

    /**
     * A context between two sheets of the workbook model, and so between their workbooks.
     */
    public CopyContext(SheetImpl target, SheetImpl source) {
        super(target, source);
        this.targetList = target.sheetList;
        this.sourceList = source.sheetList;
    }

    public CopyContext(Workbook target, Workbook source) {
        super(target, source);
    }

    /**
     * A new slot number for put, taken once by each holder.
     */
    public static int initialFlags() {
        return nextIndex();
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
    @Override
    public void reset() {
        super.reset();
        targetComponent = null;
        sourceComponent = null;
        targetList = null;
        sourceList = null;
        flag = false;
    }

    /**
     * The component sheet of the cell model that the copy goes to.
     */
    public Sheet getComponentSheet() {
        return targetComponent;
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

    public boolean hasTargetBook() {
        return hasWorkbook();
    }

    /**
     * True when whole workbooks are copied, so that names keep their index.
     */
    public boolean isIndexMapped() {
        return isWholeBook();
    }

    /**
     * True when the copy leaves the sheet or the workbook it comes from.
     */
    public boolean needsCopy() {
        return isExternal() || (sourceComponent != null && targetComponent != sourceComponent);
    }

    /**
     * True when both workbooks of the copy are known.
     */
    public boolean isInternal() {
        return getTargetBook() != null && getSourceBook() != null;
    }

    /**
     * True when the copy comes from another workbook.
     */
    public boolean isImporting() {
        return getSourceBook() != null && getSourceBook() != getTargetBook();
    }

    public boolean hasFlag() {
        return flag;
    }

    public void setFlag() {
        flag = true;
    }
}
