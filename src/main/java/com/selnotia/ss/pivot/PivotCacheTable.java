package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CachedValue;
import com.selnotia.util.MutableArray;

/**
 * The pivot caches of a workbook, as the workbook builds them on first use: the caches with the
 * collection that tells their pivot tables' listeners about changes.
 */
public class PivotCacheTable extends CachedValue {
    private final Workbook workbook;
    private final PivotTables tables;

    public PivotCacheTable(Workbook workbook) {
        this.workbook = workbook;
        this.tables = new PivotTables(workbook);
    }

    /**
     * The caches and their listeners.
     */
    public PivotTables getTables() {
        return tables;
    }

    public int getCount() {
        return tables.getCount();
    }

    public PivotCache getCache(int index) {
        return tables.getTable(index);
    }

    /**
     * The first cache, made when there is none.
     */
    public PivotCache getDefaultCache() {
        return tables.getCount() > 0 ? tables.getTable(0) : tables.addNewPivotTable();
    }

    /**
     * Adds cache unless the workbook has it already.
     */
    public void setCache(PivotCache cache) {
        if (cache != null && indexOf(cache) < 0)
            tables.add(cache);
    }

    public void add(PivotCache cache) {
        setCache(cache);
    }

    public void remove(PivotCache cache) {
        if (indexOf(cache) >= 0)
            tables.remove(cache);
    }

    private int indexOf(PivotCache cache) {
        for (int i = 0; i < tables.getCount(); i++) {
            if (tables.getTable(i) == cache)
                return i;
        }
        return -1;
    }

    /**
     * Adds the pivot tables of every sheet of the workbook to list.
     */
    public void collectPivotTables(MutableArray list) {
        tables.applyToSheets(list);
    }

    /**
     * Marks every cache unused, before the sheets mark the ones they use.
     */
    public void markAllUnused() {
        tables.resetTables();
    }

    /**
     * Drops the caches that no table uses.
     */
    public void removeUnused() {
        tables.flagUnusedTables();
    }

    /**
     * Ends an edit of the workbook: the caches in use are kept and the others dropped, when the
     * edit collects unused objects.
     */
    public void finishEditing(boolean collect, boolean keepStyles, boolean includePivots, boolean markModified, short mode) {
        if (collect && includePivots)
            tables.refreshIndexFlags();
    }

    /**
     * Refreshes the pivot tables of the workbook whose caches changed.
     */
    public void flush() {
        tables.refreshAll();
    }

    public Workbook getWorkbook() {
        return workbook;
    }
}
