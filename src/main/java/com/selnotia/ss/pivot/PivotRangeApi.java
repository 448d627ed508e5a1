package com.selnotia.ss.pivot;

import com.selnotia.util.XlsException;

/**
 * <p>
 * Creates, finds and imports pivot tables of a workbook.
 * </p>
 */
public class PivotRangeApi {

    /**
     * @return The bound book.
     */
    protected final PivotBookAccess getAccess() {
        return access;
    }

    /**
     * <p>
     * Get pivot source.
     * </p>
     * <p>
     * It is derived from the current pivot range or else from current selection.
     * </p>
     * 
     */
    public PivotSource getSource() {
        // Every public method wraps its work in lock and unlock. unlock runs in finally, so the
        // book's update is ended even when an exception is thrown.
        lock();
        try {
            return getAccess().deriveSource();
        } finally {
            unlock();
        }

    }

    /**
     * <p>
     * Create a new pivot range at the specified pivot source.
     * </p>
     * 
     * @param source
     *            The data source of the new pivot table.
     * @return The built pivot table.
     * 
     * @throws XlsException
     *             if the source is not valid.
     */
    public PivotTable2 createPivotRange(PivotSource source) throws XlsException {
        lock();
        try {
            if (source == null)
                throw new XlsException("InvalidArgument");

            // Reject when the current pivot range is restricted
            PivotTable2 old = getAccess().getPivotRange();
            // A restricted active pivot blocks creating any pivot, whatever the source.
            if (old != null && old.isRestricted())
                throw new XlsException("InvalidPivotRange");

            // Apply and calculate pivot table
            PivotTable2 result = getAccess().applySource(source);
            // applySource builds the layout. Values are computed only afterwards, here.
            result.calculate();

            return result;
        } finally {
            unlock();
        }
    }

    /**
     * <p>
     * Get current pivot range instance in active workbook.
     * </p>
     * 
     * @return Valid PivotTable instance or <tt>null</tt> if no pivot range in the book.
     */
    public PivotTable2 getPivotRange() {
        lock();
        try {
            return getAccess().getPivotRange();
        } finally {
            unlock();
        }
    }

    /**
     * Called before the workbook is changed.
     */
    public void lock() {
        getAccess().lock();
    }

    /**
     * Called after the workbook is changed.
     */
    public void unlock() {
        getAccess().unlock();
    }

    /**
     * <p>
     * Imports a pivot table.
     * </p>
     * 
     * @param src
     *            The pivot table to import.
     * @throws XlsException
     *             Failed to import.
     */
    public void importPivotTable(PivotTableAccess src) throws XlsException {
        lock();
        try {
            PivotTable2 pt = PivotTable2.fromAccess(src);
            // The holder is created from the command owner before register. runOwner and finish
            // must follow register in this order.
            CommandHolder holder = CommandHolder.create(pt.getCommandOwner(), getAccess().getWorkBook());
            pt.register();
            holder.runOwner();
            holder.finish();
        } finally {
            unlock();
        }
    }

    public PivotRangeApi(PivotBookAccess access) {
        this.access = access;
    }

    private final PivotBookAccess access;
}
