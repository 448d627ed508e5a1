/*
 * Pairs an Updater with an optional view. commitUpdate runs the updater's refresh and marks the
 * scope updated. release reverts the view when no update was committed, then finishes it, and does
 * nothing when the view is null, as it is for scopes from both factories.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.ss.UpdateTarget;
import com.selnotia.util.XlsException;

public class PivotUpdateScope {
    private final Updater updater;
    private final UpdateTarget view;
    private boolean updated;


    protected static PivotUpdateScope createForSheet(Updater updater, Workbook sheet) {
        return new PivotUpdateScope(updater, null);
    }


    protected static PivotUpdateScope createForRecords(Updater updater, WorkSheet model) {
        return new PivotUpdateScope(updater, null);
    }

    private PivotUpdateScope(Updater updater, UpdateTarget view){
        this.updater = updater;
        this.view = view;
    }

    /**
     * The scope is marked updated only after refresh returns, so a refresh that throws leaves it
     * unmarked; a null target just marks it.
     */
    protected void applyUpdate(Updater target) throws XlsException {
        if (target != null)
            target.refresh();

        updated = true;
    }

    public interface Updater {
        void refresh() throws XlsException;
    }

    protected void commitUpdate() throws XlsException {
        applyUpdate(updater);
    }

    protected void release() {
        if (view != null) {
            if (!updated)
                view.revert();

            view.finish();
        }
    }
}
