package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeHost;
import com.selnotia.drawing.ShapeList;
import com.selnotia.drawing.TextShape;
import com.selnotia.io.LoadContext;
import com.selnotia.util.CachedConst;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableRef;
import com.selnotia.spreadsheet.ObjectList;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;
import com.selnotia.util.XlsException;

/**
 * The main {@link com.selnotia.Sheet Sheet} implementation: cells, row and column
 * layout, conditional formats, drawings and sheet protection.
 */
public class Sheet2 extends MutableBase implements Sheet {
    private CellWalker cellWalker;
    public Bounds selection;
    public TextRunBuilder textBuffer;
    CellData[] rowCells;
    CellData[] colCells;
    Bounds scratchRange;
    boolean dirty;
    int[] rowHeights;
    short[] colFlags;
    private final Bounds bufferRange;
    private final Bounds anchorRange;
    private EditState editState;
    int rowCount;
    int colCount;
    public final Workbook workbook;
    SheetSettings settings;
    int topRow;
    int leftCol;
    private final SheetModel layoutCache;
    int sheetIndex;
    public boolean lotusEvaluation;
    boolean sheetProtected;
    int protectionFlags;
    boolean frozen;
    short passwordHash;
    short hiddenState;
    public short sheetType;
    String sheetName;
    String codeName;
    public RowIndex rowInfo;
    public RowIndex colInfo;
    private final CellRecord.Factory cellFactory;
    public final MergeList.Registry changeNotifier;
    private final CachedConst cachedA;
    private final CachedConst cachedB;
    PageSetup pageSetup;
    public final ObjectList cellList;

    public class SheetCopier extends MutableRef {

        public final Sheet2 getSheet() {
            return Sheet2.this;
        }

        @Override
        public Mutable duplicate(CopyInfo context) {
            // Creates a new sheet and a copier bound to it. The cell contents are copied later, by
            // copyInto.
            Sheet2 copy = (Sheet2) this.getSheet().newInstance(context);
            return copy.new SheetCopier(this, context);
        }

        @Override
        public void copyInto(Const dest, CopyInfo context) {
            CopyContext sourceContext = (CopyContext) context;
            SheetCopier target = (SheetCopier) dest;
            CopyContext copyContext = new CopyContext(this.getSheet(), target.getSheet());
            // The shallow flag is passed on to the new copy context. Without it, a shallow copy
            // would become a full one.
            if (sourceContext.isShallow()) {
                copyContext.markShallow();
            }
            this.getSheet().copy(((SheetCopier) dest).getSheet(), copyContext);
        }

        @Override
        public int compare(Const c1) {
            // Only the same copier compares equal. Any other gives 1, so there is no ordering.
            return c1 != this ? 1 : 0;
        }

        protected SheetCopier(SheetCopier source, CopyInfo context) {
            super(source, context);
        }
    }

    public static class CellSetter {

        protected boolean selectIfNeeded(Selection selection, Selection.Target target) throws XlsException {
            // Selects the target only when its block is not already fully selected, so an existing
            // larger selection is kept. Always returns true.
            if (!selection.isSelected(target.getFirstRow(), target.getFirstCol(), target.getLastRow(), target.getLastCol())) {
                selection.select(target);
            }
            return true;
        }
    }

    private class ChangeNotifier extends Selection.SelectionGroup {

        @Override
        protected void refreshAll() {
            // The size is read before super.refreshAll(), and the change event fires only if the
            // group had entries before the refresh.
            int hadEntries = this.size() > 0 ? 1 : 0;
            super.refreshAll();
            if (hadEntries != 0) {
                changeNotifier.fireChanged();
            }
        }
    }

    public String label;
    public Integer zoomScale;
    public String description;

    /**
     * Groups worksheet-level protection and layout flags (what a user is allowed to do).
     */
    public class SheetFlags {
        private SheetFlags() {
        }

        public void setZoomScale(int value) {
            zoomScale = value;
        }

        public void setDefaultColWidth(int width) {
            // The default size is reapplied to the default info, keeping its existing flags and
            // options.
            colInfo.setDefaultSize(width, false);
            RowInfo info = colInfo.getDefaultInfo();
            info.apply(width, info.flags, info.getOptions());
        }

        public void setDefaultRowHeight(int height) {
            rowInfo.defaultSize = height;
            RowInfo info = rowInfo.getDefaultInfo();
            info.apply(height, info.flags, info.getOptions());
        }

        public void setCustomRowHeight(boolean custom) {
            rowInfo.customDefault = custom;
        }

        public void setColInfo(int firstIndex, int lastIndex, boolean hidden, boolean collapsed, int outlineLevel, CellData format, int size, boolean customSize, boolean bestFit) {
            workbook.markModified(false);
            // Columns pass 0.0 as the custom width, and only rows pass a caller value.
            colInfo.setRange(firstIndex, lastIndex, hidden, collapsed, outlineLevel, format, size, customSize, bestFit, false, 0.0D);
        }

        public void setRowInfo(int firstIndex, int lastIndex, boolean hidden, boolean collapsed, int outlineLevel, CellData format, int size, boolean customSize, boolean bestFit, double customWidth) {
            workbook.markModified(false);
            rowInfo.setRange(firstIndex, lastIndex, hidden, collapsed, outlineLevel, format, size, customSize, bestFit, false, customWidth);
        }

        public boolean isSelectLockedCells() {
            return (protectionFlags & 1) == 0;
        }

        public void setSelectLockedCells(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~1;
            } else {
                protectionFlags |= 1;
            }

        }

        public boolean isSelectUnlockedCells() {
            return (protectionFlags & 2) == 0;
        }

        public void setSelectUnlockedCells(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~2;
            } else {
                protectionFlags |= 2;
            }

        }

        public boolean isFormatCells() {
            return (protectionFlags & 4096) == 0;
        }

        public void setFormatCells(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~4096;
            } else {
                protectionFlags |= 4096;
            }

        }

        public boolean isFormatColumns() {
            return (protectionFlags & 256) == 0;
        }

        public void setFormatColumns(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~256;
            } else {
                protectionFlags |= 256;
            }

        }

        public boolean isFormatRows() {
            return (protectionFlags & 512) == 0;
        }

        public void setFormatRows(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~512;
            } else {
                protectionFlags |= 512;
            }

        }

        public boolean isInsertColumns() {
            return (protectionFlags & 4) == 0;
        }

        public void setInsertColumns(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~4;
            } else {
                protectionFlags |= 4;
            }

        }

        public boolean isInsertRows() {
            return (protectionFlags & 8) == 0;
        }

        public void setInsertRows(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~8;
            } else {
                protectionFlags |= 8;
            }

        }

        public boolean isInsertHyperlinks() {
            return (protectionFlags & 16) == 0;
        }

        public void setInsertHyperlinks(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~16;
            } else {
                protectionFlags |= 16;
            }

        }

        public boolean isDeleteColumns() {
            return (protectionFlags & 32) == 0;
        }

        public void setDeleteColumns(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~32;
            } else {
                protectionFlags |= 32;
            }

        }

        public boolean isDeleteRows() {
            return (protectionFlags & 128) == 0;
        }

        public void setDeleteRows(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~128;
            } else {
                protectionFlags |= 128;
            }

        }

        /**
         * Use the 'sort' commands
         */
        public boolean isSort() {
            return (protectionFlags & 64) == 0;
        }


        public void setSort(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~64;
            } else {
                protectionFlags |= 64;
            }

        }

        public boolean isAutoFilter() {
            return (protectionFlags & 8192) == 0;
        }

        public void setAutoFilter(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~8192;
            } else {
                protectionFlags |= 8192;
            }

        }

        public boolean isPivotTables() {
            return (protectionFlags & 1024) == 0;
        }

        public void setPivotTables(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~1024;
            } else {
                protectionFlags |= 1024;
            }

        }

        public boolean isObjects() {
            return (protectionFlags & 16384) == 0;
        }

        public void setObjects(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~16384;
            } else {
                protectionFlags |= 16384;
            }

        }

        public boolean isProtectedFlag() {
            return sheetProtected;
        }

        public void setProtectedFlag(boolean value) {
            sheetProtected = value;
        }

        public boolean isScenarios() {
            return (protectionFlags & 2048) == 0;
        }

        public void setScenarios(boolean allowed) {
            if (allowed) {
                protectionFlags &= ~2048;
            } else {
                protectionFlags |= 2048;
            }

        }

        /**
         * 16-bit password hash
         */
        public short getPasswordHash() {
            return passwordHash;
        }

        /**
         * 16-bit password hash
         */
        public void setPasswordHash(short hash) {
            passwordHash = hash;
        }

        public boolean isChartSheetFlag() {
            return isChartSheet();
        }

        public boolean isRowHeightSet() {
            return rowInfo.isSizeSet();
        }

        public void setRowHeightSet(boolean value) {
            rowInfo.sizeSet = value;
        }

        public boolean isColWidthSet() {
            return colInfo.isSizeSet();
        }

        public void setColWidthSet(boolean value) {
            colInfo.sizeSet = value;
        }

    }

    public final ShapeHost getOwner() {
        return this.layoutCache;
    }

    public static Sheet2 fromRef(ShapeHost ref) {
        return ((SheetModel) ref).getSheet();
    }

    public static byte getMaxLevel() {
        // Outline level limit.
        return 64;
    }

    @Override
    public void addColPageBreak(int col) {
        this.pageSetup.getColBreaks().add(col);
    }

    private boolean hasFlag(short flag) {
        boolean flags = false;
        switch (flag) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                flags = true;
            default:
                return flags;
        }
    }

    public Shape addShape(short sType, double x1, double y1, double x2, double y2) throws XlsException {
        // Codes 0 to 13 pass this check, but only 0, 1, 2, 4, 5 and 7 create a shape. Other codes
        // in that range throw "Unsupported", and codes outside it throw code 37.
        if (!this.hasFlag(sType)) {
            throw new XlsException((short) 37);
        } else {
            ControlAnchor ctr = new ControlAnchor();
            ctr.setPosition(x1, y1, x2, y2);
            Shape shp;

            switch (sType) {
                case 0:
                    shp = this.getDrawingContainer().createShape((short) 2, ctr);
                    break;
                case 1:
                    shp = this.getDrawingContainer().createShape((short) 0, ctr);
                    break;
                case 2:
                    shp = this.getDrawingContainer().createShape((short) 1, ctr);
                    break;
                case 4:
                    shp = this.getDrawingContainer().createShapeOfKind(5, ctr);
                    break;
                case 5:
                    shp = this.getDrawingContainer().createShape((short) 3, ctr);
                    break;
                case 7:
                    shp = this.getDrawingContainer().createBasicShape(ctr);
                    break;
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                default:
                    throw new XlsException("Unsupported");
            }
            return shp;
        }
    }

    @Override
    public void addRowPageBreak(int row) {
        this.pageSetup.getRowBreaks().add(row);
    }

    @Override
    public void clearRange(int row1, int col1, int row2, int col2, short clearType) throws XlsException {
        this.clear(row1, col1, row2, col2, false, (short) 0, clearType, true);
    }

    @Override
    public void copyDataFromArray(int firtRow, int firstCol, int lastRow, int lastCol, double[][] array) throws XlsException {
        // Rows are made available up to lastRow before the loop, and each row reserves up to
        // lastCol, so the cells can be set without the rows growing one at a time.
        ensureRowCapacity(lastRow);

        for (int row = firtRow; row <= lastRow; ++row) {
            this.getOrCreateRow(row).reserve(lastCol);

            for (int col = firstCol; col <= lastCol; ++col) {
                // array[0][0] maps to (firtRow, firstCol). With firtRow 10 and firstCol 2, cell
                // (12, 5) reads array[2][3]. The array must cover the whole block.
                this.setNumber(row, col, array[row - firtRow][col - firstCol]);
            }
        }
    }

    @Override
    public void copyDataToArray(int firtRow, int firstCol, int lastRow, int lastCol, double[][] array) throws XlsException {
        for (int row = firtRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                array[row - firtRow][col - firstCol] = this.getCellNumber(row, col, true);
            }
        }
    }

    @Override
    public void copyRange(int firstRowDest, int firstColDest, int lastRowDest, int lastColDest, Sheet sheetSrc, int firstRowSrc, int firstColSrc, int lastRowSrc, int lastColSrc, short options) throws XlsException {
        try {
            // anchorRange and bufferRange are reused fields, so this method overwrites them on
            // every call. Runtime failures from the copy are rethrown as XlsException.
            this.anchorRange.set(firstRowSrc, firstColSrc, lastRowSrc, lastColSrc);
            this.bufferRange.set(firstRowDest, firstColDest, lastRowDest, lastColDest);
            this.copyRange(this.bufferRange, sheetSrc, this.anchorRange, null, (short) 0, false, options, false);
        } catch (RuntimeException ex) {
            throw new XlsException(ex);
        }
    }

    @Override
    public StyleSource getActiveRange() {
        // computeUsedRange writes into the public selection field. getActiveRange, getLastRow,
        // getLastCol and the data-range getters all overwrite it.
        this.computeUsedRange(this.selection);
        return new StyleSource(this.selection, this);
    }

    @Override
    public StyleSource getArrayFormulaRange(int aRow, int aCol) {
        CellRecord cell = this.getCell(aRow, aCol);
        ArrayFormula owner = cell == null ? null : cell.getArrayFormula();
        // Returns null when the cell is missing, has no array formula, or that formula is not
        // valid.
        return owner != null && owner.isValid() ? new StyleSource(owner.getFirstRow(), owner.getFirstCol(), owner.getLastRow(), owner.getLastCol(), this) : null;
    }

    @Override
    public SheetBook getBook() {
        return this.workbook;
    }

    @Override
    public int getColOutlineLevel(int col) {
        return this.colInfo.getOutlineLevel(col);
    }

    @Override
    public short getColOutlineType(int col) {
        return this.colInfo.getOutlineType(col);
    }

    @Override
    public int getColWidth(int col) {
        return this.colInfo.getSize(col);
    }

    @Override
    public CellFormat[] getConditionalFormats(int arow, int acol) {
        return this.getConditionalFormats(new Bounds[]{new Bounds(arow, acol)});
    }

    /**
     * Folds the per-area answers of countRange into one: -1 means no conditional format touches
     * any area, -2 means the areas are covered only partly or by different formats. For example,
     * areas covered by formats 2 and 3 give -2 and return a single placeholder format.
     */
    @Override
    public CellFormat[] getConditionalFormats(Bounds[] areas) {
        int bounds = -1;

        for (int cfs = 0; cfs < areas.length; ++cfs) {
            Bounds area = areas[cfs];
            int index = this.countRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
            // Stops at the first conflict, either a partial cover (-2) or an index different from
            // the one already found.
            if (index == -2 || index != -1 && bounds != -1 && index != bounds) {
                bounds = -2;
                break;
            }

            bounds = index;
        }

        if (bounds >= 0) {
            MergeList formats = this.findListener(bounds);
            return formats.getFormats(this.getBook().getFormatTable());
        } else if (bounds == -1) {
            return new CellFormat[0];
        } else {
            CellFormat mixed = new CellFormat(this);
            mixed.setType((short) 0);
            mixed.setOperator((short) 0);
            return new CellFormat[]{mixed};
        }
    }

    /**
     * Returns the index of the conditional format covering the whole range, -1 if none
     * touches it, or -2 if the range is covered only partly or by several formats.
     */
    public int countRange(int aRow, int aCol, int lastRow, int lastCol) {
        // Walks the formats from the last index down. In each format that intersects the range,
        // only the highest-numbered intersecting range is checked. A second intersecting format,
        // or a range that does not hold both corners, gives -2 at once.
        int id = -1;
        int cnt = this.countRows();

        label46:
        do {
            while (true) {
                MergeList mf;
                do {
                    if (cnt-- <= 0) {
                        return id;
                    }

                    mf = this.findListener(cnt);
                } while (!mf.intersects(aRow, aCol, lastRow, lastCol));

                int i = mf.getRangeCount();

                Bounds ma;
                do {
                    if (i-- <= 0) {
                        continue label46;
                    }

                    ma = mf.getRange(i);
                } while (!ma.intersects(aRow, aCol, lastRow, lastCol));

                // Both corners must lie inside the same range. For a range B2:D4, B2 and D4 are
                // tested, and a range holding only B2 yields -2.
                if (id != -1 || !ma.contains(aRow, aCol) || !ma.contains(lastRow, lastCol)) {
                    return -2;
                }

                id = cnt;
            }
        } while (true);
    }

    public void addConditionalFormat(MergeList info) {
        this.changeNotifier.add((Object) info);
    }

    public MergeList findListener(int index) {
        return this.changeNotifier.get(index);
    }

    public MergeList findFormatByRange(Bounds range) {
        int cnt = this.countRows();

        for (int i = 0; i < cnt; ++i) {
            MergeList mf = this.findListener(i);
            if (mf.matches(range)) {
                return mf;
            }
        }

        return null;
    }

    public MergeList findFormatByCell(Bounds cell) {
        int cnt = this.countRows();

        for (int i = 0; i < cnt; ++i) {
            MergeList mf = this.findListener(i);
            if (mf.findRange(cell) != null) {
                return mf;
            }
        }

        return null;
    }

    public int countRows() {
        return this.changeNotifier.size();
    }

    void invalidateFormatRows(MergeList mf, boolean markChanged) {
        MergeList mf2 = mf;
        int rCnt = mf2.getRangeCount();

        while (rCnt-- > 0) {
            Bounds mr = mf2.getArea(rCnt);
            this.invalidateRows(mr.getFirstRow(), mr.getLastRow(), false, false, markChanged);
        }

    }

    @Override
    public void setConditionalFormats(CellFormat[] formats, Bounds[] areas) {
        // Clearing comes first, so the given areas lose their old conditional formats before the
        // new ones are applied.
        this.clearConditionalFormats(areas);
        this.addConditionalFormats(formats, areas);
    }

    @Override
    public void setConditionalFormats(CellFormat[] formats, int row, int col) {
        this.setConditionalFormats(formats, new Bounds[]{new Bounds(row, col)});
    }

    /**
     * Does nothing for null or empty formats, or null areas. The areas go to the first existing
     * list with the same formats, and a new list is added only when none matches.
     */
    public void addConditionalFormats(CellFormat[] cf, Bounds[] areas) {
        if (cf != null && cf.length != 0 && areas != null) {
            MergeList mf = null;
            int cnt = this.countRows();

            int i;
            MergeList candidate;
            for (i = 0; i < cnt; ++i) {
                candidate = this.findListener(i);
                if (candidate.hasFormats(cf)) {
                    mf = candidate;
                    break;
                }
            }

            if (mf == null) {
                mf = MergeList.create(this);

                for (i = 0; i < cf.length; ++i) {
                    mf.addFormat(cf[i]);
                }

                this.changeNotifier.add((Object) mf);
            }

            RangeSet ranges = new RangeSet();

            for (i = 0; i < areas.length; ++i) {
                ranges.add(areas[i]);
            }

            mf.setRanges(ranges);
        }
    }

    /**
     * Always adds a new list, even when an equal one exists. With wholeSheet set, areas may be
     * null and the range set stays empty.
     */
    public void appendConditionalFormats(CellFormat[] cf, Bounds[] areas, boolean wholeSheet) {
        if (cf != null && cf.length != 0 && (areas != null || wholeSheet)) {
            MergeList mf = MergeList.create(this);

            int mr;
            for (mr = 0; mr < cf.length; ++mr) {
                mf.addFormat(cf[mr]);
            }

            this.changeNotifier.add((Object) mf);
            RangeSet ranges = new RangeSet();
            if (areas != null) {
                for (mr = 0; mr < areas.length; ++mr) {
                    ranges.add(areas[mr]);
                }
            }

            mf.setRanges(ranges);
            if (wholeSheet) {
                mf.wholeSheet = wholeSheet;
            }
        }
    }

    public void removeConditionalFormat(MergeList info) {
        this.changeNotifier.remove(info);
    }

    public void clearConditionalFormats(Bounds[] ranges) {
        for (int i = 0; i < ranges.length; ++i) {
            this.setRangeStyle(ranges[i]);
        }

    }

    public void setRangeStyle(Bounds range) {
        this.clearRange4(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    public void clearRange4(int startRow, int startCol, int endRow, int endCol) {
        // The rows are repainted before any range is removed, so cells that lose a format are
        // redrawn.
        this.repaintRows(startRow, endRow, false, true);
        int idx = this.countRows();

        while (idx-- > 0) {
            MergeList mf = this.findListener(idx);
            if (mf.intersects(startRow, startCol, endRow, endCol)) {
                mf.removeRange(startRow, startCol, endRow, endCol);
            }
        }

    }

    @Override
    public void setColWidthAuto(int firstRow, int firstCol, int lastRow, int lastCol, boolean autoSize) throws XlsException {
        // Auto-fitters are tried in order, and the first that returns true ends the call. If none
        // handles the range, the widths stay unchanged.
        int cnt = this.workbook.getAutoFitterCount();

        for (int i = 0; i < cnt; ++i) {
            if (this.workbook.getAutoFitter(i).fitColumns(this, firstRow, firstCol, lastRow, lastCol, autoSize)) {
                return;
            }
        }

    }

    public void autoFitRows(int startRow, int startCol, int endRow, int endCol, boolean uniformHeight) throws XlsException {
        int cnt = this.workbook.getAutoFitterCount();

        for (int i = 0; i < cnt; ++i) {
            if (this.workbook.getAutoFitter(i).fitRows(this, startRow, startCol, endRow, endCol, uniformHeight)) {
                return;
            }
        }

    }

    @Override
    public int getDefaultColWidth() {
        return this.colInfo.getDefaultSize();
    }

    @Override
    public int getDefaultRowHeight() {
        return this.rowInfo.getDefaultSize();
    }

    @Override
    public ShapeGroup getDrawing() {
        return this.getDrawingContainer();
    }

    public final ShapeGroup getDrawingContainer() {
        return (ShapeGroup) this.cachedA.get();
    }

    public final ShapeGroup formatGroup() {
        return (ShapeGroup) this.cachedB.get();
    }

    @Override
    public boolean hasDrawing() {
        return this.cachedA.isPresent();
    }

    public boolean hasAnyCells() {
        return this.cachedB.isPresent();
    }

    public void setDrawing(ShapeGroup shading, LoadContext context) {
        this.cachedA.set(shading);
    }

    /**
     * Clears both cached groups, the drawing container and the format group.
     */
    public final void clearDrawings() {
        this.cachedA.clear();
        this.cachedB.clear();
    }

    public final void setFormatGroup(ShapeGroup comments, LoadContext context, boolean isSheet) {
        this.cachedB.set(comments);
        ShapeList shapes = comments.getShapeList();
        // Text shape names are registered only when the group belongs to a sheet.
        if (isSheet && shapes != null) {
            for (int i = 0; i < shapes.size(); ++i) {
                Shape shp = shapes.get(i);
                if (shp instanceof TextShape) {
                    TextShape tctr = (TextShape) shp;
                    String name = tctr.getName();
                    this.getShapeNames().register(name, tctr);
                }
            }
        }

    }

    @Override
    public String getEntry(int aRow, int aCol) {
        // Text is built in the shared textBuffer and returned as a String. Each text getter
        // overwrites the buffer, so its contents last only until the next call.
        this.getEntryText(aRow, aCol, true, (TextBuffer) this.textBuffer);
        return this.textBuffer.toString();
    }

    public Shape getFirstShape() {
        for (int i = 0; i < this.cellList.size(); ++i) {
            Shape shp = this.getShapeAt(i);
            if (shp != null && !shp.isDeleted()) {
                return shp;
            }
        }

        return null;
    }

    /**
     * Returns the next shape after index that is neither null nor deleted, or null once the end of
     * cellList is reached. Pass -1 to start from the first slot.
     */
    public Shape createShapeAt(int index) {
        Shape shp;
        do {
            index++;
            if (index >= this.cellList.size()) {
                return null;
            }
            shp = this.getShapeAt(index);
        } while (shp == null || shp.isDeleted());
        return shp;
    }

    @Override
    public String getFormattedText(int row, int col) throws XlsException {
        this.formatCellText(row, col, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    @Override
    public String getFormula(int aRow, int aCol) throws XlsException {
        return this.getCellFormula(aRow, aCol, this.workbook.getFormulaOptions().withFlags(536870912));
    }

    @Override
    public short getHiddenState() {
        return hiddenState;
    }

    @Override
    public int getLastCol() {
        this.computeUsedRange(this.selection);
        return this.selection.getLastCol();
    }

    @Override
    public int getLastColForRow(int row) {
        Row rw = this.getRow(row);
        // Returns -1 when the row does not exist.
        return rw != null ? rw.getLastIndex() : -1;
    }

    @Override
    public int getLastRow() {
        this.computeUsedRange(this.selection);
        return this.selection.getLastRow();
    }

    @Override
    public int getLastDataCol() {
        this.computeDataRange(this.selection, true);
        return this.selection.getLastCol();
    }

    @Override
    public int getLastDataColForRow(int row) {
        Row rw = this.getRow(row);
        // Returns -1 when the row does not exist.
        return rw != null ? rw.findLastCell() : -1;
    }

    @Override
    public int getLastDataRow() {
        this.computeDataRange(this.selection, true);
        return this.selection.getLastRow();
    }

    @Override
    public boolean getLogical(int aRow, int aCol) throws XlsException {
        return this.getCellLogical(aRow, aCol, true);
    }

    @Override
    public String getName() {
        return this.sheetName;
    }

    @Override
    public String getCodeName() {
        return this.codeName;
    }

    @Override
    public String getNextAvailableSheetName(boolean exclude, boolean findInDrawings) {
        // The first name tried is "Sheet" plus one more than this sheet's index, or "Sheet1" when
        // exclude is set. For index 4 that is "Sheet5". After 32768 the number wraps back to 1.
        int number = exclude ? 1 : this.sheetIndex + 1;

        while (true) {
            String candidate = "Sheet" + number;
            // findInDrawings decides whether the name is checked with findAnySheet or with
            // findSheet.
            if (findInDrawings ? this.workbook.findAnySheet(candidate) == null : this.workbook.findSheet(candidate) == null) {
                return candidate;
            }

            ++number;
            if (number > 32768) {
                number = 1;
            }
        }
    }

    @Override
    public double getNumber(int aRow, int aCol) {
        return this.getCellNumber(aRow, aCol, true);
    }

    @Override
    public int getProtectionFlags() {
        return this.protectionFlags;
    }

    @Override
    public int getRowHeight(int row) {
        return this.rowInfo.getSize(row);
    }

    @Override
    public int getRowOutlineLevel(int row) {
        return this.rowInfo.getOutlineLevel(row);
    }

    @Override
    public short getRowOutlineType(int row) {
        return this.rowInfo.getOutlineType(row);
    }

    @Override
    public int getSheetNumber() {
        return this.sheetIndex;
    }

    @Override
    public short getSheetType() {
        return this.sheetType;
    }

    public void loadHiddenState(short sHidden, LoadContext context) {
        this.hiddenState = sHidden;
    }

    @Override
    public void setHiddenState(short sType) throws XlsException {
        if (this.hiddenState != sType) {
            // Hidden state 0 is visible. Only 1 and 2 are accepted as hidden values, and anything
            // else throws code 2.
            if (sType != 0) {
                if (sType != 1 && sType != 2) {
                    throw new XlsException((short) 2);
                }

                // at least one other sheet has to stay visible
                int cnt = this.workbook.getSheetCount();
                Sheet2 ms;
                do {
                    // Throws code 56 when no other sheet has hidden state 0, so the last visible
                    // sheet cannot be hidden. Making a sheet visible skips this check.
                    if (cnt-- == 0) {
                        throw new XlsException((short) 56);
                    }
                    ms = this.workbook.getSheet(cnt);
                } while (ms == this || ms.getHiddenState() != 0);
            }

            // The tabs and the view refresh only when the state actually changes. Setting the
            // current value again does nothing.
            this.hiddenState = sType;
            this.workbook.updateSheetTabs();
            this.refreshView(false, false);
        }

    }

    @Override
    public String getText(int aRow, int aCol) {
        this.getCellText(aRow, aCol, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    @Override
    public short getType(int row, int col) {
        CellRecord cell = this.getCell(row, col);
        // Codes are 0 empty, 1 number, 2 text, 3 logical and 4 error, negated for formulas. A
        // formula giving text returns -2, and a formula with none of these values still returns 0.
        short tp = 0;
        if (cell != null) {
            // Reading the type of a dirty cell marks the workbook as needing recalculation, so
            // this getter has a side effect.
            if (cell.isDirty()) {
                this.workbook.setCalcPending(true);
            }

            if (cell.isNumber()) {
                tp = 1;
            } else if (cell.isText()) {
                tp = 2;
            } else if (cell.isLogical()) {
                tp = 3;
            } else if (cell.isError()) {
                tp = 4;
            }

            if (cell.isFormula()) {
                tp = (short) (-tp);
            }
        }

        return tp;
    }

    @Override
    public boolean isAllowed(int flags) {
        // An unprotected sheet allows everything. When protected, each requested bit must be set
        // in protectionFlags or be one of the three bits always let through. For example,
        // isAllowed(1) is true only when bit 1 is set in protectionFlags.
        int allow = flags;
        if (this.sheetProtected) {
            allow &= this.getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
        }

        return allow == flags;
    }

    @Override
    public boolean isArrayFormula(int row, int col) {
        CellRecord cell = this.getCell(row, col);
        return cell == null ? false : cell.isArrayFormula();
    }

    /**
     * Returns true for any array-formula cell in the range, whether or not its array extends past
     * the range.
     */
    private boolean containsPartialArray(int aRow, int aCol, int lastRow, int lastCol) {
        for (int i = aRow; i <= lastRow; ++i) {
            for (int j = aCol; j <= lastCol; ++j) {
                CellRecord cell = this.getCell(i, j);
                if (cell != null && cell.isArrayFormula()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isChartSheet() {
        return (short) 1 == this.sheetType;
    }

    @Override
    public boolean isEnableProtection() {
        return this.isProtected();
    }

    @Override
    public boolean isProtected() {
        return this.sheetProtected;
    }

    @Override
    public boolean isPasswordProtected() {
        // Needs both protection and a non-zero hash. A protected sheet with hash 0 reports no
        // password.
        return this.sheetProtected && this.passwordHash != 0;
    }

    @Override
    public boolean isLotusEvaluation() {
        return this.lotusEvaluation;
    }

    public void insertShape(Shape shp) throws XlsException {
        // Form controls are rejected on chart sheets. Other shapes are added to the drawing
        // container.
        if (this.isChartSheet() && shp instanceof FormControl) {
            this.throwGeneralException();
        }

        this.getDrawingContainer().addShape(shp);
    }

}
