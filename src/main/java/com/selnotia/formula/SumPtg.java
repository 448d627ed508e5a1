package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellGrid;

/** Adds up the numbers of all arguments (SUM). The first error found stops
 * the evaluation and becomes the result. */
public class SumPtg extends FuncVarPtg {

    /** Creates an instance of SumPtg
	 * @param argc  number of arguments
	 * @param classtype the class type */
	public SumPtg(int argc, int classtype) {
        // write writes the same function number 4, so the two must stay in step.
        super(FormulaFunc.getFunc(4), argc, (short) 66, classtype);
	}

    @Override
    public FormulaToken copyFor(CopyContext context) {
        return new SumPtg(argCount, getIndex());
    }

    @Override
    public void evaluate(Evaluator context) {

        context.evalPos = offset;

        int argc = this.argCount;
        context.errorCode = 0;
        double value = 0.0;

        // The arguments sit in consecutive stack slots. top is rewound to the first one, and the
        // result is written into that slot. For example, with argc 3 and top at index 10, the
        // result goes to index 8.
        Operand defaultItems = context.top = context.stack[context.top.stackIndex-argc+1];
        Operand arg = defaultItems;

        OUT: while (true) {
            switch (arg.type) {
                case 1:
                    value += arg.number;
                    break;
                case 5: {
                        SheetImpl sheet = arg.sheet;
                        if (sheet == null) {
                            context.errorCode = 4;
                            break OUT;
                        }
                        // A single-cell reference: an empty cell adds nothing, text is ignored,
                        // and an error stops at once.
                        CellRecord cell = sheet.getCell(arg.getFirstRow(), arg.getFirstCol());
                        if (cell == null)
                            break;
                        if (cell.isNumber()) //number cell
                        {
                            value += cell.number;
                        } else if (cell.isError()) {
                            context.errorCode = cell.getErrorCode(); //return error
                            break OUT;
                        } else if (context.sheet.lotusEvaluation && cell.isBoolean()) {
                            value += cell.number; //convert bool value to 0/1
                        }
                    }
                    break;
                case 6: {
                    SheetImpl sheet = arg.sheet;
                    if (sheet == null) {
                        context.errorCode = 4;
                        break OUT;
                    }
                    value += sumRange(context, sheet, arg.getFirstRow(), arg.getFirstCol(), arg.getLastRow(), arg.getLastCol());
                    if (context.errorCode != 0)
                        break OUT;
                }
                break;
                    
                case 7: {
                        RangeSet mref = arg.getRangeSet();
                        for (int k = 0; k < mref.size(); k++) {
                            CellRange2 range = mref.getRangeAt(k);
                            value += sumRange(context, mref.sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                        }
                        if (context.errorCode != 0)
                            break OUT;
                    }
                    break;
                    
                case 8: {
                        // The same rectangle is summed on every sheet from firstSheet to lastSheet
                        // inclusive.
                        for (int k = arg.firstSheet; k <= arg.lastSheet; k++) {
                            SheetImpl sheet = arg.sheet.workbook.getSheetAt(k);
                            value += sumRange(context, sheet, arg.getFirstRow(), arg.getFirstCol(), arg.getLastRow(), arg.getLastCol());
                        }
                        if (context.errorCode != 0)
                            break OUT;
                    }
                    break;
                    
                case 9:
                case 10: {
                        CellGrid array = arg.getArray();
                        int y = array.getRowCount();
                        int x = array.getColCount();
                        for (int i = 0; i < y; i++) {
                                com.selnotia.util.CellValue[] aRow = array.getRow(i);
                                for (int j = 0; j < x; j++) {
                                    com.selnotia.util.CellValue cv = aRow[j];
                                    // Array elements that are neither numbers nor errors are
                                    // ignored.
                                    if (cv.isNumber())
                                        value += cv.number;
                                    else if (cv.isError()) {
                                        context.errorCode = cv.getErrorCode();
                                        break OUT;
                                    }
                                }
                            }
                    }
                    break;
                default:
                    // Any other argument must convert to a number. If it does not, its own error
                    // is used, or code 3 for a non-error value.
                    if(arg.toNumber(context)){
                        value += arg.number;
                    }
                    else {
                        context.errorCode = arg.isError() ? arg.getErrorCode() : (short) 3;
                        break OUT;
                    }
            }
            argc--;
            if (argc == 0)
                break;
            arg = arg.next;
        }
        // argc is still positive only when break OUT ended the loop early. In that case the error
        // replaces the sum.
        if (argc > 0) {
            context.top.setError(context.errorCode);
            context.pop(argc);
        } else
            context.top.setNumber(value);
    }

    /** write the Ptg as last component in the formula 
	 * @param writer the writer */
	@Override
	public void write(BiffStream writer) {
        writer.writeIndexByte(getOpcode());
        // The argument count is written as a single byte.
        writer.writeByte(argCount);
        writer.writeShort(4);
    }

    /** Sums the numbers of a rectangular range on one sheet; the first error
     * found is kept in the evaluator.
     * @param context the evaluator.
     * @param sheet a sheet object.
     * @param frow  starting row index of sum range.
     * @param fcol  beginning column index of sum range.
     * @param lrow  ending row index of sum range.
     * @param lcol  ending column index of sum range. */
    private final double sumRange(Evaluator context, SheetImpl sheet, int frow, int fcol, int lrow, int lcol) {
        double value = 0.0;
        // Rows beyond the sheet's last row are never visited.
        if (lrow > sheet.getLastRow())
            lrow = sheet.getLastRow();

        CellRecord cell;
        // lcol <= fcol is treated as a single column, so only fcol is read in each row.
        if (lcol <= fcol) { //single column (including single cell)
            CellRow row;
            while (frow <= lrow) {
                if ((row = sheet.getRow(frow++)) == null || fcol > row.getLastIndex())
                    continue; // this row doesn't reach this column
                if ((cell = row.cells[fcol]) != null) {
                    if (cell.isNumber()) {
                        value += cell.number;
                    } else if (cell.isError() && context.errorCode==0) {
                        context.errorCode = cell.getErrorCode();
                    } else if (context.sheet.lotusEvaluation && cell.isBoolean()) {
                        value += cell.number; //convert bool value to 0/1
                    }
                }
            }
        } else { //more than one column
            CellRow row;
            // examine each row for cells in the range.
            while (frow <= lrow) {
                if ((row = sheet.getRow(frow++)) == null)
                    continue;
                CellRecord[] row1d = row.cells;
                // The scan runs right to left, starting at the row's last column when lcol lies
                // beyond it.
                for (int k = (lcol > row.getLastIndex() ? row.getLastIndex() : lcol); k >= fcol; k--) {
                    if ((cell = row1d[k]) != null) {
                        if (cell.isNumber()) {
                            value += cell.number;
                        } else if (cell.isError() && context.errorCode == 0) {
                            context.errorCode = cell.getErrorCode(); //return error
                        } else if (context.sheet.lotusEvaluation && cell.isBoolean()) {
                            value += cell.number; //convert bool value to 0/1
                        }
                    }
                }
            }

        }

        return value;
    }
    
}
