/*
 * Adds up a variable number of arguments on the evaluator stack as function 4. apply walks the
 * operands from the first upward, adding plain numbers, single cells, rectangles, range sets,
 * ranges across sheets and arrays, and it stops at the first error. The result replaces the first
 * argument slot, which becomes the new top of the stack. sumRange walks one rectangle on one sheet
 * and returns its sum.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

public class SumRangeToken extends FuncVarPtg
{

    public SumRangeToken(int args, int flags)
    {
        // Function 4 with opcode 66; write emits the same function number.
        super(FormulaFunc.getFunc(4), args, (short)66, flags);
    }

    @Override
    public FormulaToken copyFor(CopyContext context)
    {
        return new SumRangeToken(argCount, getIndex());
    }

    @Override
    public void apply(Evaluator context)
    {
        context.nextToken = next;
        // errorCode is cleared first because sumRange only records an error while it is still
        // zero.
        context.errorCode = 0;
        double sum = 0.0D;
        int stackSize = argCount;
        // Moves top down to the first of the argCount operands. With argCount 3 and top at index
        // 10, the scan starts at index 8 and follows next upward.
        Operand stack = context.top = context.stack[(context.top.stackIndex - stackSize) + 1];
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
                SheetImpl sheet = stack.sheet;
                if(sheet == null)
                {
                    context.errorCode = 4;
                    break scan;
                }
                // For a single cell, a number adds to the sum, an error stops the scan, and a
                // boolean counts only with lotusEvaluation. Text and blank cells are ignored.
                CellRecord cell = sheet.getCell(stack.getFirstRow(), stack.getFirstCol());
                if(cell != null)
                {
                    if(cell.isNumber())
                    {
                        sum += cell.number;
                        break;
                    }
                    if(cell.isError())
                    {
                        context.errorCode = cell.getErrorCode();
                        break scan;
                    }
                    if(context.sheet.lotusEvaluation && cell.isBoolean())
                        sum += cell.number;
                }
                break;
            }

            case 6: // '\006'
            {
                SheetImpl sheet = stack.sheet;
                if(sheet == null)
                {
                    context.errorCode = 4;
                    break scan;
                }
                // sumRange reports cell errors only through context.errorCode, so the error is checked
                // after the call.
                sum += sumRange(context, sheet, stack.getFirstRow(), stack.getFirstCol(), stack.getLastRow(), stack.getLastCol());
                if(context.errorCode != 0)
                    break scan;
                break;
            }

            case 7: // '\007'
            {
                // Each rectangle of the set is summed on the set's sheet. errorCode is checked
                // only after all of them, so the first cell error found anywhere in the set is the
                // one reported.
                RangeSet sheetPtgs = stack.getRangeSet();
                for(int i = 0; i < sheetPtgs.size(); i++)
                {
                    CellRange2 area = sheetPtgs.getRangeAt(i);
                    sum += sumRange(context, sheetPtgs.sheet, area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
                }
                if(context.errorCode != 0)
                    break scan;
                break;
            }

            case 8: // '\b'
                // Every sheet index from firstSheet to lastSheet inclusive is summed over the same
                // rectangle.
                for(int r = stack.firstSheet; r <= stack.lastSheet; r++)
                    sum += sumRange(context, stack.sheet.workbook.getSheetAt(r), stack.getFirstRow(), stack.getFirstCol(), stack.getLastRow(), stack.getLastCol());
                if(context.errorCode != 0)
                    break scan;
                break;

            case 9: // '\t'
            case 10: // '\n'
            {
                CellGrid refs = stack.getArray();
                int rows = refs.getRowCount();
                int cols = refs.getColumnCount();
                for(int i = 0; i < rows; i++)
                {
                    CellValue row[] = refs.getRow(i);
                    for(int j = 0; j < cols; j++)
                    {
                        CellValue item = row[j];
                        // Array items add numbers, stop the scan at the first error, and ignore
                        // text and booleans.
                        if(item.isNumber())
                            sum += item.number;
                        else
                        if(item.isError())
                        {
                            context.errorCode = item.getErrorCode();
                            break scan;
                        }
                    }
                }
                break;
            }

            default:
                // Anything else goes through toNumber. A failed conversion reports the operand's
                // own error code, or 3 when it is not an error.
                if(stack.toNumber(context))
                {
                    sum += stack.number;
                    break;
                }
                context.errorCode = stack.isError() ? stack.getErrorCode() : (short)3;
                break scan;
            }
            // stackSize counts operands not yet finished, so it reaches zero only when every
            // argument has been added.
            if(--stackSize == 0)
                break;
            stack = stack.next;
        } while(true);
        // After an early stop, the first slot takes the error and the remaining operands are
        // popped. With 3 arguments and an error in the second, stackSize is 2 here.
        if(stackSize > 0)
        {
            context.top.setError(context.errorCode);
            context.pop(stackSize);
        } else
        {
            context.top.setNumber(sum);
        }
    }

    @Override
    public void write(BiffStream writer)
    {
        writer.writeIndexByte(getOpcode());
        writer.writeByte((int)(byte)argCount);
        writer.writeShort(4);
    }

    private final double sumRange(Evaluator context, SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol)
    {
        double sum = 0.0D;
        // Rows past the sheet's last row are never read. For rows 0 to 9 on a sheet whose last row
        // index is 4, only rows 0 to 4 are scanned.
        if(lastRow > sheet.getLastRowIndex())
            lastRow = sheet.getLastRowIndex();
        // A range wider than one column walks each row from the right, starting at the smaller of
        // lastCol and the row's last index. Otherwise only firstCol is read in each row.
        if(lastCol > firstCol)
        {
            do
            {
                if(firstRow > lastRow)
                    break;
                CellRow rowObj = sheet.getRow(firstRow++);
                if(rowObj != null)
                {
                    int i = rowObj.getLastIndex();
                    if(i > lastCol)
                        i = lastCol;
                    CellRecord cells[] = rowObj.cells;
                    do
                    {
                        if(i < firstCol)
                            break;
                        // With firstCol 1, lastCol 5 and a row whose last index is 2, the cells at
                        // columns 2 and then 1 are read.
                        CellRecord curCell = cells[i--];
                        if(curCell != null)
                            if(curCell.isNumber())
                            {
                                sum += curCell.number;
                            } else
                            {
                                // Only the first error is kept, and the walk goes on, so later
                                // numbers still add to the returned sum; apply drops that sum once
                                // errorCode is set.
                                if(curCell.isError() && context.errorCode == 0)
                                {
                                    context.errorCode = curCell.getErrorCode();
                                    continue;
                                }
                                // Booleans count only when the sheet context has lotusEvaluation
                                // set; text and empty cells add nothing.
                                if(context.sheet.lotusEvaluation && curCell.isBoolean())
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
                // The row must reach firstCol, so missing rows and rows shorter than that are
                // skipped.
                if(rowObj != null && firstCol <= rowObj.getLastIndex())
                {
                    CellRecord curCell = rowObj.cells[firstCol];
                    if(curCell != null)
                        if(curCell.isNumber())
                        {
                            sum += curCell.number;
                        } else
                        {
                            if(curCell.isError() && context.errorCode == 0)
                            {
                                context.errorCode = curCell.getErrorCode();
                                continue;
                            }
                            if(context.sheet.lotusEvaluation && curCell.isBoolean())
                                sum += curCell.number;
                        }
                }
            } while(true);
        }
        return sum;
    }
}
