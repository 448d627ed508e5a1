/*
 * Exposes one WorkSheet context (its active sheet, workbook, selection, views and print settings)
 * as a flat set of cell, range, sheet, calculation, print and file operations. Most public methods
 * check indexes through CellRef and run their work between beginOperation and endOperation, which
 * call startBatch and endBatch on the context, with endOperation in a finally block. Methods that
 * call other public methods therefore start batches inside batches that are already open. Package
 * readers recalculate, hand the package and the current workbook to OoxmlPartBase, and finish
 * through the workbook's engine. Writers reset the workbook's tables and write a package,
 * optionally wrapped in an encrypted compound storage. The shared state is the context, a reused
 * text buffer and a lazily built pivot accessor.
 */
package com.selnotia.spreadsheet;

import com.selnotia.HyperLink;
import com.selnotia.Sheet;
import com.selnotia.enums.ExcelSaveType;
import com.selnotia.io.BufferSource;
import com.selnotia.ss.link.LinkData;
import com.selnotia.ss.link.AnnotationSet;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import com.selnotia.ss.Workbook;

public class SheetFacade {

    /**
     * The WorkSheet that every accessor below resolves through: getSheetRef, getBookRef,
     * getSelection, getSheetInfo and getPrintInfo all read it on each call, so a new context
     * retargets the whole facade at once. Because it is transient, Java serialization leaves it
     * out, as it does the next three fields.
     */
    transient WorkSheet context;
    /**
     * Shared scratch buffer handed out by getTempBuffer, which clears it first. Each caller copies
     * the text out with toString before returning, because the next getTempBuffer call wipes this
     * same instance.
     */
    transient com.selnotia.util.TextRunBuilder tempBuffer;
    /**
     * Rebuilt by setContext for the new context's workbook, so it belongs to whichever book the
     * facade currently points at.
     */
    transient Dimension2 clipboard;
    /**
     * Built on the first getValidation call and kept; later calls wrap the same instance in a
     * fresh PivotRangeApi.
     */
    transient com.selnotia.ss.pivot.PivotBookAccess validator;
    /**
     * Both start at -1 in every constructor.
     */
    private int cachedRow;
    private int cachedCol;

    public static class Factory {

        public static SheetFacade create() {
            return new SheetFacade();
        }
    }

    /**
     * Starts true and is changed only by setRecalcEnabled.
     */
    private boolean recalcEnabled = true;

    /**
     * Chains to the Workbook constructor with null, so the three-argument constructor creates a
     * fresh Workbook with a null environment.
     */
    public SheetFacade() {
        this((Workbook) null);
    }

    public SheetFacade(Workbook newBook) {
        this(newBook, null);
    }

    /**
     * A null book is replaced by a new Workbook built from env. lockRecalc runs before the
     * WorkSheet is created and clearLoading runs after setContext, so the context and its
     * clipboard are set up between those two calls on the book.
     */
    public SheetFacade(Workbook newBook, com.selnotia.util.EngineContext env) {
        this.tempBuffer = new com.selnotia.util.TextRunBuilder();
        this.cachedRow = -1;
        this.cachedCol = -1;
        if (newBook == null) {
            newBook = new Workbook(env);
        }
        newBook.lockRecalc();
        setContext(new WorkSheet(newBook, null));
        newBook.clearLoading();
    }

    /**
     * Adopts an existing WorkSheet as it is; unlike the book constructors, it calls neither
     * lockRecalc nor clearLoading.
     */
    public SheetFacade(WorkSheet sheet) {
        this.tempBuffer = new com.selnotia.util.TextRunBuilder();
        this.cachedRow = -1;
        this.cachedCol = -1;
        setContext(sheet);
    }

    /**
     * Called by every constructor. The clipboard Dimension2 is built from context.getWorkbook(),
     * so the context passed in must already have its workbook; a fresh temp buffer replaces the
     * old one.
     */
    protected void setContext(WorkSheet context) {
        this.context = context;
        this.tempBuffer = new com.selnotia.util.TextRunBuilder();
        this.clipboard = new Dimension2(context.getWorkbook());
    }

    /**
     * The column is validated before the batch starts, so a bad index throws without touching the
     * context; the break itself is added through the active sheet.
     */
    public void addColPageBreak(int col) throws com.selnotia.util.XlsException {
        CellRef.checkColIndex(col);
        try {
            beginOperation();
            getSheetRef().addColPageBreak(col);
        } finally {
            endOperation();
        }
    }

    /**
     * Same shape as addColPageBreak, for rows; the check runs before any batch is opened.
     */
    public void addRowPageBreak(int row) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(row);
        try {
            beginOperation();
            getSheetRef().addRowPageBreak(row);
        } finally {
            endOperation();
        }
    }

    /**
     * Validates the area first, then accepts only a style whose low three bits are not all zero
     * and which has no higher bit set, so only 1 to 7 pass. Runtime failures from the selection
     * helper come back wrapped in XlsException.
     */
    public void setRangeStyle(int row1, int col1, int row2, int col2, short style) throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        beginOperation();
        try {
            // Worked example: 5 passes; 0 fails the first test because 0 & 7 is 0; 9 fails the
            // second test because 9 & ~7 is 8.
            if ((style & 7) == 0 || (style & ~7) != 0) {
                throw new com.selnotia.util.XlsException("InvalidArgument");
            }
            getSelectionHelper().applyStyle(row1, col1, row2, col2, false, (short) 6, style, true);
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Both batches are open during the copy. In the finally block the target book's batch closes
     * before this facade's batch, the reverse of the order in which they were opened.
     */
    public void attachBook(Workbook book) throws com.selnotia.util.XlsException {
        beginOperation();
        // The given book is changed under its own context too, as its own edits are.
        book.getContext().startBatch();
        try {
            // The values that a pending calculation owes are worked out before they are copied.
            getWorkBookRef().recalcNow(true);
            // The content goes across before the view settings, so copyViews runs on a book that
            // already holds the copied data.
            book.copyFrom(getBookRef());
            book.copyViews(getSheetView());
        } finally {
            book.getContext().endBatch();
            endOperation();
        }
    }

    /**
     * Delegates with types 7. Because 7 & 3 is 3, not 2, this path never reaches the structure
     * unprotect step in copySheetRangeWithTypes.
     */
    public void copySheetRange(int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2,
            SheetFacade dstFacade, int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2)
            throws com.selnotia.util.XlsException {
        copySheetRangeWithTypes(srcSheet, srcRow1, srcCol1, srcRow2, srcCol2, dstFacade, dstSheet,
                dstRow1, dstCol1, dstRow2, dstCol2, (short) 7);
    }

    /**
     * Delegates to copyRangeWithTypes with types 7; 7 & 3 is 3, so the unprotect branch there is
     * skipped.
     */
    public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2, SheetFacade dstSheet,
            int dstRow1, int dstCol1, int dstRow2, int dstCol2) throws com.selnotia.util.XlsException {
        copyRangeWithTypes(srcRow1, srcCol1, srcRow2, srcCol2, dstSheet, dstRow1, dstCol1, dstRow2, dstCol2,
                (short) 7);
    }

    /**
     * Copies between the active sheets of two facades, checking both areas inside the batch. When
     * the destination is this facade, the copy goes through a SelectionHelper. Otherwise the
     * destination facade opens its own batch too, and the copy runs from this active sheet into
     * the destination's active sheet, found by its sheet number.
     */
    public void copyRangeWithTypes(int srcRow1, int srcCol1, int srcRow2, int srcCol2, SheetFacade dstSheet,
            int dstRow1, int dstCol1, int dstRow2, int dstCol2, short types)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            CellRef.checkAreaBounds(srcRow1, srcCol1, srcRow2, srcCol2);
            CellRef.checkAreaBounds(dstRow1, dstCol1, dstRow2, dstCol2);
            CellRange2 src = new CellRange2(srcRow1, srcCol1, srcRow2, srcCol2);
            CellRange2 dst = new CellRange2(dstRow1, dstCol1, dstRow2, dstCol2);
            // Identity test: a second facade over the same workbook counts as a different
            // destination and takes the cross-facade path.
            if (this == dstSheet) {
                getSelectionHelper().copyRange(src, dst, (short) 6, false, types);
            } else {
                dstSheet.beginOperation();
                try {
                    Sheet target = dstSheet.getBook().getSheetAt(dstSheet.getSheetNumber());
                    // Only types whose two low bits equal 2 unprotect the destination book's
                    // structure first. 2 and 6 qualify (6 & 3 is 2); 3 and 7 do not.
                    if ((types & 3) == 2) {
                        Workbook book = (Workbook) target.getBook();
                        if (book.isStructureProtected()) {
                            book.unprotect();
                        }
                    }
                    getSheetRef().copyRange(src, target, dst, null, (short) 15, false, types, false);
                } finally {
                    // The destination batch closes inside this facade's batch, before the outer
                    // endOperation.
                    dstSheet.endOperation();
                }
            }
        } finally {
            endOperation();
        }
    }

    /**
     * Like copyRangeWithTypes but with explicit sheet indexes on both sides. Both batches are
     * opened before the try. getSheetAt throws InvalidArgument for an index outside 0 to the sheet
     * count minus 1, and both sheets are cast to SheetImpl.
     */
    public void copySheetRangeWithTypes(int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2,
            SheetFacade dstFacade, int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, short types)
            throws com.selnotia.util.XlsException {
        beginOperation();
        dstFacade.beginOperation();
        try {
            SheetImpl source = (SheetImpl) getSheetAt(srcSheet);
            SheetImpl target = (SheetImpl) dstFacade.getSheetAt(dstSheet);
            CellRef.checkAreaBounds(srcRow1, srcCol1, srcRow2, srcCol2);
            CellRef.checkAreaBounds(dstRow1, dstCol1, dstRow2, dstCol2);
            // Runs only after both areas passed their checks, so a rejected call leaves the
            // destination's merges untouched.
            target.removeEmptyMerges();
            CellRange2 src = new CellRange2(srcRow1, srcCol1, srcRow2, srcCol2);
            CellRange2 dst = new CellRange2(dstRow1, dstCol1, dstRow2, dstCol2);
            // Same two-bit test as in copyRangeWithTypes: for types 2 or 6, a structure-protected
            // destination book is unprotected before the copy.
            if ((types & 3) == 2) {
                Workbook book = target.getBook();
                if (book.isStructureProtected()) {
                    book.unprotect();
                }
            }
            source.copyRange(src, target, dst, null, (short) 6, false, types, false);
        } finally {
            // Closes this facade's batch and then the destination's, in the same order they were
            // opened.
            endOperation();
            dstFacade.endOperation();
        }
    }

    /**
     * Removes the sheet by name through the workbook. beginOperation sits inside the try, so
     * endOperation runs even if starting the batch throws.
     */
    public void removeSheet(String sheetName) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            getBookRef().removeSheet(sheetName);
        } finally {
            endOperation();
        }
    }

    /**
     * Both the area and the flags pass CellRef checks before the batch starts; runtime failures in
     * the helper are rewrapped as XlsException.
     */
    public void setRangeStyleFlag(int row1, int col1, int row2, int col2, short flags, boolean value)
            throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        CellRef.checkRefType(flags);
        beginOperation();
        try {
            getSelectionHelper().applyStyleFlag(row1, col1, row2, col2, flags, value);
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Inserts count sheets at index after three steps: checkRangeIndex(index, index + count - 1),
     * a structure-protection check, and a reset of the sheet cursor to Integer.MIN_VALUE.
     */
    public void insertSheets(int index, int count) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Worked example with 3 sheets: index 1, count 2 checks 1..2 and passes. Index 3,
            // count 1 checks 3..3 and fails with InvalidIndex, because 3 is not below 3. Count 0
            // gives last = index - 1, which is below first, so it fails too.
            checkRangeIndex(index, index + count - 1);
            getBookRef().checkProtection(com.selnotia.WorkBook.bookProtectStructure);
            // Each structural change in this class comes after the same cursor reset:
            // deleteSheets, setSheetCount and setSheetName do it as well.
            getBookRef().setSheetCursor(Integer.MIN_VALUE);
            getBookRef().insertSheets(index, count);
        } finally {
            endOperation();
        }
    }

    /**
     * Calls refreshLayout on the context directly, outside any batch.
     */
    public void refresh() {
        context.refreshLayout();
    }

    /**
     * Clears through a fresh SelectionHelper; a runtime failure is rewrapped as XlsException, and
     * the batch still closes.
     */
    public void clearSelection() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSelectionHelper().clear();
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Same pattern as clearSelection, calling delete on the helper.
     */
    public void deleteSelection() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSelectionHelper().delete();
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Fills the first selected range down: its top row is copied into the rows below it.
     */
    public void editCopyDown() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // An empty selection throws Selection before the first range is read.
            checkSelectionNonEmpty();
            CellRange2 sel = getSelection().get(0);
            // For a selection with rows 4 to 9 and columns 2 to 5, copyRange gets rows 5..9 as its
            // source area and row 4 alone as its destination area, each across columns 2..5. A
            // one-row selection copies nothing.
            if (sel.getRow2() > sel.getRow1()) {
                copyRange(sel.getRow1() + 1, sel.getCol1(), sel.getRow2(), sel.getCol2(), this, sel.getRow1(),
                        sel.getCol1(), sel.getRow1(), sel.getCol2());
            }
        } finally {
            endOperation();
        }
    }

    /**
     * Fills the first selected range right: its left column is copied into the columns to its right.
     */
    public void editCopyRight() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            checkSelectionNonEmpty();
            CellRange2 sel = getSelection().get(0);
            // For columns 2 to 6 over rows 3 to 8, copyRange gets columns 3..6 as its source area
            // and column 2 as its destination area, both over rows 3..8. A one-column selection
            // copies nothing.
            if (sel.getCol2() > sel.getCol1()) {
                copyRange(sel.getRow1(), sel.getCol1() + 1, sel.getRow2(), sel.getCol2(), this, sel.getRow1(),
                        sel.getCol1(), sel.getRow2(), sel.getCol1());
            }
        } finally {
            endOperation();
        }
    }

    /**
     * Bits 0x30 are masked off only for checkRefType; the full style, those bits included, is
     * passed to setStyle. Example: 0x31 is checked as 1 and applied as 0x31.
     */
    public void setSelectionStyle(short style) throws com.selnotia.util.XlsException {
        CellRef.checkRefType((short) (style & ~0x30));
        beginOperation();
        boolean checkAll = style == 1 || style == 4;
        try {
            // Exactly one selected range is required; zero ranges or several ranges raise error 14
            // through throwError.
            if (getSelection().size() != 1) {
                throwError((short) 14);
            } else {
                CellRange2 sel = getSelection().get(0);
                getSelectionHelper().setStyle(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), style);
            }
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Searches a block of sheets. The cell area is checked before the batch and the sheet indexes
     * inside it with checkRangeIndex, so firstSheet must not exceed lastSheet and both sheets must
     * exist. The returned FormatString carries the search that replace later uses.
     */
    public FormatString search(int firstSheet, int row1, int col1, int lastSheet, int row2, int col2,
            String searchWhere, int searchFlags) throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        beginOperation();
        try {
            checkRangeIndex(firstSheet, lastSheet);
            return new FormatString(getWorkBookRef(), firstSheet, row1, col1, lastSheet, row2, col2)
                    .search(searchWhere, searchFlags, true, false);
        } finally {
            endOperation();
        }
    }

    /**
     * Passes the active sheet's number as both the first and the last sheet; search then opens a
     * second batch inside this one.
     */
    public FormatString searchActiveSheet(int row1, int col1, int row2, int col2, String searchWhere, int searchFlags)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return search(getSheetNumber(), row1, col1, getSheetNumber(), row2, col2, searchWhere, searchFlags);
        } finally {
            endOperation();
        }
    }

    /**
     * Formats the reference into the shared temp buffer, giving isR1C1 for both boolean arguments,
     * and copies it out with toString before the buffer can be reused.
     */
    public String getCellRefText(int row, int col, boolean isR1C1) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            com.selnotia.util.TextRunBuilder str = getTempBuffer();
            CellRef.appendRowColRef(row, col, isR1C1, isR1C1, str);
            return str.toString();
        } finally {
            endOperation();
        }
    }

    /**
     * The name is evaluated as a formula against the active sheet at the active cell. A null
     * result raises InvalidState, a result without a format raises error 7, and otherwise that
     * format is returned.
     */
    public StyleSource getNamedRange(String name) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            Workbook book = getWorkBookRef();
            ChartRange range = book.environment.getFormulaEngine().parseAndEval(name, getSheetRefEx(),
                    getActiveRow(), getActiveCol(), false, book.getSettings().configFor(536870912));
            if (range == null) {
                throw new com.selnotia.util.XlsException("InvalidState");
            }
            StyleSource format = range.getFormat();
            if (format == null) {
                throw new com.selnotia.util.XlsException((short) 7);
            }
            return format;
        } finally {
            endOperation();
        }
    }

    public void setRangeEnabled(int top, int left, int rowQuantity, int colQuantity, boolean flag)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Accepted quantities are 0..1048576 rows and 0..16384 columns, with non-negative top
            // and left. Anything else throws error 7, so the code below never sees a negative
            // quantity.
            if (top < 0 || rowQuantity < 0 || rowQuantity > 1048576 || left < 0 || colQuantity < 0
                    || colQuantity > 16384) {
                throwError((short) 7);
            }
            // With negatives excluded, this means both quantities are 0, which forces a full
            // layout instead of setting a draw range.
            if (rowQuantity <= 0 && colQuantity <= 0) {
                context.forceLayout(true);
            } else {
                // A zero quantity falls back to the sheet's first row or column, with an end of 0.
                // Example: top 10, rowQuantity 5, colQuantity 0 gives a row start of 10 and end of
                // 15, and a column start of getFirstCol() with end 0.
                context.setDrawRange(rowQuantity != 0 ? top : getSheetInfo().getFirstRow(),
                        colQuantity != 0 ? left : getSheetInfo().getFirstCol(),
                        rowQuantity != 0 ? rowQuantity + top : 0,
                        colQuantity != 0 ? colQuantity + left : 0, flag);
            }
        } finally {
            endOperation();
        }
    }

    /**
     * Reads the active cell's column from the context; getActiveRow does the same for the row.
     * Several methods below call both inside their own batch, so these batches open inside theirs.
     */
    public int getActiveCol() {
        beginOperation();
        try {
            return context.getActiveColumn();
        } finally {
            endOperation();
        }
    }

    public int getActiveRow() {
        beginOperation();
        try {
            return context.getActiveRow();
        } finally {
            endOperation();
        }
    }

    /**
     * Unbatched accessor for the context's workbook, the same object that getBookRef and
     * getWorkBookRef return.
     */
    public Workbook getBook() {
        return context.getWorkbook();
    }

    /**
     * Returns this facade itself.
     */
    public SheetFacade getSheet() {
        return this;
    }

    /**
     * Returns the context's WorkbookViewInfo; getSheetViewCopy returns the same value.
     */
    public WorkbookViewInfo getSheetView() {
        beginOperation();
        try {
            return context.getViewInfo();
        } finally {
            endOperation();
        }
    }

    /**
     * The cell's temporary format is resolved against the sheet. The CellStyle returned is bound to
     * that sheet.
     */
    public CellStyle getCellFormat(int sheetIndex, int row, int col) throws com.selnotia.util.XlsException {
        // Reads the sheet through the workbook directly rather than through this class's
        // getSheetAt, so that method's index check does not run here. The format is resolved in
        // two stages: the sheet's temporary format for the cell, then applyDrawingFormats on top
        // of it.
        beginOperation();
        try {
            Sheet sheet = getBookRef().getSheetAt(sheetIndex);
            CellRecord cell = sheet.getCell(row, col);
            CellData tmpFormat = sheet.getTmpFormat(cell, row, col, 0);
            CellData format = ((SheetImpl) sheet).applyDrawingFormats(cell, row, col, tmpFormat);
            // The CellStyle is created on the workbook and tied to the sheet before setStyle
            // receives the resolved format.
            CellStyle ret = new CellStyle(getWorkBookRef());
            ret.setSheet((SheetImpl) sheet);
            ret.setStyle(format, true);
            return ret;
        } finally {
            endOperation();
        }
    }

    /**
     * Returns null instead of throwing when building the style from the selection raises
     * XlsException.
     */
    public CellStyle getSelectionFormat() {
        try {
            beginOperation();
            return new CellStyle(getSelectionHelper());
        } catch (com.selnotia.util.XlsException e) {
            return null;
        } finally {
            endOperation();
        }
    }

    /**
     * The active sheet's number is used as both the start and the end sheet, so the range never
     * spans sheets.
     */
    public CellStyle getRangeFormat(int rowStart, int colStart, int rowEnd, int colEnd)
            throws com.selnotia.util.XlsException {
        beginOperation();
        int sheet = getSheetRef().getSheetNumber();
        try {
            return getBookRef().getRangeFormat(sheet, rowStart, colStart, sheet, rowEnd, colEnd);
        } finally {
            endOperation();
        }
    }

    public int getColOutlineLevel(int colIndex) throws com.selnotia.util.XlsException {
        CellRef.checkColIndex(colIndex);
        beginOperation();
        try {
            return getSheetRef().getColOutlineLevel(colIndex);
        } finally {
            endOperation();
        }
    }

    public int getColWidth(int col) throws com.selnotia.util.XlsException {
        CellRef.checkColIndex(col);
        beginOperation();
        try {
            return getSheetRef().getColWidth(col);
        } finally {
            endOperation();
        }
    }

    /**
     * Copies the list into an array in list order; an empty list gives an empty array.
     */
    private CellRange2[] toRangeArray(CellRange2.ObjectList list) {
        int n = list.size();
        CellRange2[] ret = new CellRange2[n];
        for (int i = 0; i < n; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * The row of the workbook's view position, not of the active cell; getViewCol gives its
     * column, and setCellTextAtView writes there.
     */
    public int getViewRow() {
        beginOperation();
        try {
            return getBookRef().getViewPosition().row;
        } finally {
            endOperation();
        }
    }

    public int getViewCol() {
        beginOperation();
        try {
            return getBookRef().getViewPosition().col;
        } finally {
            endOperation();
        }
    }

    /**
     * Hands the formula text to formatRange with the active cell as its position.
     */
    public String evaluateFormula(String formula) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getBookRef().formatRange(formula, getActiveRow(), getActiveCol());
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the text of a defined name, prefixed with its sheet name when it is sheet-local.
     *
     * @param index 1-based name index
     */
    public String getNameText(int index) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // The index is 1-based: with 3 defined names, 1 to 3 map to entries 0 to 2, while 0
            // and 4 throw InvalidArgument.
            if (index <= 0 || index > getBookRef().getDefinedNameCount()) {
                throw new com.selnotia.util.XlsException("InvalidArgument");
            }
            DefinedName ref = getWorkBookRef().getNameEntry(index - 1);
            String str = ref.getName();
            SheetImpl sheet = ref.sheet;
            // A name with a sheet gets that sheet's name and "!" in front, so a name Rate on sheet
            // Data comes back as Data!Rate; a book-level name comes back bare.
            if (sheet != null) {
                str = sheet.getName() + "!" + str;
            }
            return str;
        } finally {
            endOperation();
        }
    }

    public int getNameCount() {
        beginOperation();
        try {
            return getBookRef().getDefinedNameCount();
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the default view of the active sheet.
     */
    public SheetViewInfo getActiveView() {
        beginOperation();
        try {
            return getSheetRefEx().getDefaultView();
        } finally {
            endOperation();
        }
    }

    public SheetViewInfo getView(SheetViewInfo view) {
        // Not wrapped in an update. The view is matched by its workbook view on the active sheet,
        // so view must not be null.
        return getSheetRefEx().getCellEntry(view.getWorkbookView());
    }

    /**
     * The cell coordinates are validated inside getSheetText, within the batch; getTextAt also
     * range-checks the sheet index through getSheetAt.
     */
    public String getText(int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetText(getSheetRef(), row, col);
        } finally {
            endOperation();
        }
    }

    public String getTextAt(int sheetNumber, int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetText(getSheetAt(sheetNumber), row, col);
        } finally {
            endOperation();
        }
    }

    /**
     * Formats the cell with the book's configFor(536870912) settings, the same configuration that
     * the formula and selection-text methods pass.
     */
    public String getFormattedText(int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetFormattedText(getSheetRef(), row, col, getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    public String getFormattedTextAt(int sheetNumber, int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetFormattedText(getSheetAt(sheetNumber), row, col,
                    getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    /**
     * Checks the coordinates before the batch; getFormulaAt adds getSheetAt's check of the sheet
     * index.
     */
    public String getFormula(int row, int col) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            return getSheetRef().getFormula(row, col);
        } finally {
            endOperation();
        }
    }

    public String getFormulaAt(int sheetNumber, int row, int col) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            return getSheetAt(sheetNumber).getFormula(row, col);
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the active index as the workbook records it through getActiveIndex.
     */
    public int getActiveSheetIndex() {
        beginOperation();
        try {
            return getBookRef().getActiveIndex();
        } finally {
            endOperation();
        }
    }

    public double getZoom() {
        beginOperation();
        try {
            return context.getZoom();
        } finally {
            endOperation();
        }
    }

    public int getLastCol() {
        beginOperation();
        try {
            return getSheetRef().getLastCol();
        } finally {
            endOperation();
        }
    }

    public int getLastColForRow(int row) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(row);
        beginOperation();
        try {
            return getSheetRef().getLastColForRow(row);
        } finally {
            endOperation();
        }
    }

    public int getLastRow() {
        beginOperation();
        try {
            return getSheetRef().getLastRow();
        } finally {
            endOperation();
        }
    }

    /**
     * Public, so a caller can wrap several calls in one outer batch. Each call must be matched by
     * exactly one endOperation, as the bracketed methods here do in finally blocks.
     */
    public void beginOperation() {
        context.startBatch();
    }

    /**
     * Returns the ceiling of col in the active sheet's column break collection, that is, the first
     * break at or after col.
     */
    public int findColPageBreak(int col) throws com.selnotia.util.XlsException {
        CellRef.checkColIndex(col);
        beginOperation();
        try {
            return getPrintInfo().getColBreaks().ceiling(col);
        } finally {
            endOperation();
        }
    }

    public int findRowPageBreak(int row) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(row);
        beginOperation();
        try {
            return getPrintInfo().getRowBreaks().ceiling(row);
        } finally {
            endOperation();
        }
    }

    /**
     * Casts the sheet to SheetImpl to read the number; the true argument is the same one that
     * getNumber and getSelectedNumber pass.
     */
    public double getNumberAt(int sheet, int row, int col) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            return ((SheetImpl) getSheetAt(sheet)).getCellNumber(row, col, true);
        } finally {
            endOperation();
        }
    }

    public double getNumber(int row, int col) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            return getSheetRefEx().getCellNumber(row, col, true);
        } finally {
            endOperation();
        }
    }

    /**
     * Requires a non-empty selection, then reads the active cell, which getActiveRow and
     * getActiveCol fetch in nested batches.
     */
    public double getSelectedNumber() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            checkSelectionNonEmpty();
            return getSheetRefEx().getCellNumber(getActiveRow(), getActiveCol(), true);
        } finally {
            endOperation();
        }
    }

    public int getSheetCount() {
        beginOperation();
        try {
            return getBookRef().getSheetCount();
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the palette entry at the given index; no range check is made here.
     */
    public int getFontIndex(int fontIndex) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // The entry is read at the index that WorkBook.setPaletteEntry writes.
            return getWorkBookRef().getPalette().getColor(fontIndex);
        } finally {
            endOperation();
        }
    }

    /**
     * Renders through the workbook for the active sheet, with the book's configFor(536870912)
     * settings.
     */
    public String getSelectionText() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getWorkBookRef().renderSheet(getSheetRefEx(), getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    /**
     * This getter and the print getters and setters that follow all work on getPrintInfo(), the
     * active sheet's PrintInfo, so changing the active sheet changes which settings they read and
     * write.
     */
    public double getPrintScale() {
        beginOperation();
        try {
            return getPrintInfo().getScale();
        } finally {
            endOperation();
        }
    }

    public String getPrintHeader() {
        beginOperation();
        try {
            return getPrintInfo().getHeaderText();
        } finally {
            endOperation();
        }
    }

    public double getPrintMargin() {
        beginOperation();
        try {
            return getPrintInfo().getMargin();
        } finally {
            endOperation();
        }
    }

    public String getPrintFooter() {
        beginOperation();
        try {
            return getPrintInfo().getFooterText();
        } finally {
            endOperation();
        }
    }

    public double getPrintMarginLeft() {
        beginOperation();
        try {
            return getPrintInfo().getMarginLeft();
        } finally {
            endOperation();
        }
    }

    public double getPrintMarginRight() {
        beginOperation();
        try {
            return getPrintInfo().getMarginRight();
        } finally {
            endOperation();
        }
    }

    public int getPrintFirstPage() {
        beginOperation();
        try {
            return getPrintInfo().getFirstPage();
        } finally {
            endOperation();
        }
    }

    public short getPrintPaperSize() {
        beginOperation();
        try {
            return getPrintInfo().getPaperSize();
        } finally {
            endOperation();
        }
    }

    public int getPrintCopies() {
        beginOperation();
        try {
            return getPrintInfo().getCopies();
        } finally {
            endOperation();
        }
    }

    public int getPrintQuality() {
        beginOperation();
        try {
            return getPrintInfo().getQuality();
        } finally {
            endOperation();
        }
    }

    public double getPrintZoom() {
        beginOperation();
        try {
            return getPrintInfo().getZoom();
        } finally {
            endOperation();
        }
    }

    public int getPrintOrder() {
        beginOperation();
        try {
            return getPrintInfo().getOrder();
        } finally {
            endOperation();
        }
    }

    public int getPrintStartRow() {
        beginOperation();
        try {
            return getPrintInfo().getStartRow();
        } finally {
            endOperation();
        }
    }

    public int getPrintStartCol() {
        beginOperation();
        try {
            return getPrintInfo().getStartCol();
        } finally {
            endOperation();
        }
    }

    public int getPrintFitWidth() {
        beginOperation();
        try {
            return getPrintInfo().getFitWidth();
        } finally {
            endOperation();
        }
    }

    /**
     * The row is passed on without the CellRef check that most row methods here make.
     */
    public void setPrintStartRow(int row) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getPrintInfo().setStartRow(row);
        } finally {
            endOperation();
        }
    }

    /**
     * Renders through renderLeft on the active sheet, with the same settings argument that
     * setSelectionFormula passes.
     */
    public String getSelectionFormula() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getWorkBookRef().renderLeft(getSheetRefEx(), getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    public double getPrintMarginBottom() {
        beginOperation();
        try {
            return getPrintInfo().getMarginBottom();
        } finally {
            endOperation();
        }
    }

    /**
     * The row is checked before the batch; the height comes from the active sheet.
     */
    public int getRowHeight(int rowIndex) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(rowIndex);
        beginOperation();
        try {
            getSheetRefEx();
            return getSheetRef().getRowHeight(rowIndex);
        } finally {
            endOperation();
        }
    }

    public int getRowOutlineLevel(int rowIndex) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(rowIndex);
        beginOperation();
        try {
            return getSheetRef().getRowOutlineLevel(rowIndex);
        } finally {
            endOperation();
        }
    }

    /**
     * Always returns a new Dimension2, since fillDimension allocates one for a null argument.
     */
    public Dimension2 getDimension() {
        return fillDimension((Dimension2) null);
    }

    public Dimension2 fillDimension(Dimension2 dimension) {
        beginOperation();
        try {
            // A supplied dimension is reused. It is cleared first so that values from its earlier
            // use do not survive, and then the display options, copy info and view info are
            // layered on in that order.
            if (dimension == null) {
                dimension = new Dimension2(context.getWorkbook());
            }
            dimension.clear();
            dimension.copy(context.getDisplayOptions(), getBook().getCopyInfo());
            context.fillViewInfo(dimension);
            return dimension;
        } finally {
            endOperation();
        }
    }

    /**
     * Valid indexes run from 0 to the range count minus 1; the returned StyleSource pairs that
     * range with the active sheet.
     */
    public StyleSource getSelectionRange(int index) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            DisplayOptions selection = getSelection();
            if (index < 0 || index >= selection.size()) {
                throw new com.selnotia.util.XlsException("InvalidArgument");
            }
            return new StyleSource(selection.get(index), context.getActiveSheet());
        } finally {
            endOperation();
        }
    }

    /**
     * Unbatched; reads the active sheet's number.
     */
    public int getSheetNumber() {
        return getSheetRef().getSheetNumber();
    }

    public String getSheetName(int sheet) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetAt(sheet).getName();
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the style index from SheetInfo, the per-sheet state that the style getters and
     * setters below share.
     */
    public short getStyleIndex() {
        beginOperation();
        try {
            return getSheetInfo().getStyleIndex();
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the zoom of the workbook view, unlike setZoom, which sets SheetInfo's zoom and the
     * views of the grouped sheets.
     */
    public short getViewZoom() {
        beginOperation();
        try {
            return getSheetViewRef().getZoom();
        } finally {
            endOperation();
        }
    }

    public short getCellStyleIndex() {
        beginOperation();
        try {
            return getSheetInfo().getCellStyleIndex();
        } finally {
            endOperation();
        }
    }

    public WorkSheet getContext() {
        return context;
    }

    /**
     * Fills the shared temp buffer with the active sheet's display text, passing true for the flag
     * that getCellTextWithFlag lets the caller choose, and copies the text out.
     */
    public String getCellText(int row, int col) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            com.selnotia.util.TextRunBuilder str = getTempBuffer();
            getSheetRefEx().getCellDisplayText(row, col, true, str);
            return str.toString();
        } finally {
            endOperation();
        }
    }

    public String getCellTextWithFlag(int row, int col, boolean flag) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            com.selnotia.util.TextRunBuilder str = getTempBuffer();
            getSheetRefEx().getCellDisplayText(row, col, flag, str);
            return str.toString();
        } finally {
            endOperation();
        }
    }

    /**
     * Same as getCellText for any sheet index; getSheetAt checks the index before the cast to
     * SheetImpl.
     */
    public String getCellTextAt(int sheet, int row, int col) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            com.selnotia.util.TextRunBuilder str = getTempBuffer();
            ((SheetImpl) getSheetAt(sheet)).getCellDisplayText(row, col, true, str);
            return str.toString();
        } finally {
            endOperation();
        }
    }

    /**
     * No CellRef check is made here; the coordinates reach the sheet's getType as given.
     */
    public short getType(int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetRef().getType(row, col);
        } finally {
            endOperation();
        }
    }

    public short getTypeAt(int sheet, int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetAt(sheet).getType(row, col);
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the type of the active cell, after a check that the selection is not empty.
     */
    public short getSelectionType() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            checkSelectionNonEmpty();
            return getSheetRef().getType(getActiveRow(), getActiveCol());
        } finally {
            endOperation();
        }
    }

    /**
     * Returns SheetInfo's selection style index.
     */
    public int getSelectionStyleIndex() {
        beginOperation();
        try {
            return getSheetInfo().getSelectionStyleIndex();
        } finally {
            endOperation();
        }
    }

    /**
     * Calculates every formula of the book, those whose inputs did not change included.
     */
    public void recalculate() throws com.selnotia.util.XlsException, OutOfMemoryError {
        beginOperation();
        try {
            // Runs calculateAll through the workbook; the package readers call this method before
            // loading.
            getBookRef().calculateAll();
        } finally {
            endOperation();
        }
    }

    /**
     * Runs the calculation that is due. Nothing is calculated while the book calculates manually.
     */
    public void flushCalc() {
        beginOperation();
        try {
            // recalcNow(true) is the same call that attachBook makes before copying a book.
            getWorkBookRef().recalcNow(true);
        } finally {
            endOperation();
        }
    }

    /**
     * Same style check as setSelectionStyle, with bits 0x30 masked only for checkRefType, but for
     * any area and without the single-range requirement.
     */
    public void setRangeFormat(int row1, int col1, int row2, int col2, short style)
            throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        CellRef.checkRefType((short) (style & ~0x30));
        beginOperation();
        try {
            getSelectionHelper().setStyle(row1, col1, row2, col2, style);
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    public void deleteSheets(int index, int count) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // No range check on index or count is made here, unlike insertSheets; the protection
            // check and the cursor reset come first.
            getBookRef().checkProtection(com.selnotia.WorkBook.bookProtectStructure);
            getBookRef().setSheetCursor(Integer.MIN_VALUE);
            // Example with 5 sheets: deleting at index 3 with count 2 leaves 3 sheets, and min(3,
            // 2) activates sheet 2. If no sheet remains, the argument is -1, and getSheetAt in
            // setActiveSheet throws InvalidArgument.
            getBookRef().deleteSheets(index, count);
            // The sheet now at index becomes active, or the new last sheet when the last ones
            // were deleted.
            setActiveSheet(Math.min(index, getBookRef().getSheetCount() - 1));
        } finally {
            endOperation();
        }
    }

    /**
     * The column is checked before the batch; the hidden state is read from the active sheet.
     */
    public boolean isColHidden(int colIndex) throws com.selnotia.util.XlsException {
        CellRef.checkColIndex(colIndex);
        beginOperation();
        try {
            return getSheetRefEx().isColHidden(colIndex);
        } finally {
            endOperation();
        }
    }

    /**
     * Reads the visible field of the active sheet's column header directly.
     */
    public boolean isColHeaderVisible() {
        beginOperation();
        try {
            return getSheetRefEx().colHeader.visible;
        } finally {
            endOperation();
        }
    }

    /**
     * The sheet index is checked by getSheetAt; the result is that sheet's own protection, not the
     * workbook's.
     */
    public boolean isSheetProtected(int sheet) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetAt(sheet).isProtected();
        } finally {
            endOperation();
        }
    }

    /**
     * Reports workbook structure protection, the state that copyRangeWithTypes clears for types 2
     * and 6.
     */
    public boolean isBookProtected() {
        beginOperation();
        try {
            return getBookRef().isStructureProtected();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintGridlines() {
        beginOperation();
        try {
            return getPrintInfo().isGridlines();
        } finally {
            endOperation();
        }
    }

    /**
     * Like the other print setters, it validates nothing here.
     */
    public void setPrintGridlines(boolean doPrint) {
        beginOperation();
        try {
            getPrintInfo().setGridlines(doPrint);
        } finally {
            endOperation();
        }
    }

    public boolean isPrintHeadings() {
        beginOperation();
        try {
            return getPrintInfo().isHeadings();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintCentered() {
        beginOperation();
        try {
            return getPrintInfo().isCentered();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintLandscape() {
        beginOperation();
        try {
            return getPrintInfo().isLandscape();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintDraft() {
        beginOperation();
        try {
            return getPrintInfo().isDraft();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintBlackWhite() {
        beginOperation();
        try {
            return getPrintInfo().isBlackWhite();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintFitPage() {
        beginOperation();
        try {
            return getPrintInfo().isFitPage();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintComments() {
        beginOperation();
        try {
            return getPrintInfo().isComments();
        } finally {
            endOperation();
        }
    }

    public boolean isPrintHeaderFooter() {
        beginOperation();
        try {
            return getPrintInfo().isHeaderFooter();
        } finally {
            endOperation();
        }
    }

    /**
     * Returns the style visibility flag from SheetInfo.
     */
    public boolean isStyleVisible() {
        beginOperation();
        try {
            return getSheetInfo().isStyleVisible();
        } finally {
            endOperation();
        }
    }

    public boolean isRowHeightAutomatic(int rowIndex) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(rowIndex);
        beginOperation();
        try {
            return getSheetRefEx().isRowHeightAutomatic(rowIndex);
        } finally {
            endOperation();
        }
    }

    public boolean isRowHidden(int rowIndex) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(rowIndex);
        beginOperation();
        try {
            return getSheetRefEx().isRowHidden(rowIndex);
        } finally {
            endOperation();
        }
    }

    /**
     * Reads rowHeader.visible of the active sheet directly, the counterpart of isColHeaderVisible.
     */
    public boolean isRowHeaderVisible() {
        beginOperation();
        try {
            return getSheetRefEx().rowHeader.visible;
        } finally {
            endOperation();
        }
    }

    /**
     * This and the selection flags below are read from SheetInfo, not from the cells.
     */
    public boolean isSelectionLocked() {
        beginOperation();
        try {
            return getSheetInfo().isSelectionLocked();
        } finally {
            endOperation();
        }
    }

    public boolean isSelectionHidden() {
        beginOperation();
        try {
            return getSheetInfo().isSelectionHidden();
        } finally {
            endOperation();
        }
    }

    public boolean isSelectionBold() {
        beginOperation();
        try {
            return getSheetInfo().isSelectionBold();
        } finally {
            endOperation();
        }
    }

    public boolean isSelectionItalic() {
        beginOperation();
        try {
            return getSheetInfo().isSelectionItalic();
        } finally {
            endOperation();
        }
    }

    /**
     * context.getRangeRect fills an IntRect, whose left, top, width and height are copied into
     * result; the int status is truncated to short.
     */
    public short measureBounds(double width, double height, double sizeHint, double dpi, Rectangle result)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            com.selnotia.style.IntRect bounds = new com.selnotia.style.IntRect();
            short ret = (short) context.getRangeRect(width, height, sizeHint, dpi, bounds);
            result.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            return ret;
        } finally {
            endOperation();
        }
    }

    /**
     * Overload taking cell bounds; the caller's Rectangle receives the rectangle, and the short
     * return is the status from getRangeRect.
     */
    public short getRangeBounds(int top, int left, int bottom, int right, Rectangle rect)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            com.selnotia.style.IntRect bounds = new com.selnotia.style.IntRect();
            short ret = (short) context.getRangeRect(top, left, bottom, right, bounds);
            rect.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            return ret;
        } finally {
            endOperation();
        }
    }

    /**
     * The workbook's int result is cast to short, so values outside the short range wrap.
     */
    public short readStream(InputStream in) throws IOException, com.selnotia.util.XlsException {
        beginOperation();
        try {
            return (short) getBookRef().readStream(in);
        } finally {
            endOperation();
        }
    }

    /**
     * Opens a DocumentInput over the stream and reads from its stream() with info attached;
     * readStreamWithInfo opens the batch.
     */
    public int readStreamWithPassword(InputStream in, String password)
            throws IOException, com.selnotia.util.XlsException {
        com.selnotia.io.DocumentInput info = com.selnotia.io.DocumentInput.open(in);
        return readStreamWithInfo(info.stream(), info, password);
    }

    public int readStreamWithInfo(InputStream in, com.selnotia.io.DocumentInput info, String password)
            throws IOException, com.selnotia.util.XlsException {
        beginOperation();
        try {
            return (getBookRef()).loadStreamWithInfo(in, info, password);
        } finally {
            endOperation();
        }
    }

    /**
     * Same short cast as readStream.
     */
    public short readFile(String path) throws IOException, com.selnotia.util.XlsException {
        beginOperation();
        try {
            return (short) getBookRef().loadFile(path);
        } finally {
            endOperation();
        }
    }

    /**
     * Runtime failures while loading come back as XlsException; the int result is returned without
     * a cast.
     */
    public int readFileWithPassword(String path, String password) throws IOException, com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getBookRef().loadFileWithPassword(path, password);
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    public void saveNow() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getBookRef().saveNow();
        } finally {
            endOperation();
        }
    }

    /**
     * Must pair with an earlier beginOperation on the same context.
     */
    public void endOperation() {
        context.endBatch();
    }

    /**
     * Removes through the PrintInfo column break collection, while addColPageBreak adds through
     * the sheet's own method.
     */
    public void removeColPageBreak(int col) throws com.selnotia.util.XlsException {
        CellRef.checkColIndex(col);
        beginOperation();
        try {
            getPrintInfo().getColBreaks().remove(col);
        } finally {
            endOperation();
        }
    }

    /**
     * Makes view the active sheet's active view.
     */
    public void setActiveView(SheetViewInfo view) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSheetRefEx().setActiveView(view);
        } finally {
            endOperation();
        }
    }

    public void removeRowPageBreak(int row) throws com.selnotia.util.XlsException {
        CellRef.checkRowIndex(row);
        beginOperation();
        try {
            getPrintInfo().getRowBreaks().remove(row);
        } finally {
            endOperation();
        }
    }

    /**
     * Runs replace on a FormatString returned by search or searchActiveSheet; runtime failures
     * become XlsException.
     */
    public boolean replace(String searchWhat, String replaceWith, int flags, FormatString search)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return search.replace(searchWhat, replaceWith, flags);
        } catch (RuntimeException e) {
            throw new com.selnotia.util.XlsException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Requests a full refresh inside a batch, unlike refresh.
     */
    public void redraw() {
        beginOperation();
        try {
            context.requestFullRefresh();
        } finally {
            endOperation();
        }
    }

    /**
     * The coordinates are checked inside the batch here, so a bad cell still opens and closes one.
     */
    public void selectCell(int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            CellRef.checkRowColIndex(row, col);
            getSelection().select(row, col);
        } finally {
            endOperation();
        }
    }

    /**
     * Switches the workbook's automatic calculation.
     */
    public void setAutoRecalc(boolean value) {
        beginOperation();
        try {
            getBookRef().setAutoCalc(value);
        } finally {
            endOperation();
        }
    }

    /**
     * Applies to the active sheet. applyFormatRange spans sheet1 to sheet2 of the workbook, and
     * applyFormatToSelection targets the selection.
     */
    public void applyFormat(CellStyle format, int row1, int col1, int row2, int col2)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            format.applyRange(getSheetRefEx(), row1, col1, row2, col2);
        } finally {
            endOperation();
        }
    }

    public void applyFormatRange(CellStyle format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            format.applyRangeTo(getBookRef(), sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            endOperation();
        }
    }

    public void applyFormatToSelection(CellStyle format) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            format.applyTo(getSelectionHelper());
        } finally {
            endOperation();
        }
    }

    /**
     * Both columns go through checkColRange before the batch; setColHidden passes the same column
     * for both ends.
     */
    public void setColRangeHidden(int col1, int col2, boolean value) throws com.selnotia.util.XlsException {
        CellRef.checkColRange(col1, col2);
        beginOperation();
        try {
            getSelectionHelper().setColumnHidden(col1, col2, value);
        } finally {
            endOperation();
        }
    }

    public void setColHidden(int col, boolean value) throws com.selnotia.util.XlsException {
        setColRangeHidden(col, col, value);
    }

    /**
     * The sheet's argument order is first column, level, last column, then collapsed; checkOffset
     * validates the level and collapsed pair first.
     */
    public void setColOutlineLevel(int col1, int col2, int level, boolean collapsed)
            throws com.selnotia.util.XlsException {
        CellRef.checkColRange(col1, col2);
        CellRef.checkOffset(level, collapsed);
        beginOperation();
        try {
            getSheetRef().setColOutlineLevel(col1, level, col2, collapsed);
        } finally {
            endOperation();
        }
    }

    public void setColHeaderVisible(boolean value) {
        beginOperation();
        try {
            getSheetRefEx().setColHeaderVisible(value);
        } finally {
            endOperation();
        }
    }

    /**
     * setColWidth calls this method with the same column twice and flag false.
     */
    public void setColRangeWidth(int col1, int col2, int width, boolean flag) throws com.selnotia.util.XlsException {
        CellRef.checkColRange(col1, col2);
        beginOperation();
        try {
            getSelectionHelper().setColWidth(col1, col2, width, flag);
        } finally {
            endOperation();
        }
    }

    public void setColWidth(int col, int width) throws com.selnotia.util.XlsException {
        setColRangeWidth(col, col, width, false);
    }

    /**
     * After the area check, the sheet's protection must allow formatting columns before
     * autoFitRowRange runs.
     */
    public void setRangeFlag(int row1, int col1, int row2, int col2, boolean value)
            throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        beginOperation();
        try {
            getSheetRefEx().checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatColumns);
            context.autoFitRowRange(row1, col1, row2, col2, value);
        } finally {
            endOperation();
        }
    }

    public CellFormat[] getConditionalFormats() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Requires a selection; every selected range is passed, converted to an array.
            checkSelectionNonEmpty2();
            return getSheetRef().getConditionalFormats(toRangeArray(getSelection().getRanges()));
        } finally {
            endOperation();
        }
    }

    public void setConditionalFormats(CellFormat[] formats) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            checkSelectionNonEmpty2();
            SheetImpl ws = getSheetRefEx();
            CellRange2[] ranges = toRangeArray(getSelection().getRanges());
            ws.setConditionalFormats(formats, ranges);
        } finally {
            endOperation();
        }
    }

    /**
     * The text goes through the workbook's setCellText, with no coordinate check here.
     */
    public void setCellTextAt(String text, int row, int col) {
        beginOperation();
        try {
            getWorkBookRef().setCellText(text, row, col);
        } finally {
            endOperation();
        }
    }

    public void setCellTextAtView(String text) {
        beginOperation();
        try {
            // Writes at the workbook view position read by getViewRow and getViewCol, not at the
            // active cell.
            setCellTextAt(text, getViewRow(), getViewCol());
        } finally {
            endOperation();
        }
    }

    /**
     * Selects the sheet at index through a SelectionHelper, passing false.
     */
    public void selectSheet(int index) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSelectionHelper().selectSheet(index, false);
        } finally {
            endOperation();
        }
    }

    public void defineName(String name, String formula) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            // The name is defined relative to the active sheet and the active cell.
            getBookRef().defineName(name, formula, getSheetRef(), getActiveRow(), getActiveCol());
        } finally {
            endOperation();
        }
    }

    public void setSelectionProtected(boolean value) {
        beginOperation();
        try {
            getSelectionHelper().setLocked(value);
        } finally {
            endOperation();
        }
    }

    public void setSheetProtection(int sheet, boolean protect, String password, int flags)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // After the protection change, the selection is normalized and a full refresh is
            // requested.
            getSheetAt(sheet).setProtection(protect, password, flags);
            context.getDisplayOptions().normalize();
            context.requestFullRefresh();
        } finally {
            endOperation();
        }
    }

    /**
     * The coordinates are checked inside the batch before the entry is set on the active sheet.
     */
    public void setCellEntry(int row, int col, String value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            CellRef.checkRowColIndex(row, col);
            getSheetRefEx().setEntry(row, col, value);
        } finally {
            endOperation();
        }
    }

    public void setCellEntryAt(int sheet, int row, int col, String value) throws Exception {
        beginOperation();
        try {
            // getSheetAtChecked validates the sheet, row and column; its result is not kept, and
            // the sheet is fetched again through getBook().
            getSheetAtChecked(sheet, row, col);
            getBook().getSheetAt(sheet).setEntry(row, col, value);
        } finally {
            endOperation();
        }
    }

    public void setFormula(int row, int col, String formula) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            // Routed through a SelectionHelper on the active sheet with false, using the book's
            // configFor(536870912) settings.
            getSelectionHelper().setFormula(row, col, false, formula, getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    /**
     * Casts the indexed sheet to SheetImpl and sets the formula on it directly, without a
     * SelectionHelper.
     */
    public void setFormulaAt(int sheet, int row, int col, String formula) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        try {
            ((SheetImpl) getSheetAt(sheet)).setFormula(row, col, formula, getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    public void setCodeName(String name) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getBookRef().setCodeName(name);
        } finally {
            endOperation();
        }
    }

    /**
     * Ends the grouping of the selected sheets: only the active sheet stays selected.
     */
    public void quitGroup() {
        beginOperation();
        try {
            WorkbookViewInfo view = context.getViewInfo();
            // Reads the active sheet index from the same view whose selection it then narrows.
            view.selectOnly(view.getActiveSheetIndex());
        } finally {
            endOperation();
        }
    }

    /**
     * Calls reset on the workbook.
     */
    public void applyLoad() {
        beginOperation();
        try {
            getBookRef().reset();
        } finally {
            endOperation();
        }
    }

    /**
     * Sets the workbook's iteration flag. The next two setters set the limit and the delta, and
     * isIterate and getIterationCount read them back.
     */
    public void setIterate(boolean value) {
        beginOperation();
        try {
            getBookRef().setIterate(value);
        } finally {
            endOperation();
        }
    }

    public void setIterationCount(int count) {
        beginOperation();
        try {
            getBookRef().setMaxIterations(count);
        } finally {
            endOperation();
        }
    }

    public void setIterationDelta(double delta) {
        beginOperation();
        try {
            getBookRef().setIterationDelta(delta);
        } finally {
            endOperation();
        }
    }

    /**
     * The coordinates are checked before the batch; the value is written through a
     * SelectionHelper.
     */
    public void setNumber(int row, int col, double value) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        try {
            beginOperation();
            getSelectionHelper().setCellNumber(row, col, value);
        } finally {
            endOperation();
        }
    }

    public void setNumberAt(int sheet, int row, int col, double value) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            // getSheetAtChecked checks the sheet index first and the cell range second, then the
            // number is set on that sheet.
            getSheetAtChecked(sheet, row, col).setNumber(row, col, value);
        } finally {
            endOperation();
        }
    }

    public void setSelectedNumber(double value) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            // An empty selection throws Selection; the number goes to the active cell.
            checkSelectionNonEmpty();
            getSelectionHelper().setCellNumber(getActiveRow(), getActiveCol(), value);
        } finally {
            endOperation();
        }
    }

    /**
     * Makes the same protection check and cursor reset as insertSheets before the count changes.
     */
    public void setSheetCount(int count) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            getBookRef().checkProtection(com.selnotia.WorkBook.bookProtectStructure);
            getBookRef().setSheetCursor(Integer.MIN_VALUE);
            getBookRef().setSheetCount(count);
        } finally {
            endOperation();
        }
    }

    public void setSelectionText(String text) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            // Sets the text on the active sheet through the workbook, with the book's configFor
            // settings.
            getWorkBookRef().setRangeValueSimple(getSheetRefEx(), text, getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    public void setPrintScale(double value) {
        beginOperation();
        try {
            getPrintInfo().setScale(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintHeadings(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setHeadings(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintHeader(String text) {
        beginOperation();
        try {
            getPrintInfo().setHeaderText(text);
        } finally {
            endOperation();
        }
    }

    public void setPrintMargin(double value) {
        beginOperation();
        try {
            getPrintInfo().setMargin(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintCenteredHorizontally(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setCenteredHorizontally(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintLandscape(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setLandscape(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintFooter(String text) {
        beginOperation();
        try {
            getPrintInfo().setFooterText(text);
        } finally {
            endOperation();
        }
    }

    public void setPrintMarginLeft(double value) {
        beginOperation();
        try {
            getPrintInfo().setMarginLeft(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintDraft(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setDraft(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintMarginRight(double value) {
        beginOperation();
        try {
            getPrintInfo().setMarginRight(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintBlackWhite(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setBlackWhite(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintFitPage(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setFitPage(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintFirstPage(int value) {
        beginOperation();
        try {
            getPrintInfo().setFirstPage(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintPaperSize(short value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getPrintInfo().setPaperSize(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintFitPages(int width, int height) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getPrintInfo().setFitPages(width, height);
        } finally {
            endOperation();
        }
    }

    public void setPrintZoom(double value) {
        beginOperation();
        try {
            getPrintInfo().setZoom(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintComments(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setComments(value);
        } finally {
            endOperation();
        }
    }

    /**
     * Only 10 to 400 inclusive are accepted: 10 and 400 pass, while 9 and 401 throw
     * InvalidArgument before any batch opens.
     */
    public void setPrintScalePercent(int value) throws com.selnotia.util.XlsException {
        if (value >= 10 && value <= 400) {
            beginOperation();
            try {
                getPrintInfo().setScalePercent(value);
            } finally {
                endOperation();
            }
            return;
        }
        throw new com.selnotia.util.XlsException("InvalidArgument");
    }

    public void setPrintCopies(int value) throws com.selnotia.util.XlsException {
        // Zero is accepted; only negative values throw.
        if (value < 0) {
            throw new com.selnotia.util.XlsException("InvalidArgument");
        }
        beginOperation();
        try {
            getPrintInfo().setCopies(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintHeaderFooter(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setHeaderFooter(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintQuality(int value) throws com.selnotia.util.XlsException {
        // Same rule as setPrintCopies: zero passes and negative values throw InvalidArgument.
        if (value < 0) {
            throw new com.selnotia.util.XlsException("InvalidArgument");
        }
        beginOperation();
        try {
            getPrintInfo().setQuality(value);
        } finally {
            endOperation();
        }
    }

    public void setSelectionFormula(String formula) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Counterpart of getSelectionFormula, through setFormatLeft on the active sheet.
            getWorkBookRef().setFormatLeft(getSheetRefEx(), formula, getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    public void setPrintMarginBottom(double value) {
        beginOperation();
        try {
            getPrintInfo().setMarginBottom(value);
        } finally {
            endOperation();
        }
    }

    public void setPrintCenteredVertically(boolean value) {
        beginOperation();
        try {
            getPrintInfo().setCenteredVertically(value);
        } finally {
            endOperation();
        }
    }

    public void setStyleVisible(boolean value) {
        beginOperation();
        try {
            getSheetInfo().setStyleVisible(value);
        } finally {
            endOperation();
        }
    }

    public void setRowRangeHeight(int row1, int row2, int height, boolean automatic, boolean refresh)
            throws com.selnotia.util.XlsException {
        // The rows are checked as a range before the batch; setRowHeight passes the same row twice
        // with both flags false.
        CellRef.checkRowRange(row1, row2);
        beginOperation();
        try {
            getSelectionHelper().setRowHeight(row1, row2, height, automatic, refresh);
        } finally {
            endOperation();
        }
    }

    public void setRowHeight(int row, int height) throws com.selnotia.util.XlsException {
        setRowRangeHeight(row, row, height, false, false);
    }

    public void setRangeHidden(int row1, int col1, int row2, int col2, boolean value)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // No CellRef bounds check is made here. The sheet must allow formatting rows, then the
            // workbook's hidden flag is set before autoFitRowsOn, so that flag stays set even if
            // the auto-fit fails.
            getSheetRefEx().checkAllowed(com.selnotia.WorkBook.sheetProtectionAllowFormatRows);
            getWorkBookRef().setRangeHiddenFlag(true);
            context.autoFitRowsOn(row1, col1, row2, col2, value, false);
        } finally {
            endOperation();
        }
    }

    public void setRowRangeHidden(int row1, int row2, boolean value) throws com.selnotia.util.XlsException {
        CellRef.checkRowRange(row1, row2);
        beginOperation();
        try {
            // setRowHidden reaches this call with the same row twice.
            getSelectionHelper().setRowHidden(row1, row2, value);
        } finally {
            endOperation();
        }
    }

    public void setRowHidden(int row, boolean value) throws com.selnotia.util.XlsException {
        setRowRangeHidden(row, row, value);
    }

    public void setRowOutlineLevel(int row1, int row2, int level, boolean collapsed)
            throws com.selnotia.util.XlsException {
        CellRef.checkRowRange(row1, row2);
        CellRef.checkOffset(level, collapsed);
        beginOperation();
        try {
            // The sheet's argument order is first row, level, last row, collapsed, as in
            // setColOutlineLevel.
            getSheetRef().setRowOutlineLevel(row1, level, row2, collapsed);
        } finally {
            endOperation();
        }
    }

    public void setRowHeaderVisible(boolean value) {
        beginOperation();
        try {
            getSheetRefEx().setRowHeaderVisible(value);
        } finally {
            endOperation();
        }
    }

    public void selectReference(String reference) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Selects by reference text, parsed with the book's configFor settings.
            context.selectRange(reference, getBook().getSettings().configFor(536870912));
        } finally {
            endOperation();
        }
    }

    public void selectRange(int row1, int col1, int row2, int col2) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            CellRef.checkAreaBounds(row1, col1, row2, col2);
            // The active cell becomes the area's top-left corner.
            setSelectionArea(row1, col1, row2, col2, row1, col1, true);
        } finally {
            endOperation();
        }
    }

    public void setActiveSheet(int sheet) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // An index out of range throws InvalidArgument from getSheetAt before the context
            // changes.
            context.setActiveSheet(getSheetAt(sheet));
        } finally {
            endOperation();
        }
    }

    public void setSheetName(int sheet, String newName) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Renaming counts as a structure change, so it gets the same protection check and
            // cursor reset as insertSheets.
            getBookRef().checkProtection(com.selnotia.WorkBook.bookProtectStructure);
            getBookRef().setSheetCursor(Integer.MIN_VALUE);
            getSheetAt(sheet).setName(newName);
        } finally {
            endOperation();
        }
    }

    public void setSelectionLocked(boolean value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSheetInfo().setSelectionLocked(value);
        } finally {
            endOperation();
        }
    }

    public void setSelectionHidden(boolean value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSheetInfo().setSelectionHidden(value);
        } finally {
            endOperation();
        }
    }

    public void setStyleSize(short size) throws com.selnotia.util.XlsException {
        // checkRefKind validates the size before the batch; setViewZoom and setStyleColor use the
        // same check.
        CellRef.checkRefKind(size);
        beginOperation();
        try {
            getSheetInfo().setStyleSize(size);
        } finally {
            endOperation();
        }
    }

    public void setSelectionBold(boolean value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSheetInfo().setSelectionBold(value);
        } finally {
            endOperation();
        }
    }

    public void setSelectionItalic(boolean value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSheetInfo().setSelectionItalic(value);
        } finally {
            endOperation();
        }
    }

    public void setViewZoom(short zoom) throws com.selnotia.util.XlsException {
        CellRef.checkRefKind(zoom);
        beginOperation();
        try {
            getSheetViewRef().setZoom(zoom);
        } finally {
            endOperation();
        }
    }

    public void setStyleColor(short colorIndex) throws com.selnotia.util.XlsException {
        CellRef.checkRefKind(colorIndex);
        beginOperation();
        try {
            getSheetInfo().setStyleColor(colorIndex);
        } finally {
            endOperation();
        }
    }

    public void setStyleWrap(boolean value) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getSheetInfo().setStyleWrap(value);
        } finally {
            endOperation();
        }
    }

    /**
     * The range is created on the active sheet at the given cell and registered under name; local
     * is passed as given and its negation as the fourth argument. The range object is returned
     * after the batch closes.
     */
    public StyleSource addNamedRange(int row, int col, boolean local, String name)
            throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        beginOperation();
        StyleSource range;
        try {
            SheetImpl sheet = getSheetRefEx();
            range = new StyleSource(row, col, sheet);
            sheet.addNamedRange(name, range, local, !local);
        } finally {
            endOperation();
        }
        return range;
    }

    // multi-line text turns on wrapping for the cell
    private void applyWrapIfMultiline(int sheet, int row, int col, String text)
            throws com.selnotia.util.XlsException {
        // Only a line feed counts; null text, or text with a carriage return alone, leaves
        // wrapping unchanged. For text such as a line feed between two words, the cell's format is
        // read, word wrap is turned on, and the format is written back to that one cell.
        if (text != null && text.indexOf("\n") >= 0) {
            CellStyle cellFormat = getSheetAtChecked(sheet, row, col).getCellFormat(row, col, row, col);
            cellFormat.setWordWrap(true);
            applyFormatRange(cellFormat, sheet, row, col, sheet, row, col);
        }
    }

    public void setTextAt(int sheet, int row, int col, String newText) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            // Sets the text on the indexed sheet after getSheetAtChecked, then turns on wrapping
            // for multi-line text.
            getSheetAtChecked(sheet, row, col).setText(row, col, newText);
            applyWrapIfMultiline(sheet, row, col, newText);
        } finally {
            endOperation();
        }
    }

    public void setText(int row, int col, String newText) throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        try {
            beginOperation();
            // Writes through a SelectionHelper on the active sheet, then wraps multi-line text
            // using the active sheet's number.
            getSelectionHelper().setCellText(row, col, newText);
            applyWrapIfMultiline(getSheetNumber(), row, col, newText);
        } finally {
            endOperation();
        }
    }

    public void setSheetTabs(int first, int visible) throws com.selnotia.util.XlsException {
        try {
            beginOperation();
            // Passes the first visible tab and the visible count to the context.
            context.setSheetTabs(first, visible);
        } finally {
            endOperation();
        }
    }

    public void setZoom(int zoom) throws com.selnotia.util.XlsException {
        // Only 10 to 400 pass; other values fall through to InvalidArgument with no batch opened.
        if (zoom >= 10 && zoom <= 400) {
            try {
                beginOperation();
                getSheetInfo().setZoom(zoom);
                SelectionHelper helper = getSelectionHelper();
                Sheet sheet = getSheetRef();
                // The iteration state lives in this one helper instance, so reset and next must be
                // called on the same object.
                helper.reset();
                // apply the zoom to the other selected sheets too
                while (helper.next()) {
                    // The active sheet already got the zoom through SheetInfo above, so it is
                    // skipped; the comparison is by identity.
                    if (helper.sheet != sheet) {
                        context.viewOf(helper.sheet).setZoom(zoom);
                    }
                }
                // Returning inside the try still runs endOperation.
                return;
            } finally {
                endOperation();
            }
        }
        throw new com.selnotia.util.XlsException("InvalidArgument");
    }

    public void setBookName(String name) {
        try {
            beginOperation();
            getBookRef().setBookName(name);
        } finally {
            endOperation();
        }
    }

    /**
     * 1 when the sheet tabs are shown, else 0. A nonzero flag shows them.
     */
    public short getShowTabs() {
        // Unbatched; reads the workbook field directly.
        return (short) (getWorkBookRef().showTabs ? 1 : 0);
    }

    public void setShowTabs(short flag) {
        // Any nonzero value shows the tabs: 1, -1 and 2 all set true.
        getWorkBookRef().showTabs = flag != 0;
    }

    /**
     * 1 when the vertical scroll bar is shown, else 0. A nonzero flag shows it.
     */
    public short getShowVScrollBar() {
        return (short) (getWorkBookRef().showVerticalScroll ? 1 : 0);
    }

    public void setShowVScrollBar(short flag) {
        getWorkBookRef().showVerticalScroll = flag != 0;
    }

    /**
     * 1 when the horizontal scroll bar is shown, else 0. A nonzero flag shows it.
     */
    public short getShowHScrollBar() {
        return (short) (getWorkBookRef().showHorizontalScroll ? 1 : 0);
    }

    public void setShowHScrollBar(short flag) {
        getWorkBookRef().showHorizontalScroll = flag != 0;
    }

    /**
     * Whether the active sheet's view shows zero values.
     */
    public boolean isShowZeroValues() {
        // Unbatched, on the active sheet's view.
        return context.getActiveView().isShowZeros();
    }

    public void setShowZeroValues(boolean show) {
        context.getActiveView().setShowZeros(show);
    }

    /**
     * Shows or hides the outline symbols in the view of the active sheet.
     */
    public void setShowOutlines(boolean show) {
        SheetView view = context.getActiveView();
        // The outline bar is created on first use, so the option can be set on a view that had
        // none.
        if (view.outlineBar == null) {
            view.outlineBar = new SheetView.OutlineBar();
        }
        view.outlineBar.getOptions().setOutlineVisible(show);
    }

    /**
     * Gives the book's default font the name, keeping its size and family.
     */
    public void setDefaultFontName(String name) {
        beginOperation();
        try {
            Workbook book = getWorkBookRef();
            com.selnotia.style.FontFormat font = book.getDefaultFont();
            // Passes the current default font's height and family back with the new name.
            book.setFontAtWithStyle(name, font.getHeight(), font.getFamily());
        } finally {
            endOperation();
        }
    }

    /**
     * Sets the default row height of every sheet of the book.
     */
    public void setBookDefaultRowHeight(int height) {
        beginOperation();
        try {
            Workbook book = getWorkBookRef();
            // getSheetCount is read on each pass, and each sheet gets its own formatter for the
            // height change.
            for (int i = 0; i < book.getSheetCount(); i++) {
                book.getSheetAt(i).createFormatter().setDefaultRowHeight(height);
            }
        } finally {
            endOperation();
        }
    }

    public void sort(int row1, int col1, int row2, int col2, boolean byRows, int[] keys)
            throws com.selnotia.util.XlsException {
        // The area is checked before the batch; the keys go to the sheet's sort unchanged.
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        try {
            beginOperation();
            getSheetRef().sort(row1, col1, row2, col2, byRows, keys);
        } finally {
            endOperation();
        }
    }

    public void sortByKeys(int row1, int col1, int row2, int col2, boolean byRows, int keyIndex1, int keyIndex2,
            int keyIndex3) throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(row1, col1, row2, col2);
        beginOperation();
        try {
            int[] keyIndices = new int[3];
            keyIndices[0] = keyIndex1;
            keyIndices[1] = keyIndex2;
            keyIndices[2] = keyIndex3;
            int depth;
            // Counts the leading nonzero keys and stops at the first zero. Example: (2, 0, 5)
            // gives depth 1, and key 5 is ignored; (1, 3, 0) gives 2; (0, 4, 6) gives 0.
            for (depth = 0; depth < 3 && keyIndices[depth] != 0; depth++) {
            }
            getSheetRefEx().sortRangeByKeys(row1, col1, row2, col2, byRows, keyIndices, depth);
        } finally {
            endOperation();
        }
    }

    public void autoFilterOff() {
        try {
            beginOperation();
            // The layout is forced only when SheetInfo reports that a reset is needed.
            if (getSheetInfo().needsReset()) {
                context.forceLayout(true);
            }
        } finally {
            endOperation();
        }
    }

    public void saveFile(String path, short type) throws IOException, com.selnotia.util.XlsException {
        // Uses a null password and save option 0.
        saveFileFormat(path, type, null, 0);
    }

    public void saveFileFormat(String path, int type, String password, int saveOption)
            throws IOException, com.selnotia.util.XlsException {
        // The type is validated before the batch; a code outside checkFormatType's list throws
        // InvalidArgument.
        checkFormatType(type);
        try {
            beginOperation();
            // The active sheet goes along with the path, the type, the password and the option
            // narrowed to short.
            getBookRef().writeFile(getSheetRef(), path, type, password, (short) saveOption);
        } finally {
            endOperation();
        }
    }

    public void saveStream(OutputStream out, short type) throws IOException, com.selnotia.util.XlsException {
        saveStreamFormat(out, type, null, 0);
    }

    public void saveStreamFormat(OutputStream out, int type, String password, int saveOption)
            throws IOException, com.selnotia.util.XlsException {
        checkFormatType(type);
        try {
            beginOperation();
            getBookRef().writeTo(getSheetRef(), out, type, password, (short) saveOption);
        } finally {
            endOperation();
        }
    }

    public void setPassword(boolean flag, String password, int flags) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Protects or unprotects the workbook structure.
            getBookRef().protectStructure(flag, password, flags);
        } finally {
            endOperation();
        }
    }

    public boolean isIterate() {
        beginOperation();
        try {
            return getBookRef().isIterate();
        } finally {
            endOperation();
        }
    }

    public int getIterationCount() {
        beginOperation();
        try {
            return getBookRef().getMaxIterations();
        } finally {
            endOperation();
        }
    }

    void setSelectionArea(int row1, int col1, int row2, int col2, int activeRow, int activeCol, boolean flag) {
        // The active cell pair is passed twice, once for each of setArea's active positions.
        getSelection().setArea(row1, col1, row2, col2, activeRow, activeCol, activeRow, activeCol);
    }

    /**
     * getSheetRef and getSheetRefEx both return context.getActiveSheet(), typed as Sheet and as
     * SheetImpl; neither opens a batch.
     */
    public final Sheet getSheetRef() {
        return context.getActiveSheet();
    }

    public final SheetImpl getSheetRefEx() {
        return context.getActiveSheet();
    }

    public final DisplayOptions getSelection() {
        return context.getDisplayOptions();
    }

    /**
     * Returns a new helper on each call, so iteration state such as setZoom's reset and next does
     * not carry over between calls.
     */
    public final SelectionHelper getSelectionHelper() {
        return new SelectionHelper(context);
    }

    /**
     * getBookRef and getWorkBookRef return the same context workbook.
     */
    public final Workbook getBookRef() {
        return context.getWorkbook();
    }

    public final Workbook getWorkBookRef() {
        return context.getWorkbook();
    }

    public final SheetInfo getSheetInfo() {
        return context.getSheetInfo();
    }

    final WorkbookViewInfo getSheetViewRef() {
        return context.getViewInfo();
    }

    /**
     * The print settings come from whichever sheet is active at the time of the call.
     */
    public final PrintInfo getPrintInfo() {
        return getSheetRefEx().getPrintInfo();
    }

    /**
     * checkSelectionNonEmpty and checkSelectionNonEmpty2 both throw Selection when no range is
     * selected.
     */
    void checkSelectionNonEmpty() throws com.selnotia.util.XlsException {
        if (getSelection().size() == 0) {
            throw new com.selnotia.util.XlsException("Selection");
        }
    }

    void checkSelectionNonEmpty2() throws com.selnotia.util.XlsException {
        if (getSelection().size() == 0) {
            throw new com.selnotia.util.XlsException("Selection");
        }
    }

    public Sheet getSheetAt(int sheetIndex) throws com.selnotia.util.XlsException {
        // Valid indexes are 0 to the sheet count minus 1; anything else throws InvalidArgument.
        if (sheetIndex >= 0 && sheetIndex < getBookRef().getSheetCount()) {
            return getBookRef().getSheetAt(sheetIndex);
        }
        throw new com.selnotia.util.XlsException("InvalidArgument");
    }

    Sheet getSheetAtChecked(int sheet, int row, int col) throws com.selnotia.util.XlsException {
        // The sheet index is tested first, so an invalid sheet gives InvalidArgument even when the
        // cell is also out of range. Rows 0 to 1048575 and columns 0 to 16383 pass; row 1048576 or
        // column 16384 throws error 7.
        if (sheet >= 0 && sheet < getBookRef().getSheetCount()) {
            if (row < 0 || row > 1048575 || col < 0 || col > 16383) {
                throwError((short) 7);
            }
            return getBookRef().getSheetAt(sheet);
        }
        throw new com.selnotia.util.XlsException("InvalidArgument");
    }

    public void checkRangeIndex(int first, int last) throws com.selnotia.util.XlsException {
        // Example with 4 sheets: (0, 3) passes; (2, 1) fails because first exceeds last; (1, 4)
        // fails because 4 is not below 4; (-1, 0) fails.
        if (first >= 0 && last < getBookRef().getSheetCount() && first <= last) {
            return;
        }
        throw new com.selnotia.util.XlsException("InvalidIndex");
    }

    public final com.selnotia.util.TextRunBuilder getTempBuffer() {
        // Clearing here is what lets every text method reuse the same buffer.
        tempBuffer.clear();
        return tempBuffer;
    }

    String getSheetText(Sheet sheet, int row, int col) throws com.selnotia.util.XlsException {
        // The coordinates are checked here, inside the caller's batch.
        CellRef.checkRowColIndex(row, col);
        return sheet.getFormattedText(row, col);
    }

    String getSheetFormattedText(Sheet sheet, int row, int col, com.selnotia.util.FormatOptions flags)
            throws com.selnotia.util.XlsException {
        CellRef.checkRowColIndex(row, col);
        // Casts to SheetImpl to format with the given options.
        return ((SheetImpl) sheet).formatCellText(row, col, flags);
    }

    public static void throwError(short code) throws com.selnotia.util.XlsException {
        // Never returns, so code that follows a throwError call runs only when that call was not
        // made.
        throw new com.selnotia.util.XlsException(code);
    }

    void checkFormatType(int type) throws com.selnotia.util.XlsException {
        // Exactly twelve type codes pass: 3, 4, 5, 6, 11, 12, 13, 14, 15, 16, 17 and 18. For
        // example, 5 passes and 7 throws InvalidArgument.
        if (type != 5 && type != 12 && type != 13 && type != 17 && type != 18 && type != 4 && type != 11
                && type != 14 && type != 3 && type != 6 && type != 15 && type != 16) {
            throw new com.selnotia.util.XlsException("InvalidArgument");
        }
    }

    public LinkData addHyperlink(int sheetIndex, int top, int left, int bottom, int right, String reference,
            int type, String description) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // getSheetAt checks the sheet index; the link covers top, left to bottom, right on
            // that sheet.
            return ((SheetImpl) getSheetAt(sheetIndex)).addHyperlink(top, left, bottom, right, reference, type,
                    description);
        } finally {
            endOperation();
        }
    }

    public HyperLink[] getHyperlinks(int sheetIndex) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            return getSheetAt(sheetIndex).getHyperlinks();
        } finally {
            endOperation();
        }
    }

    public HyperLink[] getHyperlinksIn(int top, int left, int bottom, int right) {
        beginOperation();
        try {
            // Returns null when the active sheet gives no annotation set, and otherwise one new
            // HyperLink per annotation, in the set's order.
            AnnotationSet annos = getContext().getActiveSheet().getAnnotationRange(top, left, bottom, right);
            if (annos == null) {
                return null;
            }
            HyperLink[] hls = new HyperLink[annos.size()];
            for (int i = 0; i < hls.length; i++) {
                hls[i] = new HyperLink(annos.get(i));
            }
            return hls;
        } finally {
            endOperation();
        }
    }

    public void removeHyperlink(HyperLink hyperlink) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // The link is removed through its own owner, so it need not be on the active sheet.
            LinkData anno = hyperlink.getHyperlinkImpl();
            anno.owner().removeHyperlink(anno);
        } finally {
            endOperation();
        }
    }

    /**
     * The first drawing object of the active sheet that is not deleted, or null when it has none.
     */
    public com.selnotia.drawing.Shape getFirstShape() {
        return getNextShape(null);
    }

    /**
     * The drawing object of the active sheet after shape that is not deleted, or null after the
     * last one. A null shape starts from the first object.
     */
    public com.selnotia.drawing.Shape getNextShape(com.selnotia.drawing.Shape shape) {
        beginOperation();
        try {
            com.selnotia.drawing.ShapeGroup objects = getSheetRef().getDrawing();
            int count = objects.size();
            // Scanning starts after the given shape's index in children, or at 0 for null, and
            // skips null and deleted entries. Example: for objects A, deleted B, C,
            // getNextShape(A) returns C and getNextShape(C) returns null.
            for (int i = shape == null ? 0 : objects.children.indexOf(shape) + 1; i < count; i++) {
                com.selnotia.drawing.Shape next = objects.get(i);
                if (next != null && !next.isDeleted()) {
                    return next;
                }
            }
            return null;
        } finally {
            endOperation();
        }
    }

    public void removeShape(com.selnotia.drawing.Shape shape) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Removes the shape from the active sheet's drawing.
            getSheetRef().getDrawing().remove(shape);
        } finally {
            endOperation();
        }
    }

    public com.selnotia.ss.pivot.PivotRangeApi getValidation() {
        beginOperation();
        try {
            // Created on the first call; later calls reuse the instance.
            if (validator == null) {
                validator = new com.selnotia.ss.pivot.PivotBookAccess(this);
            }
            return new com.selnotia.ss.pivot.PivotRangeApi(validator);
        } finally {
            endOperation();
        }
    }

    public com.selnotia.AutoFilter getAutoFilter() {
        beginOperation();
        try {
            return getSheetRefEx().getAutoFilter();
        } finally {
            endOperation();
        }
    }

    /**
     * The auto filter of the active sheet. Where the sheet has none, one is turned on over the
     * first selected range.
     */
    public com.selnotia.AutoFilter getActiveAutoFilter() throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // When a filter is already present, no selection is needed. Otherwise an empty
            // selection throws Selection, and the first selected range becomes the filter's range.
            if (!getSheetRefEx().hasAutoFilter()) {
                checkSelectionNonEmpty();
                getSheetRefEx().getFormatInfo().applyRange(getSelection().get(0));
            }
            return getSheetRefEx().getFormatInfo().getView();
        } finally {
            endOperation();
        }
    }

    public boolean hasAutoFilter() {
        beginOperation();
        try {
            return getSheetRefEx().hasAutoFilter();
        } finally {
            endOperation();
        }
    }

    public void insertViews(int index) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // insertViews and insertViewAt both check structure protection first and hand the
            // current WorkbookViewInfo to the workbook.
            getBookRef().checkProtection(com.selnotia.WorkBook.bookProtectStructure);
            getWorkBookRef().copySheets(index, getSheetViewCopy());
        } finally {
            endOperation();
        }
    }

    public void insertViewAt(int index) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            getBookRef().checkProtection(com.selnotia.WorkBook.bookProtectStructure);
            getWorkBookRef().moveSelectedSheets(index, getSheetViewCopy());
        } finally {
            endOperation();
        }
    }

    public WorkbookViewInfo getSheetViewCopy() {
        // Returns whatever getSheetView returns; this method makes no copy.
        return getSheetView();
    }

    public void setConditionalFormat(ConditionalFormat format) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Requires a selection; the format goes to setMergeRanges with every selected range.
            checkSelectionNonEmpty2();
            getSheetRefEx().setMergeRanges(format, toRangeArray(getSelection().getRanges()));
        } finally {
            endOperation();
        }
    }

    public void setConditionalFormatAt(int row, int col, ConditionalFormat format)
            throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // Applies the format at one cell through setMergeStart, with no coordinate check here.
            getSheetRefEx().setMergeStart(format, row, col);
        } finally {
            endOperation();
        }
    }

    public ConditionalFormat newConditionalFormat() {
        // Creates a format bound to the active sheet; it is not applied until it is passed to a
        // setter.
        return new ConditionalFormat(getSheetRefEx());
    }

    public ConditionalFormat getConditionalFormat(int row, int col) {
        // Looks up the format through findMergedRegion at the cell on the active sheet.
        return getSheetRefEx().findMergedRegion(row, col);
    }

    public void setRecalcEnabled(boolean recalcEnabled) {
        this.recalcEnabled = recalcEnabled;
    }

    public void setKeepCalcChain(boolean keep) {
        // keepCalcChain is read by writeXlsx, writeXlsxStream and writeXlsbStream to turn on the
        // writer's strict mode.
        getWorkBookRef().keepCalcChain = keep;
    }

    public void setKeepPivotCache(boolean keep) {
        getWorkBookRef().keepPivotCache = keep;
    }

    public void readXlsx(String path) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        beginOperation();
        File targetFile = new File(path);
        try {
            // The file is opened only to test for encryption and is closed in a finally block
            // before anything else reads it.
            com.selnotia.io.FileSource inStream = com.selnotia.io.FileSource.open(targetFile, "r");
            boolean isEncrypted;
            try {
                isEncrypted = com.selnotia.io.ole.OleReader.isEncrypted(inStream);
            } finally {
                inStream.close();
            }
            if (isEncrypted) {
                // An encrypted file goes to readEncrypted with a null password, which substitutes
                // the default password. The return skips the package path below, while the outer
                // finally still closes the batch.
                readEncrypted(path, null);
                return;
            }
            com.selnotia.opc.PackageStore store = new com.selnotia.opc.PackageStore(path);
            Workbook book;
            try {
                // Recalculation runs inside this batch before the package is handed over, and the
                // inner finally closes the package store even when that step fails.
                recalculate();
                book = getWorkBookRef();
                // Uses mode 0 here; the headless readers pass 1.
                OoxmlPartBase.create(store, book, 0).writeParts();
            } finally {
                store.close();
            }
            // After the store is closed, the path is reopened as the workbook's source, the save
            // file is cleared, everything is refreshed, and the engine's save-to-target step
            // finishes with code 5, as in the other package readers.
            book.setSourceFile(com.selnotia.io.DocumentInput.openPath(path));
            book.setSaveFile((com.selnotia.io.DocumentInput) null);
            book.refreshAll();
            book.getEngine().saveFileToTarget(book, (short) 5).finish();
        } finally {
            endOperation();
        }
    }

    public void readXlsxHeadless(String path) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        // Differs from readXlsx in three ways: it skips the encryption test, creates the parts
        // with mode 1, and sets headless before clearing the save file.
        beginOperation();
        try {
            com.selnotia.opc.PackageStore store = new com.selnotia.opc.PackageStore(path);
            Workbook book;
            try {
                recalculate();
                book = getWorkBookRef();
                OoxmlPartBase.create(store, book, 1).writeParts();
            } finally {
                store.close();
            }
            book.setSourceFile(com.selnotia.io.DocumentInput.openPath(path));
            book.setHeadless(true);
            book.setSaveFile((com.selnotia.io.DocumentInput) null);
            book.refreshAll();
            book.getEngine().saveFileToTarget(book, (short) 5).finish();
        } finally {
            endOperation();
        }
    }

    public void readXlsxStream(InputStream inStream) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        // Not compulsory: readXlsxCore decrypts only if the stream tests as encrypted.
        readXlsxCore(inStream, null, false);
    }

    public void readXmlStream(InputStream inStream) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        // Opens no batch of its own. recalculate opens one around the calculation only, so the XML
        // read and the refresh run outside any batch.
        Workbook wb = getWorkBookRef();
        recalculate();
        new SpreadsheetXmlReader(wb).readDocument(inStream);
        wb.refreshAll();
        wb.getEngine().saveFileToTarget(wb, (short) 5).finish();
    }

    public void readXlsxStreamHeadless(InputStream inStream) throws IOException, ParserConfigurationException,
            SAXException, com.selnotia.util.XlsException {
        beginOperation();
        try {
            // The package is read through the DocumentInput's stream(), and the DocumentInput is
            // then kept as the workbook's source.
            com.selnotia.io.DocumentInput info = com.selnotia.io.DocumentInput.open(inStream);
            com.selnotia.opc.PackageStore store = new com.selnotia.opc.PackageStore(info.stream());
            recalculate();
            Workbook book = getWorkBookRef();
            // Uses mode 1, as readXlsxHeadless does; headless is set after the store closes.
            OoxmlPartBase.create(store, book, 1).writeParts();
            store.close();
            book.setHeadless(true);
            book.setSourceFile(info);
            book.setSaveFile((com.selnotia.io.DocumentInput) null);
            book.refreshAll();
            book.getEngine().saveFileToTarget(book, (short) 5).finish();
        } finally {
            endOperation();
        }
    }

    /**
     * Reads an encrypted file; a null password means Excel's default encryption password.
     */
    public void readEncryptedHeadless(String path, String password) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        com.selnotia.io.FileSource inStream = com.selnotia.io.FileSource.open(new File(path), "r");
        com.selnotia.storage.Storage io = null;
        try {
            // The encrypted file is opened as a compound storage with 16. getEncryptionType then
            // picks BaseCrypter for Excel2007 and AgileDecryptor for any other result.
            io = com.selnotia.io.ole.OleReader.openCompound(inStream, 16);
            com.selnotia.crypto.BaseCrypter crypto = getEncryptionType(io) == com.selnotia.crypto.AgileDecryptor.OfficeVersion.Excel2007
                    ? new com.selnotia.crypto.BaseCrypter()
                    : new com.selnotia.crypto.AgileDecryptor();
            crypto.init(io);
            if (password == null) {
                password = "VelvetSweatshop";
            }
            // A rejected password throws InvalidPassword before any decryption.
            if (!crypto.setPassword(password)) {
                throw new com.selnotia.util.XlsException("InvalidPassword");
            }
            // The whole decrypted package is held in memory, and toByteArray makes another copy of
            // it for the headless stream reader.
            ByteArrayOutputStream out = crypto.decrypt();
            readXlsxStreamHeadless(new ByteArrayInputStream(out.toByteArray()));
        } finally {
            // The compound storage is closed before the file, whether reading succeeded or not.
            if (io != null) {
                io.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            inStream = null;
        }
    }

    public void readEncryptedStreamHeadless(InputStream in, String password) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        // Reads the whole input through a BufferSource. Unlike the file readers, a rejected
        // password here throws IOException, not XlsException.
        BufferSource src = new BufferSource(in);
        com.selnotia.storage.Storage io = null;
        try {
            io = com.selnotia.io.ole.OleReader.openCompound(src, 16);
            com.selnotia.crypto.BaseCrypter crypto = getEncryptionType(io) == com.selnotia.crypto.AgileDecryptor.OfficeVersion.Excel2007
                    ? new com.selnotia.crypto.BaseCrypter()
                    : new com.selnotia.crypto.AgileDecryptor();
            crypto.init(io);
            if (password == null) {
                password = "VelvetSweatshop";
            }
            if (!crypto.setPassword(password)) {
                throw new IOException("Workbook is protected and password wasn't specified.");
            }
            ByteArrayOutputStream out = crypto.decrypt();
            readXlsxStreamHeadless(new ByteArrayInputStream(out.toByteArray()));
            out = null;
            crypto = null;
        } finally {
            if (io != null) {
                io.close();
            }
            // The buffer source is closed after the storage in every case.
            src.close();
        }
    }

    public void readEncrypted(String path, String password) throws IOException, ParserConfigurationException,
            SAXException, com.selnotia.util.XlsException {
        com.selnotia.io.FileSource inStream = com.selnotia.io.FileSource.open(new File(path), "r");
        com.selnotia.storage.Storage io = null;
        try {
            // Same decryption as readEncryptedHeadless, but the decrypted bytes go to
            // readXlsxStream, whose core tests them for encryption again before loading.
            io = com.selnotia.io.ole.OleReader.openCompound(inStream, 16);
            com.selnotia.crypto.BaseCrypter crypto = getEncryptionType(io) == com.selnotia.crypto.AgileDecryptor.OfficeVersion.Excel2007
                    ? new com.selnotia.crypto.BaseCrypter()
                    : new com.selnotia.crypto.AgileDecryptor();
            crypto.init(io);
            if (password == null) {
                password = "VelvetSweatshop";
            }
            if (!crypto.setPassword(password)) {
                throw new com.selnotia.util.XlsException("InvalidPassword");
            }
            ByteArrayOutputStream out = crypto.decrypt();
            readXlsxStream(new ByteArrayInputStream(out.toByteArray()));
        } finally {
            if (io != null) {
                io.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            inStream = null;
        }
    }

    public void readEncryptedStream(InputStream in, String password) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        // Compulsory: the stream is always decrypted, whether or not it tests as encrypted.
        readXlsxCore(in, password, true);
    }

    private void readXlsxCore(InputStream in, String password, boolean compulsory) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        // Wraps the input as a DocumentInput and decrypts it when compulsory or when the source
        // tests as encrypted. It then loads the resulting bytes as a package, records the source
        // and finishes as the other readers do.
        beginOperation();
        try {
            com.selnotia.io.DocumentInput info = com.selnotia.io.DocumentInput.open(in);
            // info.stream() is cast to ByteArrayInputStream, so DocumentInput.open must return
            // one; the same cast is made again after decryption.
            ByteArrayInputStream bin = (ByteArrayInputStream) info.stream();
            com.selnotia.io.DataSource src = info.source();
            if (compulsory || com.selnotia.io.ole.OleReader.isEncrypted(src)) {
                com.selnotia.storage.Storage io = null;
                try {
                    io = com.selnotia.io.ole.OleReader.openCompound(new BufferSource(bin), 16);
                    com.selnotia.crypto.BaseCrypter crypto = getEncryptionType(io) == com.selnotia.crypto.AgileDecryptor.OfficeVersion.Excel2007
                            ? new com.selnotia.crypto.BaseCrypter()
                            : new com.selnotia.crypto.AgileDecryptor();
                    crypto.init(io);
                    if (password == null) {
                        password = "VelvetSweatshop";
                    }
                    if (!crypto.setPassword(password)) {
                        // A rejected password throws InvalidPassword, and the storage is still
                        // closed in the finally block.
                        throw new com.selnotia.util.XlsException("InvalidPassword");
                    }
                    ByteArrayOutputStream out = crypto.decrypt();
                    // info and bin are replaced, so the package is read from the decrypted bytes
                    // and the decrypted input becomes the workbook's source.
                    info = com.selnotia.io.DocumentInput.open(new ByteArrayInputStream(out.toByteArray()));
                    bin = (ByteArrayInputStream) info.stream();
                } finally {
                    if (io != null) {
                        io.close();
                    }
                }
            }
            com.selnotia.opc.PackageStore pack = new com.selnotia.opc.PackageStore(bin);
            // Recalculation runs before the load, as in the other package readers.
            recalculate();
            Workbook book = getWorkBookRef();
            OoxmlPartBase.create(pack, book, 0).writeParts();
            pack.close();
            book.setSourceFile(info);
            book.setSaveFile((com.selnotia.io.DocumentInput) null);
            book.refreshAll();
            book.getEngine().saveFileToTarget(book, (short) 5).finish();
        } finally {
            endOperation();
        }
    }

    private com.selnotia.crypto.AgileDecryptor.OfficeVersion getEncryptionType(com.selnotia.storage.Storage io)
            throws IOException {
        // Reads the EncryptionInfo stream into memory and takes its first four bytes as a 32-bit
        // integer.
        BufferSource sb = new BufferSource(io.openStream("EncryptionInfo", 16).toByteArray());
        int version = com.selnotia.k.PropertyIo.readInt32(sb, new byte[4]);
        sb.close();
        // 262148 maps to Excel2010 and any other value maps to Excel2007; callers build a
        // BaseCrypter only for Excel2007.
        if (version == 262148) {
            return com.selnotia.crypto.AgileDecryptor.OfficeVersion.Excel2010;
        }
        return com.selnotia.crypto.AgileDecryptor.OfficeVersion.Excel2007;
    }

    public void writeXlsx(String fileName) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        beginOperation();
        try {
            Workbook workbook = getWorkBookRef();
            // Prepares the workbook in order: result set to 15, views refreshed, modified styles
            // compacted, the name, format and fill tables reset, saveFlags set to 1, an active
            // pivot cache compacted, and the engine's save step completed with code 5.
            workbook.result = 15;
            workbook.refreshViews();
            workbook.compactModifiedStyles();
            workbook.nameTable.reset();
            workbook.formatTable.reset();
            workbook.fillTable.reset();
            workbook.saveFlags = 1;
            if (workbook.isPivotCacheActive()) {
                workbook.getPivotCache().compact();
            }
            workbook.getEngine().beginSave(workbook, (short) 5).complete();
            File output = new File(fileName);
            // An existing file that cannot be written is refused before any temporary file is
            // made.
            boolean exists = output.exists();
            if (output.exists() && !output.canWrite()) {
                throw new IOException("UnableToOverwrite" + output.toString());
            }
            // an existing file is replaced through a temporary file
            File tmpFile = output;
            if (exists) {
                // For an existing target, the package is written to a unique temporary file
                // instead; a new target is written directly.
                tmpFile = Workbook.uniqueTempFile(output, workbook.getSettings());
            }
            FileOutputStream out = new FileOutputStream(tmpFile);
            try {
                com.selnotia.opc.PackageStore pkg = new com.selnotia.opc.PackageStore(out);
                RichTextWriter writer = new RichTextWriter(pkg, workbook);
                // keepCalcChain turns on the writer's strict mode.
                if (workbook.keepCalcChain) {
                    writer.setStrictMode(true);
                }
                writer.write();
                pkg.writeWorkbook(workbook);
            } catch (IOException | RuntimeException | com.selnotia.util.XlsException ex) {
                // A failed write leaves any original as it was and no partly written file.
                out.close();
                tmpFile.delete();
                // The caught exception is rethrown unchanged after the cleanup.
                throw ex;
            }
            // After a successful write, result becomes 11 and the changed font and style lists are
            // cleared, all before the stream is closed.
            workbook.saveFlags = 1;
            workbook.result = 11;
            workbook.changedFonts.clear();
            workbook.changedStyles.clear();
            out.close();
            // For an existing target, the original is deleted first and the temporary file is
            // renamed over it. The && short-circuit means a failed delete skips the rename. Either
            // failure deletes the temporary file when both files exist, then throws XlsException.
            if (exists && !output.delete() || !tmpFile.renameTo(output)) {
                if (output.exists() && tmpFile.exists()) {
                    try {
                        tmpFile.delete();
                    } catch (Throwable ex) {
                    }
                }
                throw new com.selnotia.util.XlsException("dest file can't be deleted");
            }
        } finally {
            endOperation();
        }
    }

    /**
     * Same preparation and write as writeXlsx, straight into the caller's stream with no temporary
     * file; this method hands the stream to PackageStore and does not call close on it.
     */
    public void writeXlsxStream(OutputStream out) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        beginOperation();
        try {
            Workbook workbook = getWorkBookRef();
            workbook.result = 15;
            workbook.refreshViews();
            workbook.compactModifiedStyles();
            workbook.nameTable.reset();
            workbook.formatTable.reset();
            workbook.fillTable.reset();
            workbook.saveFlags = 1;
            if (workbook.isPivotCacheActive()) {
                workbook.getPivotCache().compact();
            }
            workbook.getEngine().beginSave(workbook, (short) 5).complete();
            com.selnotia.opc.PackageStore pkg = new com.selnotia.opc.PackageStore(out);
            RichTextWriter writer = new RichTextWriter(pkg, workbook);
            if (workbook.keepCalcChain) {
                writer.setStrictMode(true);
            }
            writer.write();
            pkg.writeWorkbook(workbook);
            workbook.saveFlags = 1;
            workbook.result = 11;
            workbook.changedFonts.clear();
            workbook.changedStyles.clear();
        } finally {
            endOperation();
        }
    }

    public void writeStream(OutputStream out, ExcelSaveType type, String password) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        // Null and empty passwords both count as no password.
        boolean hasPassword = password != null && password.length() > 0;
        // The save type is recorded on the workbook before the dispatch, whatever the type.
        getWorkBookRef().saveType = type;
        // SaveAsXLSB goes to the binary writer, encrypted when a password is given; every other
        // type writes xlsx, again encrypted only when a password is given.
        if (type == ExcelSaveType.SaveAsXLSB) {
            if (hasPassword) {
                writeEncryptedXlsb(out, password);
            } else {
                writeXlsbStream(out);
            }
        } else if (hasPassword) {
            writeEncryptedStream(out, password);
        } else {
            writeXlsxStream(out);
        }
    }

    public void writeXml(OutputStream out) throws IOException, com.selnotia.util.XlsException {
        // Not batched. Compared with writeXlsxStream, it also refreshes the layout and resets the
        // xf and font tables. It skips compactModifiedStyles and leaves result and saveFlags
        // alone.
        Workbook book = getWorkBookRef();
        book.refreshViews();
        book.refreshLayout();
        book.nameTable.reset();
        book.xfTable.reset();
        book.fontTable.reset();
        book.formatTable.reset();
        book.fillTable.reset();
        if (book.isPivotCacheActive()) {
            book.getPivotCache().compact();
        }
        book.getEngine().beginSave(book, (short) 5).complete();
        new XmlSpreadsheetWriter(book).write2(out);
    }

    public void writeEncrypted(String file, String password) throws IOException, ParserConfigurationException,
            SAXException, com.selnotia.util.XlsException {
        // Opens the target for reading and writing and creates a compound storage with 18 inside
        // it.
        com.selnotia.io.FileSource output = com.selnotia.io.FileSource.openPath(file, "rw");
        try {
            com.selnotia.storage.Storage pkgIo = com.selnotia.io.ole.OleReader.createCompound(output, 18);
            try {
                com.selnotia.crypto.OfficeEncryptor crypto = new com.selnotia.crypto.OfficeEncryptor();
                ByteArrayOutputStream strm = new ByteArrayOutputStream();
                // writeXlsxStream builds the whole xlsx package in memory, and the package is then
                // encrypted into the compound storage.
                writeXlsxStream(strm);
                BufferSource inp = new BufferSource(strm.toByteArray());
                crypto.encryptPackage(inp, password, pkgIo);
                inp.close();
            } finally {
                // The storage closes before the file in every case.
                pkgIo.close();
            }
        } finally {
            output.close();
        }
    }

    public void writeEncryptedStream(OutputStream output, String password) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        // In this stream variant, the compound storage writes through a BufferSource over a sink
        // on output. They are closed storage first, then the buffer, then the sink.
        com.selnotia.io.StreamDataSink out = new com.selnotia.io.StreamDataSink(output);
        BufferSource pkgIo = new BufferSource(out);
        com.selnotia.storage.Storage pkg = com.selnotia.io.ole.OleReader.createCompound(pkgIo, 18);
        com.selnotia.crypto.OfficeEncryptor crypto = new com.selnotia.crypto.OfficeEncryptor();
        ByteArrayOutputStream strm = new ByteArrayOutputStream();
        writeXlsxStream(strm);
        crypto.encryptPackage(new BufferSource(strm.toByteArray()), password, pkg);
        pkg.close();
        pkgIo.close();
        out.close();
    }

    public void writeEncryptedXlsb(OutputStream output, String password) throws IOException,
            ParserConfigurationException, SAXException, com.selnotia.util.XlsException {
        // Same as writeEncryptedStream, with the binary writer producing the bytes.
        com.selnotia.io.StreamDataSink out = new com.selnotia.io.StreamDataSink(output);
        BufferSource pkgIo = new BufferSource(out);
        com.selnotia.storage.Storage pkg = com.selnotia.io.ole.OleReader.createCompound(pkgIo, 18);
        com.selnotia.crypto.OfficeEncryptor crypto = new com.selnotia.crypto.OfficeEncryptor();
        ByteArrayOutputStream strm = new ByteArrayOutputStream();
        writeXlsbStream(strm);
        crypto.encryptPackage(new BufferSource(strm.toByteArray()), password, pkg);
        pkg.close();
        pkgIo.close();
        out.close();
    }

    public void writeXlsbStream(OutputStream out) throws IOException, ParserConfigurationException, SAXException,
            com.selnotia.util.XlsException {
        beginOperation();
        try {
            Workbook workbook = getWorkBookRef();
            // Same preparation as writeXlsxStream. It does not reset saveFlags or clear the changed
            // font and style lists.
            workbook.result = 15;
            workbook.refreshViews();
            workbook.compactModifiedStyles();
            workbook.nameTable.reset();
            workbook.formatTable.reset();
            workbook.fillTable.reset();
            if (workbook.isPivotCacheActive()) {
                workbook.getPivotCache().compact();
            }
            workbook.getEngine().beginSave(workbook, (short) 5).complete();
            com.selnotia.opc.PackageStore pkg = new com.selnotia.opc.PackageStore(out);
            // StyleTable acts as the package writer here and takes strict mode from keepCalcChain,
            // as RichTextWriter does for xlsx.
            StyleTable writer = new StyleTable(pkg, workbook);
            if (workbook.keepCalcChain) {
                writer.setStrictMode(true);
            }
            writer.write();
            pkg.writeWorkbook(workbook);
            // result becomes 11 on success, as in the xlsx writers.
            workbook.result = 11;
        } finally {
            endOperation();
        }
    }

    /**
     * Inserts a subtotal row after each group of equal values in the key column and a grand total row at the end.
     *
     * @param keyOffset offset of the key column from the left column
     * @param totalCols offsets of the columns to total, from the left column
     */
    public void addSubtotals(int top, int left, int bottom, int right, int keyOffset, int[] totalCols)
            throws com.selnotia.util.XlsException {
        CellRef.checkAreaBounds(top, left, bottom, right);
        beginOperation();
        try {
            // count is the number of rows in the area, and the loop runs k from 0 to count
            // inclusive. That makes count + 1 reads, the last at row bottom + 1 + inserted.
            int count = bottom - top + 1;
            int groupStart = top;
            String prevText = null;
            int inserted = 0;
            // The row format is taken from the area's top row with resetFormat applied.
            // labelFormat comes from the key cell of the top row, since inserted is still 0 there.
            CellStyle format = getRangeFormat(top, left, top, right);
            format.resetFormat();
            CellStyle labelFormat = getRangeFormat(top + inserted, left + keyOffset, top + inserted, left + keyOffset);
            for (int k = 0; k <= count; k++) {
                // Each total written so far shifts later reads down one row.
                int row = top + k + inserted;
                String text = getSheetRef().getText(row, left + keyOffset);
                // Keys are compared without case, so Apple and APPLE stay in one group. A null
                // text neither triggers a total nor keeps the previous key, because prevText takes
                // the null.
                if (text != null && prevText != null && !text.equalsIgnoreCase(prevText)) {
                    // Every helper called in this branch opens its own batch inside this one.
                    selectRange(row, left + keyOffset, row, left + keyOffset);
                    setSelectionStyle((short) 3);
                    // Example: top 0, bottom 3, with keys A, A, B, B in the key column. At k = 2
                    // the read of row 2 gives B, so rows 0 to 1 get outline level 1, and row 2
                    // gets the label A Total and SUBTOTAL formulas over rows 0 to 1. groupStart
                    // becomes 3 and inserted 1, so later reads go to rows 4 and 5.
                    setRowOutlineLevel(groupStart, row - 1, 1, true);
                    setText(row, left + keyOffset, prevText + " Total");
                    format.setPatternBackground(new com.selnotia.style.RgbColor(0));
                    applyFormat(format, row, left, row, right);
                    labelFormat.setFontBold(true);
                    applyFormat(labelFormat, row, left, row, right);
                    // Each offset in totalCols is relative to left: with left 1 and offset 2, the
                    // formula goes in column 3 over that column's group rows. The address is built
                    // by appendAreaAddress, and function number 9 of SUBTOTAL sums.
                    for (int n = 0; n < totalCols.length; n++) {
                        int offset = totalCols[n];
                        com.selnotia.util.TextBuffer f = new com.selnotia.util.TextBuffer();
                        CellRef.appendAreaAddress(groupStart, left + offset, row - 1, left + offset, true, true, true,
                                true, true, f);
                        setFormula(row, left + offset, "SUBTOTAL(9," + f.toString() + ")");
                    }
                    groupStart = row + 1;
                    inserted++;
                }
                prevText = text;
            }
            // Continuing the example: totalRow is 3 + 1 + 1 = 5, and rows 0 to 4 get outline level
            // 2 before the Grand Total label and formulas are written.
            int totalRow = bottom + inserted + 1;
            selectRange(totalRow, left + keyOffset, totalRow, left + keyOffset);
            setSelectionStyle((short) 3);
            setRowOutlineLevel(top, totalRow - 1, 2, true);
            setText(totalRow, left + keyOffset, "Grand Total");
            format.setPatternBackground(new com.selnotia.style.RgbColor(0));
            applyFormat(format, totalRow, left, totalRow, right);
            labelFormat.setFontBold(true);
            applyFormat(labelFormat, totalRow, left, totalRow, right);
            for (int n = 0; n < totalCols.length; n++) {
                int offset = totalCols[n];
                com.selnotia.util.TextBuffer f = new com.selnotia.util.TextBuffer();
                CellRef.appendAreaAddress(top, left + offset, totalRow - 1, left + offset, true, true, true, true,
                        true, f);
                setFormula(totalRow, left + offset, "SUBTOTAL(9," + f.toString() + ")");
            }
        } finally {
            endOperation();
        }
    }

    public int getAutoFilterMode() {
        // Auto-filter-all takes priority over frozen, so both true gives 1, and neither gives 0.
        // Unbatched.
        if (getSheetInfo().isAutoFilterAll()) {
            return 1;
        }
        if (getSheetInfo().isFrozen()) {
            return 2;
        }
        return 0;
    }

    public void setGridMode(int mode) {
        // Modes 0, 1 and 2 map to the SheetInfo calls below, and any other value changes nothing.
        // Unbatched.
        if (mode == 0) {
            getSheetInfo().setGridFlags(true, false);
            getSheetInfo().setGridZoom((short) 100, false);
        } else if (mode == 1) {
            getSheetInfo().setGridZoom((short) 100, true);
        } else if (mode == 2) {
            getSheetInfo().setGridFlags(true, true);
        }
    }

    public void clearCell(int row, int col) throws com.selnotia.util.XlsException {
        beginOperation();
        try {
            // No coordinate check is made here. A cell that does not exist returns at once, with
            // no lock check and no cache change.
            CellRecord cell = getSheetRefEx().getCell(row, col);
            if (cell == null) {
                return;
            }
            // A cell of a larger array formula is refused with PartialArrayFormula, as clearRange is.
            getSheetRefEx().checkLocked(row, col, row, col, (short) 2);
            cell.clear();
            // The cached formula results are dropped and the change notified only after a real
            // cell was cleared.
            getWorkBookRef().clearFormulaCache();
            getWorkBookRef().setModified(true);
        } finally {
            endOperation();
        }
    }

    public boolean isCalcEnabled() {
        // The getter reads and the setter writes the workbook's needsRecalc field directly,
        // outside any batch.
        return getWorkBookRef().needsRecalc;
    }

    public void setCalcEnabled(boolean value) {
        getWorkBookRef().needsRecalc = value;
    }

    public void setSummaryRowsBeforeDetail(boolean summaryBeforeDetail) {
        // Both summary setters write straight to the active sheet's row or column info, without a
        // batch.
        getSheetRefEx().rowInfo.summaryBeforeDetail = summaryBeforeDetail;
    }

    public void setSummaryColsBeforeDetail(boolean summaryBeforeDetail) {
        getSheetRefEx().colInfo.summaryBeforeDetail = summaryBeforeDetail;
    }
}
