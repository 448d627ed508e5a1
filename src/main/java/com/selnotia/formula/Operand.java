package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.ChartRange;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.ConstBase;
import com.selnotia.util.EngineContext;
import com.selnotia.util.MutableArray;
import com.selnotia.util.TextBuffer;

/**
 * Entry of the evaluator's operand stack: a value, or a reference to a cell, an area, a name or
 * an array of values. The entries of a stack are chained through next, from the first argument
 * of a call to the last.
 */
public class Operand extends CellValue implements ChartRange, FormulaValue {
    /**
     * Kinds of entry, as the tokens set them. A VALUE entry holds only its value; an ARRAY entry
     * holds the values of an array written in the formula, a DYNAMIC_ARRAY entry the values a
     * function made.
     */
    public static final byte VALUE = 0;
    public static final byte CELL = 5;
    public static final byte AREA = 6;
    public static final byte MULTI_AREA = 7;
    public static final byte ARRAY = 9;
    public static final byte DYNAMIC_ARRAY = 10;
    public static final byte NAME = 11;
    /**
     * A reference to the same area on a run of sheets, firstSheet to lastSheet.
     */
    public static final byte AREA_3D = 8;

    /**
     * The evaluator whose stack holds this entry, or null for a free entry.
     */
    public Evaluator evaluator;
    public EngineContext engineContext;
    /**
     * The entry above this one on the stack, and this entry's position there.
     */
    public Operand next;
    public int stackIndex;
    public byte kind;
    public SheetImpl sheet;
    public int firstSheet;
    public int lastSheet;
    public int row1;
    public int col1;
    public int row2;
    public int col2;
    /**
     * The areas of a MULTI_AREA reference, a union; row1 to col2 hold the area that covers them.
     */
    public RangeSet areas;
    /**
     * The entry below this one on the stack.
     */
    public Operand previous;
    /**
     * The function that a name token put on the stack for a call by name.
     */
    public FormulaFunc func;
    /**
     * The entry that a LET binding made from this one keeps its function in.
     */
    public Operand inner;
    /**
     * The values of an array entry; rangeData holds the values read from a range, and
     * sourceArray the array a dynamic array is copied from.
     */
    public CellGrid array;
    public CellGrid rangeData;
    public CellGrid sourceArray;
    /**
     * For the index of a CHOOSE over an array: the CHOOSE token, and the choices that the index
     * selects, as flags by choice number.
     */
    public ChoosePtg choose;
    public TextBuffer marks;
    /**
     * The same for a CHOOSE jump token: the token, with the chosen choices flagged in text.
     */
    public ChooseToken choice;
    /**
     * Whether an array condition held a true value, and a false one.
     */
    public boolean anyTrue;
    public boolean anyFalse;

    public Operand(Evaluator evaluator, EngineContext engineContext) {
        this.evaluator = evaluator;
        this.engineContext = engineContext;
    }

    public Operand next() {
        return next;
    }

    public Operand nextOperand() {
        return next;
    }

    public boolean isArray() {
        return kind == ARRAY || kind == DYNAMIC_ARRAY;
    }

    /**
     * An array of values written in the formula, or made by a function.
     */
    public boolean isConstantArray() {
        return kind == ARRAY;
    }

    public boolean isReference() {
        return isRange();
    }

    /**
     * An array entry that is copied from another array whenever it is used.
     */
    public boolean isDynamicArray() {
        return kind == ARRAY && sourceArray != null;
    }

    public boolean isRange() {
        return kind == CELL || kind == AREA || kind == MULTI_AREA;
    }

    public boolean isCell() {
        return kind == CELL;
    }

    public boolean isRef() {
        return kind == CELL;
    }

    public boolean isArea() {
        return kind == AREA || kind == MULTI_AREA;
    }

    /**
     * A reference to more than one area.
     */
    public boolean isMultiArea() {
        return kind == MULTI_AREA;
    }

    /**
     * A reference to an area on more than one sheet.
     */
    public boolean is3DRef() {
        return kind == AREA_3D;
    }

    public boolean isName() {
        return kind == NAME;
    }

    /**
     * An entry that stands for one value: neither an array nor a reference to more than one cell.
     */
    public boolean isScalar() {
        return !isArray() && (!isRange() || isSingle());
    }

    /**
     * A reference that covers a single cell.
     */
    public boolean isSingle() {
        return isRange() && row1 == row2 && col1 == col2;
    }

    public int getRow1() {
        return row1;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow2() {
        return row2;
    }

    public int getCol2() {
        return col2;
    }

    public int getFirstRow() {
        return row1;
    }

    public int getFirstCol() {
        return col1;
    }

    public int getLastRow() {
        return row2;
    }

    public int getLastCol() {
        return col2;
    }

    public int getRowSpan() {
        return row2 - row1 + 1;
    }

    public int getColSpan() {
        return col2 - col1 + 1;
    }

    /**
     * Rows of an array or a reference; a plain value counts as one row.
     */
    public int getRowCount() {
        if (isArray())
            return array.getRows();
        return isRange() ? getRowSpan() : 1;
    }

    public int getColCount() {
        if (isArray())
            return array.getColumns();
        return isRange() ? getColSpan() : 1;
    }

    public SheetImpl getSheet() {
        return sheet;
    }

    @Override
    public SheetImpl getSheetFilter() {
        return sheet;
    }

    /**
     * The cells that the entry refers to, on its sheet; empty for a value.
     */
    public RangeSet getRangeSet() {
        RangeSet ranges = new RangeSet(sheet);
        if (kind == MULTI_AREA && areas != null)
            ranges.addAll(areas);
        else if (isRange())
            ranges.addRange(row1, col1, row2, col2);
        return ranges;
    }

    /**
     * Sets ranges to the cells that the entry refers to, on its sheet; false, leaving ranges
     * empty, for a value.
     */
    public boolean matchesRange(RangeSet ranges) {
        ranges.clear();
        if (!isRange())
            return false;
        ranges.sheet = sheet;
        if (kind == MULTI_AREA && areas != null)
            ranges.addAll(areas);
        else
            ranges.addRange(row1, col1, row2, col2);
        return true;
    }

    @Override
    public boolean fillRange(CellRange2 range) {
        if (!isRange())
            return false;
        range.setBounds(row1, col1, row2, col2);
        return true;
    }

    public CellGrid getArray() {
        return array;
    }

    /**
     * Makes this entry the same as other: its value, its reference, its arrays and its function.
     */
    public void copyFrom(Operand other) {
        load(other);
        copyRange(other);
        array = other.array;
        sourceArray = other.sourceArray;
        rangeData = other.rangeData;
        func = other.func;
        choose = other.choose;
        marks = other.marks;
        choice = other.choice;
    }

    /**
     * Makes this entry a reference to the cell at row, col of sheet.
     */
    public void setCellRef(SheetImpl sheet, int row, int col) {
        setAreaRef(sheet, row, col, row, col);
    }

    /**
     * Makes this entry a reference to rows r1 to r2 and columns c1 to c2 of sheet; a single cell
     * becomes a cell reference.
     */
    public void setAreaRef(SheetImpl sheet, int r1, int c1, int r2, int c2) {
        resetArray();
        rangeData = null;
        clearValue();
        this.sheet = sheet;
        row1 = r1;
        col1 = c1;
        row2 = r2;
        col2 = c2;
        kind = r1 == r2 && c1 == c2 ? CELL : AREA;
    }

    /**
     * Makes this entry a reference to the same cells as other.
     */
    public void copyRange(Operand other) {
        kind = other.kind;
        sheet = other.sheet;
        firstSheet = other.firstSheet;
        lastSheet = other.lastSheet;
        row1 = other.row1;
        col1 = other.col1;
        row2 = other.row2;
        col2 = other.col2;
        areas = other.areas;
    }

    /**
     * Makes this entry an array of rows by columns values, keeping the grid it has.
     */
    public void initArray(int rows, int columns) {
        if (array == null)
            array = new CellGrid();
        array.resize(rows, columns);
        kind = ARRAY;
    }

    public void resizeArray(int rows, int columns) {
        if (array == null)
            initArray(rows, columns);
        else
            array.resize(rows, columns);
        kind = ARRAY;
    }

    /**
     * Makes the entry an array entry over a new grid, holding no value of its own, and returns
     * the grid.
     */
    public CellGrid asGrid() {
        clearValue();
        array = new CellGrid();
        sourceArray = null;
        kind = DYNAMIC_ARRAY;
        return array;
    }

    /**
     * Makes the entry an array entry over a new grid of rows by columns values, and returns the
     * grid.
     */
    public CellGrid newArray(int rows, int columns) {
        CellGrid grid = asGrid();
        grid.resize(rows, columns);
        return grid;
    }

    /**
     * The grid of values of the entry's own, which a function may write: a grid shared with the
     * array the entry was copied from is replaced by a new one.
     */
    public CellGrid ownGrid() {
        if (array == null || sourceArray != null) {
            array = new CellGrid();
            sourceArray = null;
        }
        return array;
    }

    /**
     * The values of the entry as a grid, as loadCache reads them.
     */
    public CellGrid valuesGrid() {
        loadCache();
        return rangeData;
    }

    /**
     * Gives the entry a grid of its own that holds its values, as loadCache reads them.
     */
    public void prepareCells() {
        CellGrid own = new CellGrid();
        if (loadCache())
            own.copyFrom(rangeData);
        else {
            // an error, or a union, which has no grid, stands as one value: a union as #VALUE!
            own.resize(1, 1);
            own.get(0, 0).assignFrom(this);
            if (!isError())
                own.get(0, 0).setErrorCode((short) 3);
        }
        array = own;
        sourceArray = null;
    }

    public void setFlags(boolean anyTrue, boolean anyFalse) {
        this.anyTrue = anyTrue;
        this.anyFalse = anyFalse;
    }

    /**
     * Drops the array, leaving the value.
     */
    public void resetArray() {
        array = null;
        sourceArray = null;
        if (isArray())
            kind = VALUE;
    }

    /**
     * Takes the value of v; the kind of entry stays.
     */
    public void load(CellValue v) {
        assignFrom(v);
    }

    public void setStatus(short errorCode) {
        setErrorCode(errorCode);
    }

    public double rawNumber() {
        return number;
    }

    /**
     * The value read as a number; what cannot be read as one becomes error 3 (#VALUE!) and
     * leaves its number as it was.
     */
    public double toNumber() {
        if (!readNumber(evaluator))
            coerceNumber(engineContext);
        return number;
    }

    /**
     * The value as text: text as it is, booleans as TRUE or FALSE, numbers in their shortest
     * form, anything else as empty text.
     */
    public String getText() {
        if (isText())
            return text.toString();
        if (isBool())
            return number != 0.0 ? "TRUE" : "FALSE";
        if (isNumber()) {
            double d = number;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        return "";
    }

    /**
     * True when the value, read through any reference, reads as a number, as coerceNumber reads
     * it: a number, a boolean or text that reads as one.
     */
    public boolean isNumeric(Evaluator e) {
        return coerceNumber(e);
    }

    /**
     * Replaces a reference to one cell by the value of that cell. An empty cell gives an empty
     * value. Outside an array formula, a reference to cells of one column or one row gives the
     * cell of the row or column of the cell being evaluated (implicit intersection); any other
     * reference to more than one cell gives error 3 (#VALUE!). Returns whether the entry holds a
     * value other than an error.
     */
    public boolean resolve(Evaluator e) {
        if (!isRange())
            return !isError();
        int row = row1 == row2 || e == null ? row1 : e.baseRow;
        int col = col1 == col2 || e == null ? col1 : e.baseCol;
        if (!isSingle() && (kind == MULTI_AREA || e == null || e.arrayMode || row1 != row2 && col1 != col2
                || row < row1 || row > row2 || col < col1 || col > col2)) {
            kind = VALUE;
            setErrorCode((short) 3);
            return false;
        }
        row1 = row2 = row;
        col1 = col2 = col;
        Object cell = sheet == null ? null : sheet.getCell(row1, col1);
        kind = VALUE;
        if (cell instanceof SheetCell && e != null) {
            try {
                e.calculateIfDue((SheetCell) cell);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        if (cell instanceof CellValue)
            assignFrom((CellValue) cell);
        else if (cell instanceof CellRecord)
            ((CellRecord) cell).copyTo(this);
        else
            clearValue();
        return !isError();
    }

    /**
     * Replaces a reference to one cell by the value of that cell, as resolve does on the stack
     * of this entry.
     */
    public boolean dereference() {
        return resolve(evaluator);
    }

    /**
     * Turns the value into a number: booleans and empty values count as numbers, text must read
     * as one, as a typed entry reads in the book: a number, a percentage, a currency amount, a
     * date counted in the book's date system or a time. Anything else becomes error 3 (#VALUE!)
     * unless it is an error already.
     */
    public boolean coerceNumber(Evaluator e) {
        resolve(e);
        return readNumber(e) || coerceNumber(engineContext);
    }

    /**
     * Makes text that reads as a number in the book of e that number, as coerceNumber does;
     * false, with the value left as it is, for other values and other text.
     */
    private boolean readNumber(Evaluator e) {
        if (!isText() || e == null || e.book == null)
            return false;
        short[] format = new short[1];
        CellValue read = new CellValue();
        if (!read.evaluateText(e.book.getFormatEnv(), text, format) || !read.isNumber())
            return false;
        boolean date = format[0] >= 14 && format[0] <= 17 || format[0] == 22;
        setNumber(date && e.book.isDate1904() ? read.number - 1462.0 : read.number);
        return true;
    }


    public boolean toNumber(Evaluator e) {
        return coerceNumber(e);
    }

    public boolean coerceToNumber(Evaluator e) {
        return coerceNumber(e);
    }

    /**
     * Turns the value into a boolean, as checkBool; false when it cannot be read as one.
     */
    public boolean toBoolean(Evaluator e) {
        return checkBool(e);
    }

    /**
     * Gives the entry a new, empty grid of values and returns it.
     */
    public CellGrid createArray() {
        array = new CellGrid();
        return array;
    }

    /**
     * Reads the values of the entry into rangeData: the cells of a reference, the grid of an
     * array, or the value itself. False when the entry is an error or a reference to more than one
     * area.
     */
    public boolean loadCache() {
        if (isArray()) {
            rangeData = array;
            return true;
        }
        if (isError() || kind == MULTI_AREA || kind == NAME)
            return false;
        CellGrid grid = new CellGrid();
        if (!isRange()) {
            grid.resize(1, 1);
            grid.get(0, 0).assignFrom(this);
        } else {
            grid.resize(row2 - row1 + 1, col2 - col1 + 1);
            for (int r = row1; r <= row2; r++)
                for (int c = col1; c <= col2; c++) {
                    Object cell = sheet == null ? null : sheet.getCell(r, c);
                    if (cell instanceof SheetCell && evaluator != null) {
                        try {
                            evaluator.calculateIfDue((SheetCell) cell);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (cell instanceof CellValue)
                        grid.get(r - row1, c - col1).assignFrom((CellValue) cell);
                    else if (cell instanceof CellRecord)
                        ((CellRecord) cell).copyTo(grid.get(r - row1, c - col1));
                    else
                        grid.get(r - row1, c - col1).clearValue();
                }
        }
        rangeData = grid;
        return true;
    }

    /**
     * Readies the entry to take values into its grid: a grid it shares with the array it was
     * copied from is replaced by a copy of its own, so that the values are written into that copy
     * and the array keeps its values.
     */
    public void prepareArray() {
        if (sourceArray != null && array == sourceArray) {
            array = new CellGrid();
            array.copyFrom(sourceArray);
        }
    }

    /**
     * Makes the entry an array entry over the values written into its grid.
     */
    public void completeArray() {
        kind = ARRAY;
    }

    /**
     * Makes the entry an array entry over the values of its grid, a new empty grid where it has
     * none.
     */
    public void makeArray() {
        if (array == null)
            array = new CellGrid();
        kind = ARRAY;
    }

    public boolean checkNumber(Evaluator e) {
        return coerceNumber(e);
    }

    /**
     * Reads the value as text: a number or boolean becomes its text, empty becomes empty text;
     * errors fail.
     */
    public boolean checkText(Evaluator e) {
        resolve(e);
        if (isError())
            return false;
        if (!isText())
            setText(getText());
        return true;
    }

    /**
     * Joins the texts of the values of the reference or array into the text of this entry, as
     * CONCAT does.
     */
    public void joinText(Evaluator e) {
        joinWithDelimiter(e, null, false, false);
    }

    /**
     * Joins the texts of the values of the reference or array, row by row (a union area by area),
     * into the text of this entry, with the text of delimiter between them, as TEXTJOIN does:
     * empty texts are left out when ignoreEmpty is set, and the first text gets a delimiter before
     * it when needDelimiter is set. An error value gives no text, as CoreFunctions.textOf reads it.
     */
    public void joinWithDelimiter(Evaluator e, Operand delimiter, boolean ignoreEmpty, boolean needDelimiter) {
        String separator = delimiter == null ? "" : delimiter.getText();
        StringBuilder joined = new StringBuilder();
        boolean union = kind == MULTI_AREA && areas != null;
        for (int k = 0; k < (union ? areas.size() : 1); k++) {
            Operand area = this;
            if (union) {
                CellRange2 range = areas.getRangeAt(k);
                area = new Operand(e, engineContext);
                area.setAreaRef(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
            }
            CoreFunctions.Values values = new CoreFunctions.Values(e, area);
            for (int row = 0, rows = values.usedRows(); row < rows; row++) {
                for (int col = 0; col < values.cols; col++) {
                    String s = CoreFunctions.textOf(values.get(row, col));
                    if (s.length() == 0 && ignoreEmpty)
                        continue;
                    if (needDelimiter)
                        joined.append(separator);
                    joined.append(s);
                    needDelimiter = true;
                }
            }
        }
        setText(joined.toString());
    }

    public boolean checkBool(Evaluator e) {
        resolve(e);
        if (isBool())
            return true;
        if (coerceNumber(engineContext)) {
            setBool(number != 0.0);
            return true;
        }
        return false;
    }

    /**
     * A number that is truncated to a whole number.
     */
    public boolean checkInt(Evaluator e) {
        if (!coerceNumber(e))
            return false;
        number = number < 0 ? Math.ceil(number) : Math.floor(number);
        return true;
    }

    /**
     * Makes the value independent of the evaluator: references are read and an array gets its
     * own grid.
     */
    public void capture(Evaluator e) {
        resolve(e);
        if (array != null) {
            CellGrid own = new CellGrid();
            own.copyFrom(array);
            array = own;
            sourceArray = null;
        }
    }

    /* ---- ChartRange: the result as a chart reads it ---- */

    @Override
    public boolean isVisible() {
        return kind == CELL;
    }

    @Override
    public boolean isSelected() {
        return kind == AREA;
    }

    @Override
    public boolean isBold() {
        return kind == MULTI_AREA;
    }

    @Override
    public boolean isMultiCell() {
        return isArray();
    }

    @Override
    public boolean isItalic() {
        return kind == VALUE && isText();
    }

    @Override
    public RangeSet getLayout() {
        return getRangeSet();
    }

    @Override
    public CellGrid getCellGrid() {
        return isArray() ? array : null;
    }

    @Override
    public CellGrid getLegendData() {
        return getCellGrid();
    }

    @Override
    public int getLineCount() {
        return row1;
    }

    @Override
    public int getCategoryCount() {
        return col1;
    }

    /**
     * Any result but an error value.
     */
    @Override
    public boolean isValidFormula() {
        return !isError();
    }

    /**
     * The values a chart reads: those of the cells referred to, of the array, or the value
     * itself; null for an empty value, an error or several areas. The values of a reference are
     * read once, and kept until the entry is evaluated again.
     */
    private CellGrid chartValues() {
        if (kind == VALUE && isEmpty())
            return null;
        if (rangeData != null && (isRange() || isArray()))
            return rangeData;
        return loadCache() ? rangeData : null;
    }

    /**
     * The rows (or the columns) of grid that a chart reads, by their index in the grid;
     * visibleOnly leaves out those hidden on the sheet of a reference.
     */
    private int[] chartLines(CellGrid grid, boolean rows, boolean visibleOnly) {
        int length = rows ? grid.getRows() : grid.getColumns();
        int[] lines = new int[length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            boolean hidden = visibleOnly && sheet != null && isRange()
                    && (rows ? sheet.isRowHidden(row1 + i) : sheet.isColHidden(col1 + i));
            if (!hidden)
                lines[count++] = i;
        }
        return java.util.Arrays.copyOf(lines, count);
    }

    /**
     * Whether the values run down the columns of grid: along its longer side, or its shorter side
     * when across.
     */
    private static boolean runsDown(CellGrid grid, boolean across) {
        return (grid.getRows() >= grid.getColumns()) != across;
    }

    @Override
    public int getAxisCount(boolean visibleOnly, boolean across) {
        CellGrid grid = chartValues();
        return grid == null ? 0 : chartLines(grid, runsDown(grid, across), visibleOnly).length;
    }

    @Override
    public CellValue getAxisRange(int index, boolean visibleOnly, boolean across) {
        CellGrid grid = chartValues();
        if (grid == null)
            return null;
        boolean down = runsDown(grid, across);
        int[] values = chartLines(grid, down, visibleOnly);
        if (index < 0 || index >= values.length)
            return null;
        return down ? grid.getCell(values[index], 0) : grid.getCell(0, values[index]);
    }

    @Override
    public boolean isIndexed(boolean visibleOnly) {
        CellGrid grid = chartValues();
        return grid != null && chartLines(grid, !runsDown(grid, false), visibleOnly).length > 1;
    }

    @Override
    public void fillArray(MutableArray lines, int count, boolean alongRows, boolean visibleOnly) {
        boolean down = !alongRows;
        CellGrid grid = chartValues();
        int[] lineIndexes = grid == null ? new int[0] : chartLines(grid, !down, visibleOnly);
        int[] valueIndexes = grid == null ? new int[0] : chartLines(grid, down, visibleOnly);
        ConstBase.setArrayOfArrays(lines, CellValue.class, lineIndexes.length);
        for (int k = 0; k < lineIndexes.length; k++) {
            MutableArray line = (MutableArray) lines.get(k);
            line.adjust(count, true);
            for (int i = 0; i < count; i++) {
                CellValue value = null;
                if (i < valueIndexes.length)
                    value = down ? grid.getCell(valueIndexes[i], lineIndexes[k])
                            : grid.getCell(lineIndexes[k], valueIndexes[i]);
                line.setElement(i, value);
            }
        }
    }

    @Override
    public void writeTo(TextBuffer text) {
        int count = getAxisCount(false, false);
        for (int i = 0; i < count; i++) {
            if (i > 0)
                text.append(" ");
            CellValue value = getAxisRange(i, false, false);
            if (value != null)
                value.format(text, engineContext, null);
        }
    }

    @Override
    public void copyFrom(ChartRange other) {
        copyFrom((Operand) other);
    }

    @Override
    public void clearContent() {
        resetArray();
        rangeData = null;
        sheet = null;
        kind = VALUE;
        clearValue();
    }
}
