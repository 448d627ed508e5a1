package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.Record;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.TextRunBuilder;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Random;

/**
 * Runs the tokens of a formula over a stack of operands. The operands of a call sit in
 * consecutive stack slots, from the first argument up to top; a function writes its result into
 * the slot of its first argument. The evaluator also keeps the scratch state that the functions
 * share: dates, aggregates and iterators.
 */
public class Evaluator {

    /**
     * Walks the cells of a rectangular area, row by row. value (also position, current and cell)
     * holds the value of the cell at row and col; an empty cell gives an empty value.
     */
    public static class RangeIterator {
        public SheetImpl sheet;
        public int row;
        public int col;
        public int firstRow;
        public int firstCol;
        public int lastRow;
        public int lastCol;
        public CellValue value = new CellValue();
        public CellValue position = value;
        public CellValue current = value;
        public CellValue cell = value;
        /**
         * The evaluator that calculates a formula cell that is due before its value is read, or
         * null.
         */
        public Evaluator owner;
        /**
         * Set while SUBTOTAL runs: a cell whose formula holds SUBTOTAL reads as empty, so that
         * nested subtotals are not counted twice, and so does a cell in a row that the sheet's
         * filter hides.
         */
        public boolean skipSubtotals;
        /**
         * Set while SUBTOTAL runs with a code from 101 to 111: a cell in a row hidden by hand
         * reads as empty too.
         */
        public boolean skipHidden;
        /**
         * The sheet numbers of a walk over the same area on a run of sheets; -1 for one sheet.
         */
        private int firstSheet = -1;
        private int lastSheet = -1;
        /**
         * The areas of a union, walked one after the other, and the number of the area walked;
         * null for one area.
         */
        private RangeSet areas;
        private int area;

        public void init(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
            this.sheet = sheet;
            this.firstSheet = this.lastSheet = -1;
            this.areas = null;
            this.firstRow = firstRow;
            this.firstCol = firstCol;
            this.lastRow = lastRow;
            this.lastCol = lastCol;
            this.row = firstRow;
            this.col = firstCol;
        }

        public void reset(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
            init(sheet, firstRow, firstCol, lastRow, lastCol);
        }

        /**
         * As init, over the area of a reference; one on a run of sheets is walked sheet by sheet,
         * and a union area by area.
         */
        public void init(Operand area) {
            init(area.sheet, area.row1, area.col1, area.row2, area.col2);
            if (area.is3DRef()) {
                firstSheet = area.firstSheet;
                lastSheet = area.lastSheet;
            }
            if (area.isMultiArea() && area.areas != null)
                areas = area.areas;
        }

        /**
         * Moves to the first cell; false when the area is empty.
         */
        public boolean first() {
            if (areas != null)
                initArea(0);
            row = firstRow;
            col = firstCol;
            if (firstSheet >= 0 && sheet != null)
                sheet = sheet.workbook.getSheetAt(firstSheet);
            if (sheet == null || row > lastRow || col > lastCol)
                return false;
            load();
            return true;
        }

        public boolean start() {
            return first();
        }

        public boolean hasCells() {
            return first();
        }

        /**
         * Moves to the next cell; false after the last one.
         */
        public boolean next() {
            if (++col > lastCol) {
                col = firstCol;
                if (++row > lastRow) {
                    if (areas != null && area + 1 < areas.size()) {
                        initArea(area + 1);
                        load();
                        return true;
                    }
                    if (sheet.getSheetNumber() >= lastSheet)
                        return false;
                    sheet = sheet.workbook.getSheetAt(sheet.getSheetNumber() + 1);
                    row = firstRow;
                }
            }
            load();
            return true;
        }

        public boolean advance() {
            return next();
        }

        /**
         * Makes the area numbered index of the union the area walked, from its first cell.
         */
        private void initArea(int index) {
            CellRange2 range = areas.getRangeAt(index);
            area = index;
            firstRow = row = range.getFirstRow();
            firstCol = col = range.getFirstCol();
            lastRow = range.getLastRow();
            lastCol = range.getLastCol();
        }

        private void load() {
            Object record = sheet.getCell(row, col);
            if (skipSubtotals && record instanceof SheetCell && ((SheetCell) record).format != null
                    && ((SheetCell) record).format.hasFlag4())
                record = null;
            if ((skipHidden || skipSubtotals) && sheet.isRowHidden(row)
                    && (skipHidden || owner.isFilteredRow(sheet, row)))
                record = null;
            if (record instanceof SheetCell && owner != null) {
                try {
                    owner.calculateIfDue((SheetCell) record);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (record instanceof CellValue)
                value.assignFrom((CellValue) record);
            else if (record instanceof CellRecord)
                ((CellRecord) record).copyTo(value);
            else
                value.clearValue();
        }
    }

    /**
     * A level of evaluation: value receives the result of the formula evaluated there.
     */
    public static class Frame {
        public Operand value;
    }

    /**
     * Stack types beside those of a plain value.
     */
    static final byte CELL = 5;
    static final byte AREA = 6;
    static final byte MULTI_AREA = 7;
    static final byte AREA_3D = 8;
    static final byte ARRAY = 9;
    static final byte DYNAMIC_ARRAY = 10;
    static final byte NAME = 11;

    public final RecalcEngine engine;
    public RecalcContext context;
    /**
     * Link in the engine's pool of free evaluators.
     */
    public Evaluator next;
    public Workbook book;
    public SheetImpl sheet;
    public SheetCell currentCell;
    public Frame root = new Frame();
    public Frame current = root;

    /**
     * The slots of the stack; stack, operands and params are the same array, baseStack the one
     * that reset puts back.
     */
    public Operand[] baseStack;
    public Operand[] stack;
    public Operand[] operands;
    public Operand[] params;
    public Operand top;
    /**
     * Where a function writes its result when no argument slot takes it, and the shared empty
     * value.
     */
    public Operand result;
    public Operand blank;
    /**
     * The record whose arguments the formula reads by index, and that takes its result.
     */
    public Record output;

    /**
     * The token that runs next; each token's apply sets it.
     */
    public FormulaToken nextToken;
    public int pc;
    public int evalPos;
    public int tracePos;
    public int baseRow;
    public int baseCol;
    public short errorCode;
    public int argCount;
    public int depth;
    public int index;
    public int phase;
    public int revision;
    public int minRevision;
    public int stamp;
    public int markStamp;
    public int maxLevel;
    public int refLimit;
    public int defaultLimit = 0xffff;
    public int aggregateFlags;
    public boolean hasGaps;
    public boolean arrayMode;
    public boolean allowRefs = true;
    public boolean arrayResult;
    public boolean trackProgress;
    public boolean withContext;
    /**
     * Functions follow the results of earlier versions where those differ.
     */
    public boolean legacyMode;
    public int arrayRow;
    public int arrayCol;
    public CellGrid resultGrid = new CellGrid();

    /**
     * Scratch of the date and bond functions.
     */
    public DateTimeValue dateA = new DateTimeValue();
    public DateTimeValue dateB = new DateTimeValue();
    public DateTimeValue dateC = new DateTimeValue();
    public DateTimeValue dateD = new DateTimeValue();
    public DateTimeValue dateE = new DateTimeValue();
    public DateTimeValue dateF = new DateTimeValue();
    public final DateTimeValue dateWork = new DateTimeValue();
    public final DateTimeValue startDate = new DateTimeValue();
    public final DateTimeValue endDate = new DateTimeValue();
    public final DateTimeValue holidayDate = new DateTimeValue();
    public int frequency;
    public int basis;
    public int accrual;
    public int periodsLeft;
    public double rate;
    public double ratioQ;
    public double ratioR;

    /**
     * Helpers that the functions create on first use and keep here.
     */
    public StatAccumulator accumulator;
    /**
     * The statistics that a criterion row with hidden cells hands back after its formula ran.
     */
    public StatAccumulator linkedStats;
    public Object valueCollector;
    public Object fvScheduleAgg;
    public Object skewAgg;
    public DeviationCounter covarianceAgg;
    public Object gcdAgg;
    public Object lcmAgg;
    public Object modeAgg;
    public Object modeCollector;
    public Object largeCollector;
    public Object smallCollector;
    public final XirrSolver xirrSolver = new XirrSolver();
    /**
     * The criteria of the criteria functions (COUNTIFS, SUMIFS, AVERAGEIF ...), made with the
     * evaluator and set again for each criterion.
     */
    public final CriteriaMatcher criteriaMatcher;
    public final CriteriaMatcher criteria;
    public final CriteriaMatcher criteriaTest;
    public CriteriaState criteriaState;
    /**
     * The database range and the criteria range of the database functions (DSUM ...).
     */
    public final RangeSet rangeA = new RangeSet();
    public final RangeSet rangeB = new RangeSet();
    public final RangeIterator rangeIterator = new RangeIterator();
    public final RangeIterator areaIterator = new RangeIterator();
    public final RangeIterator cellIter = new RangeIterator();
    public final TextRunBuilder textBuilder = new TextRunBuilder();
    /**
     * Reads the text of NUMBERVALUE.
     */
    public final CharBuffer numberParser;
    public HashMap extraNames;
    public HashMap localNames;

    private final Random random = new Random();
    /**
     * The names being evaluated now.
     */
    private final IdentityHashMap activeNames = new IdentityHashMap();

    public Evaluator(RecalcEngine engine) {
        this.engine = engine;
        this.numberParser = new CharBuffer(engine != null ? engine.ctx : null);
        FormatEnv env = engine != null && engine.ctx != null ? FormatEnv.of(engine.ctx) : null;
        this.criteriaMatcher = new CriteriaMatcher(env);
        this.criteria = new CriteriaMatcher(env);
        this.criteriaTest = new CriteriaMatcher(env);
        this.baseStack = new Operand[32];
        useStack(baseStack);
        this.blank = new Operand(this, null);
        this.result = new Operand(this, null);
        this.root.value = new Operand(this, null);
        rangeIterator.owner = areaIterator.owner = cellIter.owner = this;
    }

    private void useStack(Operand[] slots) {
        stack = slots;
        operands = slots;
        params = slots;
    }

    /**
     * The slot at index, made on first use and chained to its neighbours.
     */
    private Operand slot(int index) {
        if (index >= stack.length) {
            Operand[] grown = new Operand[Math.max(index + 1, stack.length * 2)];
            System.arraycopy(stack, 0, grown, 0, stack.length);
            if (stack == baseStack)
                baseStack = grown;
            useStack(grown);
        }
        Operand o = stack[index];
        if (o == null) {
            o = new Operand(this, null);
            o.stackIndex = index;
            stack[index] = o;
            if (index > 0 && stack[index - 1] != null) {
                stack[index - 1].next = o;
                o.previous = stack[index - 1];
            }
            if (index + 1 < stack.length) {
                o.next = stack[index + 1];
                if (o.next != null)
                    o.next.previous = o;
            }
        }
        return o;
    }

    /**
     * Clears the state of a run, so that the evaluator can be pooled.
     */
    public void reset() {
        useStack(baseStack);
        top = null;
        nextToken = null;
        currentCell = null;
        sheet = null;
        book = null;
        output = null;
        current = root;
        depth = 0;
        index = 0;
        argCount = 0;
        errorCode = 0;
        extraNames = null;
        localNames = null;
        callFirst = -1;
        activeNames.clear();
    }

    // -------------------- the stack --------------------

    /**
     * Puts an empty value on the stack and returns it.
     */
    public Operand push() {
        Operand o = slot(top == null ? 0 : top.stackIndex + 1);
        o.clearValue();
        o.resetArray();
        o.kind = Operand.VALUE;
        o.sheet = null;
        o.func = null;
        top = o;
        return o;
    }

    public Operand pushOperand() {
        return push();
    }

    /**
     * Puts on the stack what the name tokens leave there: a function to call by name, a text, a
     * copy of an entry, or an error. Each call adds one entry on top.
     */
    public final class Pusher {
        public Operand push(FormulaFunc func) {
            Operand o = Evaluator.this.push();
            o.func = func;
            return o;
        }

        public Operand push(String text) {
            Operand o = Evaluator.this.push();
            o.setString(text);
            return o;
        }

        public Operand push(Operand value) {
            Operand o = Evaluator.this.push();
            o.load(value);
            o.copyRange(value);
            o.array = value.array;
            o.func = value.func;
            return o;
        }

        public void setError(short code) {
            pushError(code);
        }
    }

    private final Pusher pusher = new Pusher();

    /**
     * Whether the function of the name takes any argument whole, as a range or an array.
     */
    public boolean acceptsArrays(String name) {
        for (int i = 0; i < FormulaFunc.m_funcs.length; i++) {
            FormulaFunc f = FormulaFunc.m_funcs[i];
            if (f != null && f.m_name != null && name.equalsIgnoreCase(new String(f.m_name)))
                return f.isAnyAggregateArg();
        }
        return false;
    }

    public Pusher stack() {
        return pusher;
    }

    public void pushError(short code) {
        push().setErrorCode(code);
    }

    /**
     * Takes the top entry off the stack and returns it.
     */
    public Operand pop() {
        Operand o = top;
        top = o.stackIndex > 0 ? stack[o.stackIndex - 1] : null;
        return o;
    }

    public Operand popOperand() {
        return pop();
    }

    /**
     * Clears the count entries above top, which a call has used up.
     */
    public void pop(int count) {
        int first = top == null ? 0 : top.stackIndex + 1;
        for (int i = first; i < first + count && i < stack.length; i++)
            if (stack[i] != null)
                stack[i].clearValue();
    }

    /**
     * Leaves the first of the count arguments on top, where the result of the call goes.
     */
    public void popArgs(int count) {
        top = stack[top.stackIndex - (count - 1)];
    }

    /**
     * Leaves the first of the argCount arguments on top and returns it.
     */
    public Operand popArgs() {
        popArgs(argCount);
        return top;
    }

    /**
     * Drops the count arguments starting at first, leaving the first slot on top.
     */
    public void discardArgs(int count, int first) {
        pop(count - 1);
        top = stack[first];
    }

    public void discard() {
        pop();
    }

    public Operand top() {
        return top;
    }

    public Operand topOperand() {
        return top;
    }

    public Operand peekOperand() {
        return top;
    }

    // -------------------- the arguments of the running call --------------------

    /**
     * The first of the argCount arguments of the running call.
     */
    public Operand firstArg() {
        if (callFirst >= 0)
            return stack[callFirst];
        int count = argCount > 0 ? argCount : 1;
        return stack[top.stackIndex - (count - 1)];
    }

    /**
     * The slot of the first argument of the running function call, or -1 outside a call.
     */
    public int callFirst = -1;

    /**
     * Readies a call of a function with count arguments on top of the stack: the slot of the
     * first argument, where the result goes, becomes the call's; a call without arguments gets a
     * new empty slot above the top. Returns the slot of the enclosing call, for endCall.
     */
    public int beginCall(int count) {
        int enclosing = callFirst;
        int first = (top == null ? 0 : top.stackIndex + 1) - count;
        for (int i = first; i < first + count; i++)
            calculateDue(stack[i]);
        if (count == 0) {
            Operand o = slot(first);
            o.clearValue();
            o.resetArray();
            o.sheet = null;
            o.func = null;
        }
        argCount = count;
        callFirst = first;
        return enclosing;
    }

    /**
     * Calculates the formula cells that are due in the area of a reference argument before the
     * function runs, as a calculation in the middle of the function's walk would take over the
     * iterators and the aggregates that the walk is using.
     */
    private void calculateDue(Operand arg) {
        if (!arg.isRange() && !arg.is3DRef())
            return;
        RangeIterator it = new RangeIterator();
        it.owner = this;
        it.init(arg);
        if (arg.sheet != null && !arg.is3DRef())
            it.lastRow = Math.min(it.lastRow, arg.sheet.getLastRowIndex());
        for (boolean more = it.first(); more; more = it.next())
            ;
    }

    /**
     * Ends the running call: its result, in the slot of the first argument, becomes the top.
     */
    public void endCall(int enclosing) {
        top = stack[callFirst];
        callFirst = enclosing;
        argCount = 0;
    }

    public Operand firstOperand() {
        return firstArg();
    }

    public Operand nextOperand() {
        return firstArg();
    }

    public Operand currentOperand() {
        return firstArg();
    }

    /**
     * The slot that receives the result of the running call: the first argument.
     */
    public Operand resultOperand() {
        return firstArg();
    }

    /**
     * The result of the running call, left as the top of the stack.
     */
    public Operand takeResult() {
        popArgs(argCount > 0 ? argCount : 1);
        return top;
    }

    /**
     * The first argument read as a number, or null when it is none; the error is then left in it.
     */
    public Operand numberOperand() {
        Operand first = firstArg();
        return first.coerceNumber(this) ? first : null;
    }

    public Operand numericArg() {
        return numberOperand();
    }

    /**
     * The first argument read as text, or null after an error.
     */
    public Operand textArg() {
        Operand first = firstArg();
        return first.checkText(this) ? first : null;
    }

    /**
     * Makes count the number of arguments of the running call and checks that none of them holds
     * an error; the first error found goes to the first argument.
     */
    public boolean checkArgs(int count) {
        argCount = count;
        Operand first = firstArg();
        for (Operand arg = first; arg != null && arg.stackIndex <= top.stackIndex; arg = arg.next) {
            arg.resolve(this);
            if (arg.isError()) {
                if (arg != first)
                    first.setErrorCode(arg.getErrorCode());
                return false;
            }
        }
        return true;
    }

    /**
     * As checkArgs, with the first count arguments, or as many as the call has, read as numbers;
     * the arguments after them are left as they are, for the function to read.
     */
    public boolean numericArgs(int count) {
        argCount = count;
        Operand first = firstArg();
        for (Operand arg = first; arg != null && arg.stackIndex <= top.stackIndex && arg.stackIndex < first.stackIndex + count; arg = arg.next) {
            if (!arg.coerceNumber(this)) {
                if (arg != first)
                    first.setErrorCode(arg.getErrorCode());
                return false;
            }
        }
        return true;
    }

    public boolean numberArgs(int count) {
        return numericArgs(count);
    }

    public boolean checkNumericArgs(int count) {
        return numericArgs(count);
    }

    /**
     * Ends a call of count arguments with error 3 (#VALUE!) in its first argument, unless an
     * argument holds an error already, which is then taken.
     */
    public void argError(int count) {
        argCount = count;
        Operand first = firstArg();
        short code = 3;
        for (Operand arg = first; arg != null && arg.stackIndex <= top.stackIndex; arg = arg.next)
            if (arg.isError()) {
                code = arg.getErrorCode();
                break;
            }
        first.setErrorCode(code);
    }

    public void setArgError(int count) {
        argError(count);
    }

    /**
     * Puts the error of the count arguments from first on in the first of them: the error that
     * one of them holds, else 3 (#VALUE!).
     */
    public void setArgError(int count, int first) {
        short code = 3;
        for (int i = first; i < first + count; i++)
            if (stack[i].isError()) {
                code = stack[i].getErrorCode();
                break;
            }
        stack[first].setErrorCode(code);
    }

    public void setError(int count, int first) {
        setArgError(count, first);
    }

    /**
     * Puts an entry holding error code on the stack, as a name token that finds no value leaves
     * one.
     */
    public void setError(short code) {
        pushError(code);
    }

    /**
     * Pushes a random number between 0 and 1.
     */
    public double nextRandom() {
        double r = random.nextDouble();
        push().setNumber(r);
        return r;
    }

    // -------------------- operators --------------------

    /**
     * Replaces the two top entries by the result of op on them, as numbers; an error of either
     * side is taken.
     */
    private void numeric(char op) {
        if (elementwise(() -> numeric(op)))
            return;
        resolveOperands();
        Operand right = pop();
        Operand left = top;
        if (!left.coerceNumber(this))
            return;
        if (!right.coerceNumber(this)) {
            left.setErrorCode(right.getErrorCode());
            return;
        }
        double a = left.number;
        double b = right.number;
        switch (op) {
        case '+':
            left.setNumber(a + b);
            break;
        case '-':
            left.setNumber(a - b);
            break;
        case '*':
            left.setNumber(a * b);
            break;
        case '/':
            if (b == 0.0)
                left.setErrorCode((short) 2);
            else
                left.setNumber(a / b);
            break;
        default:
            double p = Math.pow(a, b);
            if (Double.isNaN(p) || Double.isInfinite(p))
                left.setErrorCode((short) 6);
            else
                left.setNumber(p);
            break;
        }
    }

    /**
     * Reads the references of the two top entries while both are on the stack, as a cell that is
     * due is calculated on the stack above the top, where a popped entry would be written over.
     */
    private void resolveOperands() {
        top.resolve(this);
        stack[top.stackIndex - 1].resolve(this);
    }

    public void add() {
        numeric('+');
    }

    public void subtract() {
        numeric('-');
    }

    public void multiply() {
        numeric('*');
    }

    public void divide() {
        numeric('/');
    }

    public void power() {
        numeric('^');
    }

    public void negate() {
        if (elementwise(top.stackIndex, 1, i -> true, this::negate))
            return;
        if (top.coerceNumber(this))
            top.setNumber(-top.number);
    }

    public void percent() {
        if (elementwise(top.stackIndex, 1, i -> true, this::percent))
            return;
        if (top.coerceNumber(this))
            top.setNumber(top.number / 100.0);
    }

    /**
     * Joins the text of the two top entries.
     */
    public void concat() {
        if (elementwise(this::concat))
            return;
        resolveOperands();
        Operand right = pop();
        Operand left = top;
        left.resolve(this);
        right.resolve(this);
        if (left.isError())
            return;
        if (right.isError()) {
            left.setErrorCode(right.getErrorCode());
            return;
        }
        left.setString(left.getText() + right.getText());
    }

    /**
     * Compares the two top entries and leaves the boolean that test gives for the comparison.
     * Numbers sort before text and text before booleans; text compares without case.
     */
    private void compare(int test) {
        if (elementwise(() -> compare(test)))
            return;
        resolveOperands();
        Operand right = pop();
        Operand left = top;
        left.resolve(this);
        right.resolve(this);
        if (left.isError())
            return;
        if (right.isError()) {
            left.setErrorCode(right.getErrorCode());
            return;
        }
        int c;
        int lr = rank(left);
        int rr = rank(right);
        if (lr != rr)
            c = lr < rr ? -1 : 1;
        else if (left.isText() || right.isText())
            c = left.getText().compareToIgnoreCase(right.getText());
        else
            c = Double.compare(left.number, right.number);
        boolean b;
        switch (test) {
        case 0:
            b = c < 0;
            break;
        case 1:
            b = c <= 0;
            break;
        case 2:
            b = c == 0;
            break;
        case 3:
            b = c >= 0;
            break;
        case 4:
            b = c > 0;
            break;
        default:
            b = c != 0;
            break;
        }
        left.setBool(b);
    }

    /**
     * In an array formula, or where either entry is an array, runs the operator op on each pair
     * of values of the two top entries when either holds more than one, a single row or column
     * being repeated across the other; the two entries become one array of the results. False,
     * with nothing done, when both hold one value.
     */
    private boolean elementwise(Runnable op) {
        Operand right = top;
        Operand left = stack[right.stackIndex - 1];
        if (!arrayMode && !left.isArray() && !right.isArray() || left.isScalar() && right.isScalar())
            return false;
        int rows = Math.max(left.getRowCount(), right.getRowCount());
        int cols = Math.max(left.getColCount(), right.getColCount());
        CellGrid a = left.loadCache() ? left.rangeData : null;
        CellGrid b = right.loadCache() ? right.rangeData : null;
        CellGrid grid = new CellGrid();
        grid.resize(rows, cols);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                push().assignFrom(element(left, a, r, c));
                push().assignFrom(element(right, b, r, c));
                op.run();
                grid.get(r, c).assignFrom(pop());
            }
        pop();
        left.resetArray();
        left.clearValue();
        left.sheet = null;
        left.array = grid;
        left.kind = Operand.ARRAY;
        return true;
    }

    /**
     * In an array formula, or where an entry is an array, runs op once for each place of the
     * values of the count entries from the slot first on, where lifted tells, by the argument's
     * number from 1, that an entry takes one value and holds several: such an entry takes the
     * value at that place, a single row or column standing for every row or column. The first
     * entry becomes the array of the results. False, with nothing done, when no entry is lifted.
     */
    public boolean elementwise(int first, int count, java.util.function.IntPredicate lifted, Runnable op) {
        int rows = 0, cols = 0;
        Operand[] args = new Operand[count];
        CellGrid[] values = new CellGrid[count];
        boolean any = arrayMode;
        for (int i = 0; !any && i < count; i++)
            any = stack[first + i].isArray();
        for (int i = 0; any && i < count; i++) {
            args[i] = new Operand(this, null);
            args[i].copyFrom(stack[first + i]);
            if (!args[i].isScalar() && (arrayMode || args[i].isArray()) && lifted.test(i + 1)) {
                values[i] = args[i].loadCache() ? args[i].rangeData : new CellGrid();
                rows = Math.max(rows, args[i].getRowCount());
                cols = Math.max(cols, args[i].getColCount());
            }
        }
        if (rows == 0)
            return false;
        CellGrid grid = new CellGrid();
        grid.resize(rows, cols);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                for (int i = 0; i < count; i++) {
                    Operand o = stack[first + i];
                    o.copyFrom(args[i]);
                    if (values[i] != null) {
                        o.resetArray();
                        o.kind = Operand.VALUE;
                        o.sheet = null;
                        o.assignFrom(element(args[i], values[i], r, c));
                    }
                }
                top = stack[first + count - 1];
                op.run();
                stack[first].resolve(this);
                grid.get(r, c).assignFrom(stack[first]);
            }
        Operand result = stack[first];
        result.resetArray();
        result.clearValue();
        result.sheet = null;
        result.array = grid;
        result.kind = Operand.ARRAY;
        top = result;
        return true;
    }

    /**
     * The value at row, col of the values grid of entry o, a single row or column standing for
     * every row or column; #N/A past the end of the grid, the entry itself where it has no grid.
     */
    private static CellValue element(Operand o, CellGrid values, int row, int col) {
        if (values == null) {
            if (!o.isError())
                o.setErrorCode((short) 3);
            return o;
        }
        if (values.getRows() == 1)
            row = 0;
        if (values.getColumns() == 1)
            col = 0;
        if (row < values.getRows() && col < values.getColumns())
            return values.get(row, col);
        CellValue missing = new CellValue();
        missing.setErrorCode((short) 7);
        return missing;
    }

    private static int rank(CellValue v) {
        if (v.isText())
            return 1;
        if (v.isBool())
            return 2;
        return 0;
    }

    public void lessThan() {
        compare(0);
    }

    public void lessEqual() {
        compare(1);
    }

    public void equal() {
        compare(2);
    }

    public void greaterEqual() {
        compare(3);
    }

    public void greaterThan() {
        compare(4);
    }

    public void notEqual() {
        compare(5);
    }

    /**
     * Replaces the two top references by the area that both cover; error 1 (#NULL!) when they
     * do not meet.
     */
    public void intersect() {
        Operand right = pop();
        Operand left = top;
        if (!left.isRange() || !right.isRange() || left.sheet != right.sheet) {
            referenceError(left, right);
            return;
        }
        int r1 = Math.max(left.row1, right.row1);
        int c1 = Math.max(left.col1, right.col1);
        int r2 = Math.min(left.row2, right.row2);
        int c2 = Math.min(left.col2, right.col2);
        if (r1 > r2 || c1 > c2) {
            left.kind = Operand.VALUE;
            left.setErrorCode((short) 1);
            return;
        }
        setArea(left, left.sheet, r1, c1, r2, c2);
    }

    /**
     * Replaces the two top references by the smallest area that holds both.
     */
    public void range() {
        Operand right = pop();
        Operand left = top;
        if (!left.isRange() || !right.isRange() || left.sheet != right.sheet) {
            referenceError(left, right);
            return;
        }
        setArea(left, left.sheet, Math.min(left.row1, right.row1), Math.min(left.col1, right.col1),
                Math.max(left.row2, right.row2), Math.max(left.col2, right.col2));
    }

    /**
     * Ends a reference operator whose operands are not two references to one sheet with an error
     * in left: the error of the first operand that is no reference, as in arithmetic, else 3
     * (#VALUE!).
     */
    private static void referenceError(Operand left, Operand right) {
        Operand value = left.isRange() ? right : left;
        short code = value.isError() ? value.getErrorCode() : 3;
        left.kind = Operand.VALUE;
        left.setErrorCode(code);
    }

    public void rangeOperator() {
        range();
    }

    /**
     * Replaces the two top references by one to the areas of both, each taken as it is.
     */
    public void union() {
        RangeSet areas = stack[top.stackIndex - 1].getRangeSet();
        areas.addAll(top.getRangeSet());
        range();
        if (top.isRange()) {
            top.kind = MULTI_AREA;
            top.areas = areas;
        }
    }

    /**
     * Pushes the empty value of an argument that was left out.
     */
    public void missingArg() {
        push();
    }

    // -------------------- references --------------------

    private static void setArea(Operand o, SheetImpl sheet, int r1, int c1, int r2, int c2) {
        o.sheet = sheet;
        o.row1 = r1;
        o.col1 = c1;
        o.row2 = r2;
        o.col2 = c2;
        o.kind = (r1 == r2 && c1 == c2) ? CELL : AREA;
    }

    public void pushCellRef(SheetImpl sheet, int row, int col) {
        setArea(push(), sheet, row, col, row, col);
    }

    /**
     * A reference to the cell at row, col of sheet, a position the caller has already made
     * relative to the cell being evaluated.
     */
    public void pushRelCellRef(SheetImpl sheet, int row, int col) {
        pushCellRef(sheet, row, col);
    }

    public void pushRef(int row, boolean relRow, short col, boolean relCol) {
        int r = relRow ? (row + baseRow) & 0xfffff : row;
        int c = relCol ? (col + baseCol) & 0x3fff : col;
        pushCellRef(sheet, r, c);
    }

    /**
     * As pushRef, with the cell read at once.
     */
    public void pushRelRef(int row, boolean relRow, short col, boolean relCol) {
        pushRef(row, relRow, col, relCol);
        top.resolve(this);
    }

    public void evalRef(int row, boolean relRow, short col, boolean relCol) {
        pushRelRef(row, relRow, col, relCol);
    }

    public void pushAreaRef(int row1, int col1, int row2, int col2) {
        pushSheetAreaRef(sheet, row1, col1, row2, col2);
    }

    /**
     * As pushAreaRef, with a single cell read at once.
     */
    public void pushAreaValue(int row1, int col1, int row2, int col2) {
        pushSheetAreaValue(sheet, row1, col1, row2, col2);
    }

    public void evalAreaRef(int row1, int col1, int row2, int col2) {
        pushAreaRef(row1, col1, row2, col2);
    }

    public void pushSheetAreaRef(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        setArea(push(), sheet, row1, col1, row2, col2);
    }

    public void pushSheetAreaValue(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        pushSheetAreaRef(sheet, row1, col1, row2, col2);
        if (top.isSingle())
            top.resolve(this);
    }

    public void evalSheetAreaRef(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        pushSheetAreaRef(sheet, row1, col1, row2, col2);
    }

    public void evalSheetAreaValue(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        pushSheetAreaValue(sheet, row1, col1, row2, col2);
    }

    /**
     * A reference to the same area on the sheets firstSheet to lastSheet of book.
     */
    public void push3DArea(Workbook book, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) {
        Operand o = push();
        setArea(o, book.getSheetAt(firstSheet), row1, col1, row2, col2);
        o.firstSheet = firstSheet;
        o.lastSheet = lastSheet;
        if (firstSheet != lastSheet)
            o.kind = AREA_3D;
    }

    public void eval3DArea(Workbook book, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) {
        push3DArea(book, firstSheet, row1, col1, lastSheet, row2, col2);
    }

    public void pushAreaRef(Workbook book, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) {
        push3DArea(book, firstSheet, row1, col1, lastSheet, row2, col2);
    }

    public void pushAreaValue(Workbook book, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) {
        push3DArea(book, firstSheet, row1, col1, lastSheet, row2, col2);
        if (top.isSingle())
            top.resolve(this);
    }

    /**
     * Pushes a reference to span rows of column col from row on (one cell for a span of 1) of
     * the sheet with index sheet; a single cell is read at once.
     */
    public void evalArrayBase(int sheet, int col, int row, int span) {
        pushSheetAreaValue(book.getSheetAt(sheet), row, col, row + Math.max(span, 1) - 1, col);
    }

    /**
     * Pushes the value that evalOffset reads.
     */
    public void evalCall(int sheet, int row) {
        CellValue v = evalOffset(sheet, row);
        Operand o = push();
        if (v != null)
            o.assignFrom(v);
    }

    /**
     * The value that a reference to span rows of column col from row on gives the cell being
     * evaluated: the single cell, or the cell of the range in the row of the evaluated cell.
     * Null when the range has no cell in that row or the cell is empty.
     */
    public CellValue evalRange(int sheet, int col, int row, int span) {
        int r = span > 1 ? baseRow : row;
        if (r < row || r > row + Math.max(span, 1) - 1)
            return null;
        return cellValue(sheet, r, col);
    }

    /**
     * As evalRange, when the value is a number; null otherwise.
     */
    public CellValue evalRangeNumeric(int sheet, int col, int row, int span) {
        CellValue v = evalRange(sheet, col, row, span);
        return v != null && v.isNumber() ? v : null;
    }

    /**
     * The value of the cell at row, in the column of the cell being evaluated, of the sheet with
     * index sheet; null when the cell is empty.
     */
    public CellValue evalOffset(int sheet, int row) {
        return cellValue(sheet, row, baseCol);
    }

    public CellValue evalOffsetNumeric(int sheet, int row) {
        CellValue v = evalOffset(sheet, row);
        return v != null && v.isNumber() ? v : null;
    }

    private CellValue cellValue(int sheet, int row, int col) {
        RangeIterator it = areaIterator;
        it.init(book != null ? book.getSheetAt(sheet) : null, row, col, row, col);
        return it.first() && !it.value.isEmpty() ? it.value : null;
    }

    // -------------------- names --------------------

    /**
     * True while the formula of name is being worked out, as isEvaluating.
     */
    public boolean isLoaded(DefinedName name) {
        return isEvaluating(name);
    }

    /**
     * True while the formula of name is being evaluated, so that a name that refers to itself
     * is caught.
     */
    public boolean isEvaluating(DefinedName name) {
        return activeNames.containsKey(name);
    }

    /**
     * Works out the formula of name, read on sheet from the cell being evaluated, and pushes its
     * value; asValue reads a reference to one cell at once.
     */
    public void resolveName(DefinedName name, SheetImpl sheet, boolean asValue) {
        Operand o = push();
        activeNames.put(name, name);
        try {
            evaluateFormula((ArrayFormula) name.getBody(), sheet, baseRow, baseCol);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            activeNames.remove(name);
        }
        Operand v = current.value;
        o.copyFrom(v);
        if (o.isRange() && o.sheet == null)
            o.sheet = sheet;
        if (asValue)
            o.resolve(this);
    }

    /**
     * Whether the filter of sheet takes in row: the filter is on and row lies in its range below
     * the header row, as AutoFilter.isFiltered tells where the sheet is painted. The range, the
     * sheet's _FilterDatabase name, is read by an evaluator of its own, since evalCell does not
     * nest in a recalculation.
     */
    boolean isFilteredRow(SheetImpl sheet, int row) {
        DefinedName name = sheet.hasAutoFilter() && sheet.isFiltering()
                ? sheet.workbook.findRef(DefinedName.builtInName(13), sheet) : null;
        if (name == null || name.getBody() == null)
            return false;
        Evaluator evaluator = engine.acquire();
        evaluator.context = context;
        try {
            evaluator.evaluateFormula((ArrayFormula) name.getBody(), name.sheet != null ? name.sheet : sheet, 0, 0);
            Operand range = evaluator.current.value;
            return range.isRange() && row > range.row1 && row <= range.row2;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            engine.returnEvaluator(evaluator);
        }
    }

    // -------------------- the workbook --------------------

    public Workbook getWorkbook() {
        return book;
    }

    public Workbook getBook() {
        return book;
    }

    public Workbook book() {
        return book;
    }

    public Workbook currentBook() {
        return book;
    }

    public Workbook getDefaultBook() {
        return book;
    }

    /**
     * True while the cells of an array formula are evaluated one by one.
     */
    public boolean inArrayFormula() {
        return arrayMode;
    }

    // -------------------- running --------------------

    /**
     * Runs the tokens from nextToken on until none is left.
     */
    /**
     * Runs the tokens from nextToken on until none is left. With no token to run and a current
     * cell, runs the queue of cells from that cell on instead: each cell that is due is
     * calculated, and currentCell follows the run so that an interrupted run can resume there.
     */
    public void run() throws InterruptedException {
        if (nextToken == null && currentCell != null) {
            for (SheetCell cell = currentCell; cell != null; cell = cell.nextCell) {
                currentCell = cell;
                if (trackProgress)
                    engine.ctx.checkInterrupted();
                calculateIfDue(cell);
            }
            currentCell = null;
            return;
        }
        while (nextToken != null) {
            FormulaToken token = nextToken;
            token.apply(this);
            // A reference of the array class gives the array of its values, unless a reference
            // operator (intersection 15, union 16, range 17) takes it.
            if (token.getOperandType2() == 96 && top != null && top.kind == Operand.AREA
                    && (token.getArgIndex() < 15 || token.getArgIndex() > 17)) {
                top.array = top.valuesGrid();
                top.makeArray();
            }
        }
    }

    /**
     * Calculates cell when its value is not current for the revision of this run; a cell whose
     * formula is being evaluated keeps the value it has, so a circular reference reads the value
     * of the last pass.
     */
    public void calculateIfDue(SheetCell cell) throws InterruptedException {
        if (cell.format != null && cell.evaluating && context != null)
            context.circular = true;
        if (cell.format != null && !cell.evaluating && cell.calcRevision <= revision)
            calculate(cell);
    }

    /**
     * Evaluates the formula of cell and stores the value in the cell. A value that differs from
     * the one the cell held, a number by more than the context's iteration change, asks the
     * context for another pass over the circular cells.
     */
    public void calculate(SheetCell cell) throws InterruptedException {
        cell.evaluating = true;
        boolean savedMode = arrayMode;
        try {
            arrayMode = cell.format.isActive();
            evaluateFormula(cell.format, cell.sheet, cell.row, cell.col);
            Operand value = current.value;
            if (!value.isScalar() && (arrayMode || value.isArray())) {
                // Each cell of an array formula takes the value at its place in the block; the
                // cell of another formula takes the first value of an array.
                int row = 0, col = 0;
                if (arrayMode) {
                    BaseCellPtg base = (BaseCellPtg) cell.format.head;
                    row = cell.row - base.firstRow;
                    col = cell.col - base.firstCol;
                }
                CellGrid values = value.loadCache() ? value.rangeData : null;
                CellValue v = element(value, values, row, col);
                value.resetArray();
                value.kind = Operand.VALUE;
                value.assignFrom(v);
            }
            int savedRow = baseRow, savedCol = baseCol;
            baseRow = cell.row;
            baseCol = cell.col;
            value.resolve(this);
            baseRow = savedRow;
            baseCol = savedCol;
            // A formula that gives the value of an empty cell gives 0.
            if (value.isEmpty())
                value.setNumber(0.0);
            boolean changed = cell.getType() != value.type || cell.isString()
                    ? !value.isText() || !value.text.toString().equals(cell.stringValue)
                    : Math.abs(cell.number - value.number) > (context != null ? context.iterDelta : 0.0);
            cell.setValue(value);
            cell.calcRevision = 65535;
            if (changed && context != null)
                context.changed = true;
        } finally {
            arrayMode = savedMode;
            cell.evaluating = false;
        }
    }

    public void resume() throws InterruptedException {
        run();
    }

    /**
     * Evaluates formula for the cell at row, col of sheet; the result, a value or a reference,
     * goes to current.value.
     */
    public void evaluateFormula(ArrayFormula formula, SheetImpl sheet, int row, int col) throws InterruptedException {
        SheetImpl savedSheet = this.sheet;
        Workbook savedBook = book;
        int savedRow = baseRow;
        int savedCol = baseCol;
        this.sheet = sheet;
        book = sheet != null ? sheet.workbook : null;
        baseRow = row;
        baseCol = col;
        Operand below = top;
        FormulaToken savedToken = nextToken;
        try {
            nextToken = formula.head;
            run();
            if (top != null && top != below)
                current.value.copyFrom(top);
            else
                current.value.clearValue();
        } finally {
            top = below;
            nextToken = savedToken;
            this.sheet = savedSheet;
            book = savedBook;
            baseRow = savedRow;
            baseCol = savedCol;
        }
    }

    /**
     * Evaluates the formula of cell and stores the result in the cell.
     */
    public void evaluateCell(SheetCell cell) throws InterruptedException {
        SheetCell saved = currentCell;
        currentCell = cell;
        try {
            calculate(cell);
        } finally {
            currentCell = saved;
        }
    }

    // -------------------- walking the arguments --------------------

    /**
     * Hands each number among the count arguments from first on to take: plain numbers, and the
     * numbers in referenced areas and in arrays. Stops at the first error, which goes to the
     * first argument, and returns false then.
     */
    private boolean eachNumber(int first, int count, java.util.function.DoubleConsumer take) {
        Operand target = stack[first];
        for (int i = first; i < first + count; i++) {
            Operand arg = stack[i];
            if (arg.isRange() || arg.is3DRef()) {
                RangeIterator it = cellIter;
                it.init(arg);
                for (boolean more = it.first(); more; more = it.next()) {
                    if (it.value.isError()) {
                        target.setErrorCode(it.value.getErrorCode());
                        return false;
                    }
                    if (it.value.isNumber())
                        take.accept(it.value.number);
                }
            } else if (arg.isArray() && arg.array != null) {
                // read from the grid and size the walk began with, as take may write its
                // results into the grid of the first argument
                CellGrid grid = arg.array;
                int rows = grid.getRows(), columns = grid.getColumns();
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < columns; c++) {
                        CellValue v = grid.getCell(r, c);
                        if (v == null)
                            continue;
                        if (v.isError()) {
                            target.setErrorCode(v.getErrorCode());
                            return false;
                        }
                        if (v.isNumber())
                            take.accept(v.number);
                    }
            } else if (arg.isError()) {
                target.setErrorCode(arg.getErrorCode());
                return false;
            } else if (!arg.isEmpty()) {
                if (!arg.coerceNumber(this)) {
                    target.setErrorCode(arg.getErrorCode());
                    return false;
                }
                take.accept(arg.number);
            }
        }
        return true;
    }

    /**
     * Runs acc over the numbers of the count arguments from first on, and lets it write its
     * result to the first argument.
     */
    private void accumulate(Accumulator acc, int count, int first) {
        acc.reset();
        if (eachNumber(first, count, acc::accumulate))
            acc.finish(stack[first]);
    }

    /**
     * Runs f over the count arguments from first on: references cell by cell, other arguments
     * as they are. The result goes to the first argument.
     */
    private void walk(CellFunc f, int count, int first) {
        f.reset();
        for (int i = first; i < first + count; i++) {
            Operand arg = stack[i];
            if (arg.isRange() || arg.is3DRef()) {
                RangeIterator it = cellIter;
                it.init(arg);
                for (boolean more = it.first(); more; more = it.next())
                    f.accumulateCell(null, it.value);
            } else
                f.accumulateRef(this, arg);
        }
        f.finish(stack[first]);
    }

    /**
     * Runs function, a value-by-value function (LruCache), over the count arguments from first
     * on: references cell by cell, arrays value by value, other arguments as they are. The result
     * goes to the first argument.
     */
    public void aggregate(Object function, int count, int first, boolean references) {
        LruCache f = (LruCache) function;
        f.reset();
        for (int i = first; i < first + count; i++) {
            Operand arg = stack[i];
            if (arg.isRange() || arg.is3DRef()) {
                RangeIterator it = cellIter;
                it.init(arg);
                for (boolean more = it.first(); more; more = it.next())
                    f.accumulate(engine.ctx, it.value);
            } else if (arg.isArray()) {
                for (int r = 0; r < arg.array.getRows(); r++)
                    for (int c = 0; c < arg.array.getColumns(); c++)
                        f.accumulate(engine.ctx, arg.array.get(r, c));
            } else
                f.evaluate(this, arg);
        }
        f.finish(stack[first]);
    }

    /**
     * As aggregate, over the arguments from first to last.
     */
    public void forEachValue(Object function, int first, int last, boolean references) {
        aggregate(function, last - first + 1, first, references);
    }

    public void forEachNumber(Accumulator acc, int last, int first) {
        accumulate(acc, last - first + 1, first);
    }

    public void walkValues(Accumulator acc, int count, int first) {
        accumulate(acc, count, first);
    }

    public void runAccumulator(Accumulator acc, int count, int first) {
        accumulate(acc, count, first);
    }

    public void evaluateArgs(Accumulator acc, int count, int first) {
        accumulate(acc, count, first);
    }

    public void runOp(Accumulator acc, int count, int first) {
        accumulate(acc, count, first);
    }

    public void visitArgs(Accumulator acc, int count, int first) {
        accumulate(acc, count, first);
    }

    public void iterate(Accumulator acc, int count, int first) {
        accumulate(acc, count, first);
    }

    public void scan(Accumulator acc, int last, int first) {
        accumulate(acc, last - first + 1, first);
    }

    public void iterate(CellFunc f, int count, int first, boolean references) {
        walk(f, count, first);
    }

    public void walkCells(CellFunc f, int count, int first, boolean references) {
        walk(f, count, first);
    }

    public void evaluateArgs(CellFunc f, int count, int first, boolean references) {
        walk(f, count, first);
    }

    public void runAccumulator(CellFunc f, int count, int first, boolean references) {
        walk(f, count, first);
    }
}
