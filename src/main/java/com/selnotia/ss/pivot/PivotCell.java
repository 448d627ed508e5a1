package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data area of a pivot table. It holds the data fields and, during a refresh, one summary for
 * each pair of row and column items and each data field, which it writes to the cells where the
 * lines of the two axes cross.
 */
public class PivotCell extends PivotFieldArea {

    /**
     * The node that stands for the data fields on an axis, always the first node of the table.
     */
    public class ItemsView extends PivotNodeBase {
        private final ArrayList<PivotItem> dataItems = new ArrayList<PivotItem>();
        private boolean layoutReady;

        public ItemsView(PivotTable2 table) {
            super(table);
            getName().assign("Data");
        }

        @Override
        protected Mutable createCopy(CopyInfo copyInfo) {
            return ((PivotCell) PivotCell.this.getCopy(copyInfo)).new ItemsView(getContainer());
        }

        @Override
        public int getLegacyNewIndex() {
            return -2;
        }

        /**
         * The item that stands for data field index in a pivot area.
         */
        public PivotItem getDataItem(int index) {
            while (dataItems.size() <= index)
                dataItems.add(new PivotItem(null, 0, dataItems.size()));
            return dataItems.get(index);
        }

        /**
         * The axis that shows the data fields, or null while they are not on an axis.
         */
        public PivotRegion getAutoShow() {
            return getRegion();
        }

        public void clearCache() {
            dataItems.clear();
        }

        @Override
        protected void bindContainer(PivotTable2 table) {
        }

        @Override
        protected void computeLayout() {
        }

        @Override
        void prepareLayout() {
            layoutReady = false;
        }

        @Override
        void finishLayout() {
            layoutReady = true;
        }

        @Override
        boolean isLayoutReady() {
            return layoutReady;
        }

        @Override
        protected boolean allowsRowMove() {
            return true;
        }

        @Override
        protected boolean allowsColMove() {
            return true;
        }

        @Override
        protected boolean allowsPageMove() {
            return false;
        }

        @Override
        protected boolean allowsDefaultMove() {
            return false;
        }

        @Override
        protected int indexOfChild(PivotField4 child) {
            return -1;
        }
    }

    /**
     * The running summary of the values of one data field in one cell.
     */
    private static final class Summary {
        int count;
        int countNumbers;
        double sum;
        double sumSquares;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double product = 1.0;
        short error;

        void add(SharedItem value) {
            if (value == null || value.isMissingItem() || value.isBlank())
                return;
            count++;
            if (value.isError()) {
                if (error == 0)
                    error = value.getErrorCode();
                return;
            }
            if (value.isNumber() || value.isDate()) {
                double number = value.getNumber();
                countNumbers++;
                sum += number;
                sumSquares += number * number;
                min = Math.min(min, number);
                max = Math.max(max, number);
                product *= number;
            }
        }

        void add(Summary other) {
            count += other.count;
            countNumbers += other.countNumbers;
            sum += other.sum;
            sumSquares += other.sumSquares;
            min = Math.min(min, other.min);
            max = Math.max(max, other.max);
            product *= other.product;
            if (error == 0)
                error = other.error;
        }

        /**
         * The summary by function: 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count
         * numbers, 7 stdDev, 8 stdDevp, 9 var, 10 varp. NaN stands for #DIV/0!.
         */
        double result(int function) {
            switch (function) {
            case 1:
                return count;
            case 2:
                return countNumbers == 0 ? Double.NaN : sum / countNumbers;
            case 3:
                return countNumbers == 0 ? 0 : max;
            case 4:
                return countNumbers == 0 ? 0 : min;
            case 5:
                return countNumbers == 0 ? 0 : product;
            case 6:
                return countNumbers;
            case 7:
            case 9: {
                if (countNumbers < 2)
                    return Double.NaN;
                double variance = (sumSquares - sum * sum / countNumbers) / (countNumbers - 1);
                return function == 7 ? Math.sqrt(Math.max(variance, 0)) : variance;
            }
            case 8:
            case 10: {
                if (countNumbers < 1)
                    return Double.NaN;
                double variance = (sumSquares - sum * sum / countNumbers) / countNumbers;
                return function == 8 ? Math.sqrt(Math.max(variance, 0)) : variance;
            }
            default:
                return sum;
            }
        }
    }

    /**
     * The summaries of one cell, one for each data field, and their results once finished.
     */
    private static final class Cell {
        final Summary[] summaries;
        double[] results;

        Cell(int count) {
            summaries = new Summary[count];
            for (int i = 0; i < count; i++)
                summaries[i] = new Summary();
        }
    }

    private final HashMap<AxisItem, HashMap<AxisItem, Cell>> cells = new HashMap<AxisItem, HashMap<AxisItem, Cell>>();
    private boolean groupMode = true;

    PivotCell(PivotTable2 table) {
        super(table, "Drop Data Items Here");
    }

    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        return new PivotCell((PivotTable2) getTable().getCopy(copyInfo));
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        PivotCell from = (PivotCell) source;
        this.groupMode = from.groupMode;
        super.copyFrom(source, copyInfo);
    }

    @Override
    protected short getFieldType() {
        return 4;
    }

    /* ---- data fields ---- */

    public int itemCount() {
        return getChildCount();
    }

    public PivotField3 getItemAt(int index) {
        return (PivotField3) getChildAt(index);
    }

    /**
     * A new data field that summarises field, at position (appended when negative).
     */
    public PivotField3 addDataField(PivotRegion oldRegion, PivotField field, int position, boolean notify) throws XlsException {
        PivotField3 dataField = new PivotField3(getTable(), field);
        dataField.setType(field.getSubtotal());
        moveField(null, dataField, position, notify);
        field.setDataField(true);
        getTable().getDataNode().clearCache();
        return dataField;
    }

    public PivotField3 createField(PivotField field) throws XlsException {
        return addDataField(null, field, -1, false);
    }

    @Override
    public PivotField3 addField(PivotNodeBase node) throws XlsException {
        return createField((PivotField) node);
    }

    /**
     * A field of the table placed here gets a new data field that summarises it.
     */
    @Override
    protected void moveField(PivotFieldArea oldArea, PivotNodeBase node, int position, boolean notify) throws XlsException {
        if (node instanceof PivotField)
            addDataField(oldArea, (PivotField) node, position, notify);
        else
            super.moveField(oldArea, node, position, notify);
    }

    /**
     * The index of the data field named name, ignoring case, or -1.
     */
    public int findItem(TextBuffer name) {
        for (int i = 0; i < itemCount(); i++) {
            if (getItemAt(i).getName(true).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    /**
     * The index of the first data field whose field is named name, ignoring case, or -1.
     */
    public int findLastMatch(TextBuffer name) {
        for (int i = 0; i < itemCount(); i++) {
            PivotField source = getItemAt(i).getSource2();
            if (source != null && source.getName().equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public PivotNodeBase findDataField(String name) {
        TextBuffer text = new TextBuffer(name);
        int index = findItem(text);
        if (index < 0)
            index = findLastMatch(text);
        return index < 0 ? null : getItemAt(index);
    }

    /**
     * The position of node among the data fields; a field of the table answers the position of
     * the first data field that summarises it.
     */
    @Override
    public int indexOfField(PivotNodeBase node) {
        int index = super.indexOfField(node);
        if (index >= 0 || !(node instanceof PivotField))
            return index;
        for (int i = 0; i < itemCount(); i++) {
            if (getItemAt(i).getSource2() == node)
                return i;
        }
        return -1;
    }

    @Override
    public int indexOf(PivotField field) {
        return positionOf(field);
    }

    /**
     * Removes every data field that summarises field.
     */
    public void detachField(PivotField field, boolean onUnload) throws XlsException {
        for (int i = itemCount(); --i >= 0; ) {
            if (getItemAt(i).getSource2() == field)
                detachField(getItemAt(i), onUnload);
        }
        field.setDataField(positionOf(field) >= 0);
        getTable().getDataNode().clearCache();
    }

    /**
     * Binds the data fields to the fields of table again.
     */
    public void refresh(PivotTable2 table) {
        refreshFields();
    }

    public void refreshFields() {
        for (int i = itemCount(); --i >= 0; )
            getItemAt(i).bindContainer(getTable());
    }

    /**
     * Marks the fields that data fields summarise.
     */
    public void renumber() {
        for (int i = 0; i < itemCount(); i++) {
            PivotField source = getItemAt(i).getSource2();
            if (source != null)
                source.setDataField(true);
        }
    }

    public void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    /**
     * True when a field that a data field summarises hides some of its items.
     */
    public boolean hasFilters() {
        for (int i = 0; i < itemCount(); i++) {
            PivotField source = getItemAt(i).getSource2();
            if (source != null && source.getRegion() == null && source.isTabular())
                return true;
        }
        return false;
    }

    public boolean hasCalculatedItems() {
        return getTable().getPivotCache().getCalculatedItemCount() > 0;
    }

    /* ---- values ---- */

    @Override
    protected void reset() {
        super.reset();
        cells.clear();
    }

    private Cell getCell(AxisItem rowItem, AxisItem colItem, boolean create) {
        HashMap<AxisItem, Cell> row = cells.get(rowItem.getBase());
        if (row == null) {
            if (!create)
                return null;
            row = new HashMap<AxisItem, Cell>();
            cells.put(rowItem.getBase(), row);
        }
        Cell cell = row.get(colItem.getBase());
        if (cell == null && create) {
            cell = new Cell(itemCount());
            row.put(colItem.getBase(), cell);
        }
        return cell;
    }

    /**
     * Adds the values of record to the cell of rowItem and colItem.
     */
    public void addValue(AxisItem rowItem, AxisItem colItem, int record) {
        Cell cell = getCell(rowItem, colItem, true);
        for (int i = 0; i < cell.summaries.length; i++) {
            PivotField source = getItemAt(i).getSource2();
            if (source != null && !source.getPivotCache().getFixed())
                cell.summaries[i].add(source.getPivotCache().getItemAt(record));
        }
    }

    /**
     * Evaluates the calculated fields of the cell of rowItem and colItem from the sums of the
     * fields their formulas name.
     */
    public void addCalculated(AxisItem rowItem, AxisItem colItem) {
        Cell cell = getCell(rowItem, colItem, true);
        PivotCache cache = getTable().getPivotCache();
        for (int i = 0; i < cell.summaries.length; i++) {
            PivotField source = getItemAt(i).getSource2();
            if (source == null || !source.getPivotCache().getFixed())
                continue;
            CacheFormula.Expression expression = CacheFormula.parse(cache, source.getPivotCache().getFormula());
            double[] sums = new double[cache.getCellCount()];
            for (int f = 0; f < sums.length; f++)
                sums[f] = sumOf(rowItem, colItem, cache.cellAt(f));
            double value = expression.evaluate(sums);
            Summary summary = cell.summaries[i];
            summary.count = 1;
            summary.countNumbers = 1;
            summary.sum = value;
            summary.min = value;
            summary.max = value;
            summary.product = value;
            summary.sumSquares = value * value;
        }
    }

    /**
     * The sum of the values of field over the records of the cell of rowItem and colItem.
     */
    private double sumOf(AxisItem rowItem, AxisItem colItem, CacheField field) {
        Cell cell = getCell(rowItem, colItem, false);
        if (cell == null)
            return 0;
        for (int i = 0; i < cell.summaries.length; i++) {
            PivotField source = getItemAt(i).getSource2();
            if (source != null && source.getPivotCache() == field)
                return cell.summaries[i].sum;
        }
        return 0;
    }

    /**
     * Totals the records of the leaf cell of rowItem and colItem into the cells of the totals
     * that cover them, and computes the results of the cell.
     */
    public void finishCell(AxisItem rowItem, AxisItem colItem) {
        Cell cell = getCell(rowItem, colItem, true);
        finish(cell);
    }

    private void finish(Cell cell) {
        cell.results = new double[cell.summaries.length];
        for (int i = 0; i < cell.summaries.length; i++) {
            Summary summary = cell.summaries[i];
            cell.results[i] = summary.error != 0 ? -summary.error : summary.result(getItemAt(i).getSummaryTypeValue());
        }
    }

    /**
     * Computes the results of the cell at line row of the row axis and line col of the column
     * axis.
     */
    public void computeCell(int row, int col) {
        AxisItem rowItem = getTable().getRowAxis().getRun(row);
        AxisItem colItem = getTable().getColAxis().getRun(col);
        if (rowItem == null || colItem == null)
            return;
        Cell cell = getCell(rowItem, colItem, false);
        if (cell != null)
            finish(cell);
    }

    /**
     * Rebuilds the totals of the cells after the items of axis (or of both axes) changed.
     */
    public void applyGroups(PivotAxis axis) {
        for (HashMap<AxisItem, Cell> row : cells.values()) {
            for (Cell cell : row.values())
                finish(cell);
        }
    }

    /* ---- layout ---- */

    @Override
    protected void layout() throws XlsException {
        super.layout();
        PivotTable2 table = getTable();
        int rows = Math.max(table.getRowAxis().getItemSpan(), 1);
        int cols = Math.max(table.getColAxis().getItemSpan(), 1);
        int firstRow = table.getFirstDataRow();
        int firstCol = table.getFirstDataCol();
        setExtent(firstRow, firstCol, firstRow + rows - 1, firstCol + cols - 1);
        setArea(firstRow, firstCol, firstRow + rows - 1, firstCol + cols - 1);
        for (int i = 0; i < itemCount(); i++)
            mapCell(firstRow, firstCol);
    }

    /**
     * Writes the result of each cell where a row line and a column line cross.
     */
    @Override
    protected void refreshCells() {
        SheetImpl sheet = getOutputSheet();
        PivotTable2 table = getTable();
        if (sheet == null || itemCount() == 0)
            return;
        PivotAxis rowAxis = table.getRowAxis();
        PivotAxis colAxis = table.getColAxis();
        boolean dataOnRows = rowAxis.indexOfField(table.getDataNode()) >= 0;
        // A single data field names itself in the top-left cell, above the row labels.
        if (itemCount() == 1 && table.getFirstDataCol() > table.getRange().getFirstCol())
            sheet.setCellObjectStyled(table.getRange().getFirstRow(), table.getRange().getFirstCol(), getItemAt(0).getName(true), null, false);
        int rows = rowAxis.getRunCount();
        int cols = colAxis.getRunCount();
        for (int r = 0; r < rows; r++) {
            AxisItem rowItem = rowAxis.getRun(r);
            if (rowItem == null)
                continue;
            for (int c = 0; c < cols; c++) {
                AxisItem colItem = colAxis.getRun(c);
                if (colItem == null)
                    continue;
                int dataIndex = dataOnRows ? rowItem.getColIndex() : colItem.getColIndex();
                double value = valueOf(rowItem, colItem, dataIndex);
                int row = table.getFirstDataRow() + r;
                int col = table.getFirstDataCol() + c;
                if (row > 1048575 || col > 16383)
                    continue;
                if (Double.isNaN(value))
                    setError(sheet, row, col, (short) 2);
                else if (value < 0 && isError(rowItem, colItem, dataIndex))
                    setError(sheet, row, col, (short) -value);
                else
                    sheet.getCellWithDefaults(row, col, false, false, false).setNumber(value);
            }
        }
    }

    private boolean isError(AxisItem rowItem, AxisItem colItem, int dataIndex) {
        Cell cell = getCell(rowItem, colItem, false);
        return cell != null && dataIndex < cell.summaries.length && cell.summaries[dataIndex].error != 0;
    }

    /**
     * The result of data field dataIndex for the cell of rowItem and colItem. A total cell adds up
     * the leaf cells it covers.
     */
    double valueOf(AxisItem rowItem, AxisItem colItem, int dataIndex) {
        if (dataIndex < 0 || dataIndex >= itemCount())
            dataIndex = 0;
        Cell cell = getCell(rowItem, colItem, false);
        if (cell != null) {
            if (cell.results == null)
                finish(cell);
            return cell.results[dataIndex];
        }
        Summary total = new Summary();
        boolean found = false;
        for (java.util.Map.Entry<AxisItem, HashMap<AxisItem, Cell>> row : cells.entrySet()) {
            if (!row.getKey().isLeaf() || !rowItem.getBase().covers(row.getKey()))
                continue;
            for (java.util.Map.Entry<AxisItem, Cell> entry : row.getValue().entrySet()) {
                if (!entry.getKey().isLeaf() || !colItem.getBase().covers(entry.getKey()))
                    continue;
                total.add(entry.getValue().summaries[dataIndex]);
                found = true;
            }
        }
        if (!found)
            return 0;
        return total.error != 0 ? -total.error : total.result(getItemAt(dataIndex).getSummaryTypeValue());
    }

    @Override
    protected boolean setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws XlsException {
        return isInArea(firstRow, firstCol) && isInArea(lastRow, lastCol);
    }

    /**
     * Puts the error code (2 is #DIV/0!) into the cell, which keeps its style.
     */
    private static void setError(com.selnotia.spreadsheet.SheetImpl sheet, int row, int col, short code) {
        com.selnotia.spreadsheet.CellRecord cell = sheet.getCellWithDefaults(row, col, false, false, false);
        cell.setError(code);
    }
}
