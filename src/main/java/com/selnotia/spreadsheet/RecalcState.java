package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.ContextBase;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.ss.Workbook;

public class RecalcState extends ContextBase {

    public boolean dirty;

    public int revision, savedRevision;

    public Workbook[] workbooks;
    
    public boolean frozen;

    /**
     * Whether the book is recalculated; a disabled state leaves its formulas as they are.
     */
    public boolean enabled = true;

    /**
     * Set when the last recalculation stopped before it was done.
     */
    public boolean wasInterrupted;

    /**
     * Starts dirty, which takes revision from 0 to 1.
     */
    public RecalcState(Workbook wb) {
        workbooks = new Workbook[] { wb };
        markDirty();
    }

    /**
     * Copying is not supported and always throws.
     */
    @Override
    final protected Mutable createInstance(CopyInfo ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    final protected void copyState(Const mutable, CopyInfo cxt) {
        throw new UnsupportedOperationException();
    }

    public boolean containsWorkbook(Workbook wb) {
        for (int i = workbooks.length; i-- > 0;) {
            if (workbooks[i] == wb) return true;
        }
        return false;
    }

    /**
     * The revision advances only on the change from clean to dirty, so repeated calls bump it
     * once. The calculator clears dirty when it takes up the changes.
     */
    public final void markDirty() {
        if (!dirty) {
            dirty = true;
            revision++;
        }
    }

    public final int nextRevision() {
        markDirty();
        return revision;
    }

    public final void saveRevision() {
        savedRevision = nextRevision();
    }

    public final void freeze() {
        frozen = true;
    }

}
