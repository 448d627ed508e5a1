package com.selnotia.formula;

import com.selnotia.ss.AreaList;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CellRow;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Worksheet;
import com.selnotia.util.ValueMatrix;
import com.selnotia.util.Variant;

/**
 * Function-call token for function 4. It sums its argCount operands straight from the value stack.
 */
public class SumRangeToken extends FuncCallPtg
{

    public SumRangeToken(int args, int flags)
    {
        super(FuncInfo.getFunc(4), args, (short)66, flags);
    }

    @Override
    public Ptg copy(CopyContext context)
    {
        return new SumRangeToken(argCount, getFlags());
    }

    @Override
    public void emit(EvalContext context)
    {
        context.nextPtg = next;
        context.error = 0;
        double sum = 0.0D;
        int stackSize = argCount;
        // top is moved back to the first operand, which later receives the result. For example,
        // with top index 10 and 3 arguments, slots 8, 9 and 10 are read and slot 8 holds the
        // answer.
        ValueStack stack = context.top = context.slots[(context.top.index - stackSize) + 1];
        // an error stops the scan; the operands not yet consumed are dropped below
        scan:
        do
        {
            switch(stack.type)
            {
            case 1: // '\001'
                sum += stack.number;
                break;

            case 5: // '\005'
            {
                Worksheet sheet = stack.sheet;
                if(sheet == null)
                {
                    context.error = 4;
                    break scan;
                }
                // For a single cell, a number adds to the sum, an error stops the scan, and a
                // boolean counts only with includeLogical. Text and blank cells are ignored.
                Cell cell = sheet.getCell(stack.getFirstRow(), stack.getFirstCol());
                if(cell != null)
                {
                    if(cell.isNumber())
                    {
                        sum += cell.number;
                        break;
                    }
                    if(cell.isError())
                    {
                        context.error = cell.getErrorCode();
                        break scan;
                    }
                    if(context.options.includeLogical && cell.isBoolean())
                        sum += cell.number;
                }
                break;
            }

            case 6: // '\006'
            {
                Worksheet sheet = stack.sheet;
                if(sheet == null)
                {
                    context.error = 4;
                    break scan;
                }
                // sumRange reports cell errors only through context.error, so the error is checked
                // after the call.
                sum += sumRange(context, sheet, stack.getFirstRow(), stack.getFirstCol(), stack.getLastRow(), stack.getLastCol());
                if(context.error != 0)
                    break scan;
                break;
            }

            case 7: // '\007'
            {
                AreaList sheetPtgs = stack.areas;
                // All areas are summed before the error is checked. An error from an early area
                // therefore does not stop the later ones.
                for(int i = 0; i < sheetPtgs.size(); i++)
                {
                    CellArea area = sheetPtgs.get(i);
                    sum += sumRange(context, sheetPtgs.sheet, area.firstRow(), area.firstCol(), area.lastRow(), area.lastCol());
                }
                if(context.error != 0)
                    break scan;
                break;
            }

            case 8: // '\b'
                // The same rectangle is summed on every sheet of the span.
                for(int r = stack.firstSheet; r <= stack.lastSheet; r++)
                    sum += sumRange(context, stack.book.getSheet(r), stack.getFirstRow(), stack.getFirstCol(), stack.getLastRow(), stack.getLastCol());
                if(context.error != 0)
                    break scan;
                break;

            case 9: // '\t'
            case 10: // '\n'
            {
                ValueMatrix refs = stack.getMatrix();
                int rows = refs.getRowCount();
                int cols = refs.getColumnCount();
                for(int i = 0; i < rows; i++)
                {
                    Variant row[] = refs.getRow(i);
                    for(int j = 0; j < cols; j++)
                    {
                        Variant item = row[j];
                        // Array items count only when they are numbers. Text and booleans are
                        // skipped, and an error stops the scan.
                        if(item.isNumber())
                            sum += item.number;
                        else
                        if(item.isError())
                        {
                            context.error = item.getErrorCode();
                            break scan;
                        }
                    }
                }
                break;
            }

            default:
                // Other operand types are coerced with toNumber. On failure the operand's own
                // error is used, or code 3 if it has none.
                if(stack.toNumber(context))
                {
                    sum += stack.number;
                    break;
                }
                context.error = stack.isError() ? stack.getErrorCode() : (short)3;
                break scan;
            }
            if(--stackSize == 0)
                break;
            stack = stack.next;
        } while(true);
        // stackSize is still positive only after an early break. The first slot then holds the
        // error and the unread operands are discarded.
        if(stackSize > 0)
        {
            context.top.setError(context.error);
            context.discard(stackSize);
        } else
        {
            context.top.setNumber(sum);
        }
    }

    @Override
    public void serialize(BiffWriter writer)
    {
        writer.writeTokenCode(getPtgType());
        writer.writeByte((int)(byte)argCount);
        // The argument count byte is followed by function index 4.
        writer.writeShort(4);
    }

    /**
     * Sums numbers in the rectangle, with lastRow clamped to the sheet's maximum row and missing
     * rows skipped. Only the first cell error is kept, and summing continues after it.
     */
    private final double sumRange(EvalContext context, Worksheet sheet, int firstRow, int firstCol, int lastRow, int lastCol)
    {
        double sum = 0.0D;
        if(lastRow > sheet.getMaxRow())
            lastRow = sheet.getMaxRow();
        // Several columns: each row is scanned from min(last used column, lastCol) down to
        // firstCol. One column: the cell is read only if the row reaches that column.
        if(lastCol > firstCol)
        {
            do
            {
                if(firstRow > lastRow)
                    break;
                CellRow rowObj = sheet.getRow(firstRow++);
                if(rowObj != null)
                {
                    int i = rowObj.getLastColumn();
                    if(i > lastCol)
                        i = lastCol;
                    Cell cells[] = rowObj.cells;
                    do
                    {
                        if(i < firstCol)
                            break;
                        Cell curCell = cells[i--];
                        if(curCell != null)
                            if(curCell.isNumber())
                            {
                                sum += curCell.number;
                            } else
                            {
                                if(curCell.isError() && context.error == 0)
                                {
                                    context.error = curCell.getErrorCode();
                                    // Inside the do-while(true), continue goes straight to the
                                    // next cell and skips the boolean check.
                                    continue;
                                }
                                if(context.options.includeLogical && curCell.isBoolean())
                                    sum += curCell.number;
                            }
                    } while(true);
                }
            } while(true);
        } else
        {
            do
            {
                if(firstRow > lastRow)
                    break;
                CellRow rowObj = sheet.getRow(firstRow++);
                if(rowObj != null && firstCol <= rowObj.getLastColumn())
                {
                    Cell curCell = rowObj.cells[firstCol];
                    if(curCell != null)
                        if(curCell.isNumber())
                        {
                            sum += curCell.number;
                        } else
                        {
                            if(curCell.isError() && context.error == 0)
                            {
                                context.error = curCell.getErrorCode();
                                // Here continue moves on to the next row.
                                continue;
                            }
                            if(context.options.includeLogical && curCell.isBoolean())
                                sum += curCell.number;
                        }
                }
            } while(true);
        }
        return sum;
    }
}
