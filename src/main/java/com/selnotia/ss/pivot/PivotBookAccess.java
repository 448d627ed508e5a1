package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRef2;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.SelectionModel;
import com.selnotia.spreadsheet.WorkSheet;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetFacade;
import com.selnotia.util.XlsException;

/**
 * <p>
 * Represent an Excel workbook wrapper.
 * </p>
 */
public class PivotBookAccess {

    /**
     * Called before the workbook is changed.
     */
    public void lock() {
        // beginUpdate and endUpdate must be paired. Callers put unlock in finally.
        getWorkBook().getWorkbook().incrementLock();
    }

    /**
     * Called after the workbook is changed.
     */
    public void unlock() {
        getWorkBook().getWorkbook().releaseLock();
    }

    /**
     * <p>
     * Get active sheet.
     * </p>
     * 
     * @return The active <b>Sheet</b> instance.
     */
    protected SheetImpl getActiveSheet() {
        return getWorkBook().getActiveSheet();
    }

    /**
     * <p>
     * Get active WorkBook instance.
     * </p>
     * 
     * @return The active WorkBook instance.
     */
    protected WorkSheet getWorkBook() {
        return book.getContext();
    }

    /**
     * <p>
     * Get PivotAdapter instance.
     * </p>
     * 
     * @return The bound PivotAdapter instance.
     */
    protected PivotRangeRenderer getPivotManager() {
        return book.getContext().getPivotView();
    }

    /**
     * <p>
     * Get the current pivot range of the book.
     * </p>
     * 
     * @return A <b>PivotTable2</b> instance or <tt>null</tt> if no pivot range.
     */
    public PivotTable2 getPivotRange() {
        return getPivotManager().getActivePivot();
    }

    /**
     * <p>
     * Build a pivot source for a position in a sheet.
     * </p>
     * 
     * @param pos
     *            Destination position.
     * @param valid
     *            Whether to return <tt>null</tt> instead of a source when a pivot range exists at the position.
     * @return The <b>PivotSource</b> instance, or <tt>null</tt>.
     */
    private PivotSource resolveSource(SheetImpl existing, CellRef2 pos, Bounds range, boolean valid) {
        // With no destination sheet, the active sheet is used only to look for an existing pivot.
        // The new source still gets null and so targets a new sheet.
        SheetImpl sheet = existing != null ? existing : getActiveSheet();
        // With no usable selection, pos is (-1,-1) here.
        PivotTable2 oldPivot = sheet.findPivotRangeAt(new CellRange2(pos.getRow(), pos.getCol()));
        if (oldPivot != null) {
            // With valid set to true, an occupied position yields null. deriveSource passes false,
            // so it always gets a source.
            return valid ? null : new PivotSource(oldPivot);
        } else {
            // The active sheet is the base sheet holding the data, and existing is the
            // destination.
            PivotSource result = new PivotSource(getActiveSheet(), pos, existing, range);
            result.loadFrom(oldPivot);
            return result;
        }
    }

    /**
     * <p>
     * Derive a pivot source from the current pivot range or from current selection.
     * </p>
     * 
     * @return Derived source. Use {@link PivotRangeApi#createPivotRange} to apply it.
     */
    public PivotSource deriveSource() {
        // An active pivot takes priority over the selection.
        PivotTable2 oldPivot = getPivotManager().getActivePivot();
        if (oldPivot != null)
            return new PivotSource(oldPivot);

        CellRef2 pos = new CellRef2(-1, -1);
        SheetImpl existing = null;
        SelectionModel view = getWorkBook().getActiveView().getSelection();
        Bounds range = null;
        // Only a single selected range is used. With none or several, pos stays (-1,-1) and
        // existing stays null, so the pivot goes to a new sheet.
        if (view != null && view.getRangeCount() == 1) {
            // Use a single selected range as data source
            CellRange3 selected = view.getRange(0);
            range = new Bounds(selected.getFirstRow(), selected.getFirstCol(), selected.getLastRow(), selected.getLastCol());
            CellRef2 tmp = new CellRef2(range.getFirstRow(), range.getFirstColumn());

            SheetImpl currentSheet = getActiveSheet();
            // If the first cell has no data, existing stays null and the pivot goes to a new
            // sheet. The range is still used as the data region.
            if (!currentSheet.isCellBlankAround(tmp)) {
                int row = range.getFirstRow();
                int col = range.getFirstColumn();

                // Move two rows down when the cell two rows below is empty
                if (row < 2) {
                    CellRecord cell = currentSheet.getCell(row + 2, col);
                    if (cell == null || cell.isEmpty())
                        row += 2;
                }

                existing = currentSheet;
                pos.setRow(row);
                pos.setColumn(col);
            }
        }

        return resolveSource(existing, pos, range, false);
    }

    /**
     * <p>
     * Add a pivot table.
     * </p>
     * 
     * @param source
     *            The <b>PivotSource</b> instance with valid destination.
     * @return Generated pivot range.
     * @throws XlsException
     *             invalid data configuration.
     */
    public PivotTable2 applySource(PivotSource source) throws XlsException {
        // Construct a command wrapper
        WorkSheet book = getWorkBook();
        PivotTable2 oldPivot = book.getPivotView().getActivePivot();
        // The top-left cell is selected only when no pivot was active beforehand.
        boolean added = oldPivot == null;

        // The holder is created before the refresh and run with its result afterwards.
        CommandHolder holder = CommandHolder.create(null, book);

        // Refresh pivot table
        PivotTable2 dest = source.refreshPivotRange(oldPivot);

        // Activate the destination sheet
        book.setActiveSheet(source.getSheet());
        holder.run(dest);
        holder.finish();

        // Select the top-left cell of a new pivot table
        if (added) {
            book.getActiveView().select(source.getRow(), source.getColumn(), false);
        }

        return dest;
    }

    public PivotBookAccess(SheetFacade book) {
        this.book = book;
    }

    /*
     * Application instance.
     */
    private transient SheetFacade book;
}
