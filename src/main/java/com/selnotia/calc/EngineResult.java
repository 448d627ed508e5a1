package com.selnotia.calc;

import com.selnotia.formula.Operand;
import com.selnotia.spreadsheet.Cell;
import com.selnotia.spreadsheet.CellRange;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.Sheet2;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;
import com.selnotia.util.FormulaException;
import com.selnotia.util.FormulaInput;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TypedList;
import com.selnotia.util.Value;
import com.selnotia.util.ValueBase;

/**
 * The result of a formula as the formula engine worked it out: a value, or a reference to cells
 * of a sheet. The cells are those of the sheet of the same number in the book that the formula
 * was evaluated for.
 */
public class EngineResult implements CellRange, ValueBase, Value
{
    private final Operand value;
    private final Sheet2 book;

    public EngineResult(Operand value, Sheet2 book)
    {
        this.value = value;
        this.book = book;
    }

    /**
     * The result of the engine.
     */
    public Operand getValue()
    {
        return value;
    }

    /**
     * The value of the result.
     */
    public CellValue getData()
    {
        return value;
    }

    /**
     * Whether the value is a number or a boolean other than 0.
     */
    public boolean toBoolean(Object options)
    {
        return value.isTrue();
    }

    /**
     * A result belongs to no shared object.
     */
    public SharedConst getOwner()
    {
        return null;
    }

    public void dispose()
    {
        value.clear();
    }

    /**
     * A result changes with each evaluation, so a copy never shares it.
     */
    public boolean canShare(CopyInfo ctx)
    {
        return false;
    }

    public Const shareCopy(CopyInfo ctx)
    {
        return value.clone(ctx);
    }

    public Const shareWith(SharedConst owner, CopyInfo ctx)
    {
        return value.clone(ctx);
    }

    public Const newInstance(CopyInfo ctx)
    {
        return value.newInstance(ctx);
    }

    public void assignTo(Value target, CopyInfo ctx)
    {
        target.copy(this, ctx);
    }

    /**
     * Takes the value of the source; a result takes its references too.
     */
    public void copy(Value source, CopyInfo ctx)
    {
        if (source instanceof EngineResult)
            value.copyFrom(((EngineResult) source).value);
        else
            value.assignFrom(source.getData());
    }

    private String text()
    {
        TextBuffer out = new TextBuffer();
        value.format(out, value.engineContext, null);
        return out.toString();
    }

    public void appendTo(MutableCharBuffer buffer)
    {
        buffer.appendString(text());
    }

    /**
     * Makes this result the same as the other.
     */
    public void attach(CellRange other)
    {
        value.copyFrom(((EngineResult) other).value);
    }

    public void clearAll()
    {
        value.clear();
    }

    /**
     * The cell at row, col of the sheet referred to, or null.
     */
    private Cell cellAt(int row, int col)
    {
        SheetDrawing sheet = getSheetDrawing();
        return sheet == null ? null : sheet.getCell(row, col);
    }

    private boolean counts(int row, int col, boolean visibleOnly, boolean valuesOnly)
    {
        Cell cell = cellAt(row, col);
        if (visibleOnly && cell != null && cell.isHidden())
            return false;
        return !valuesOnly || cell != null && !cell.isEmpty();
    }

    /**
     * The number of cells referred to; with visibleOnly the hidden ones are passed over, with
     * valuesOnly the empty ones. A value counts as one cell.
     */
    public int countCells(boolean visibleOnly, boolean valuesOnly)
    {
        if (!value.isReference())
            return valuesOnly && value.isEmpty() ? 0 : 1;
        int count = 0;
        for (int row = value.getFirstRow(); row <= value.getLastRow(); row++)
            for (int col = value.getFirstCol(); col <= value.getLastCol(); col++)
                if (counts(row, col, visibleOnly, valuesOnly))
                    count++;
        return count;
    }

    /**
     * The index-th of the cells that countCells counts, as a reference to that cell; null past
     * the last.
     */
    public ValueBase formatPart(int index, boolean visibleOnly, boolean valuesOnly)
    {
        if (!value.isReference())
            return index == 0 ? this : null;
        for (int row = value.getFirstRow(); row <= value.getLastRow(); row++)
            for (int col = value.getFirstCol(); col <= value.getLastCol(); col++)
                if (counts(row, col, visibleOnly, valuesOnly) && index-- == 0) {
                    Operand part = new Operand(value.evaluator, value.engineContext);
                    part.setCellRef(value.getSheet(), row, col);
                    return new EngineResult(part, book);
                }
        return null;
    }

    /**
     * The number of areas referred to; a value is one.
     */
    public int getCount()
    {
        return value.isReference() ? value.getRangeSet().size() : 1;
    }

    public int getFirstRow()
    {
        return value.getFirstRow();
    }

    /**
     * The kind of the result: a value, a cell, an area, several areas, an array or a name.
     */
    public int getFlags()
    {
        return value.kind;
    }

    public int getLastRow()
    {
        return value.getLastRow();
    }

    public RangeList getList()
    {
        RangeList list = new RangeList(value.engineContext);
        RangeSet ranges = value.getRangeSet();
        for (int i = 0; i < ranges.size(); i++) {
            CellRange2 range = ranges.get(i);
            list.add(new CellRange3(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
        }
        return list;
    }

    public CellRange3 getSpan()
    {
        return new CellRange3(value.getFirstRow(), value.getFirstCol(), value.getLastRow(), value.getLastCol());
    }

    /**
     * The value as text, at the first cell of the result.
     */
    public FormulaInput getText()
    {
        return new FormulaInput(text(), value.getFirstRow(), value.getFirstCol());
    }

    /**
     * The sheet of the cells referred to, in the book; null for a value.
     */
    public SheetDrawing getSheetDrawing()
    {
        if (book == null || value.getSheet() == null)
            return null;
        int number = value.getSheet().getSheetNumber();
        return number < book.getSheetCount() ? book.getSheet(number) : null;
    }

    /**
     * The value as formula text, which tells its type: a text in quotes, any other value as it is
     * written.
     */
    public FormulaInput getValueType()
    {
        String text = text();
        if (value.isText())
            text = '"' + text.replace("\"", "\"\"") + '"';
        return new FormulaInput(text, value.getFirstRow(), value.getFirstCol());
    }

    public boolean isBlank()
    {
        return value.isEmpty() && !value.isReference();
    }

    /**
     * Whether the result refers to a single cell; range is set to it then.
     */
    public boolean isCellRef(CellRange3 range)
    {
        if (!value.isCell())
            return false;
        range.setRows(value.getFirstRow(), value.getFirstRow());
        range.setColumns(value.getFirstCol(), value.getFirstCol());
        return true;
    }

    public boolean isEmpty()
    {
        return value.isEmpty();
    }

    /**
     * Whether any of the values was true (flag) or false (!flag).
     */
    public boolean isFlagged(boolean flag)
    {
        return flag ? value.anyTrue : value.anyFalse;
    }

    /**
     * Whether the single cell referred to is hidden.
     */
    public boolean isHidden()
    {
        Cell cell = value.isCell() ? cellAt(value.getFirstRow(), value.getFirstCol()) : null;
        return cell != null && cell.isHidden();
    }

    public boolean isLinked()
    {
        return value.isReference();
    }

    public boolean isNumeric()
    {
        return value.isNumber();
    }

    public boolean isWrapped()
    {
        return value.isArray();
    }

    public boolean isMarked()
    {
        return value.marks != null;
    }

    public boolean hasFlag(int flag)
    {
        return (value.kind & flag) != 0;
    }

    /**
     * Fails for a number that is not finite.
     */
    public void setNumber(double number) throws FormulaException
    {
        if (Double.isNaN(number) || Double.isInfinite(number))
            throw new FormulaException("eNum");
        value.setNumber(number);
    }

    public void setText(String text)
    {
        value.setText(text);
    }

    public void setTextBuffer(MutableCharBuffer buffer)
    {
        value.setText(buffer.toString());
    }

    /**
     * Puts the parts of the result into the list from the index on.
     */
    public void writeTo(TypedList list, int index, boolean visibleOnly, boolean valuesOnly)
    {
        int count = countCells(visibleOnly, valuesOnly);
        for (int i = 0; i < count; i++)
            list.insertAt(formatPart(i, visibleOnly, valuesOnly), index + i);
    }

    public boolean containsRange(CellRange3 span)
    {
        return value.isReference() && span.getFirstRow() >= value.getFirstRow()
                && span.getLastRow() <= value.getLastRow() && span.getFirstCol() >= value.getFirstCol()
                && span.getLastCol() <= value.getLastCol();
    }
}
