package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

public class ArrayFormulaOp extends FormulaToken {

    public ArrayFormulaOp() {
        super((short) 25, 0);
    }
    
    @Override
    public void write(BiffStream out) {
        out.writeXfRef(getOpcode());
        out.writeByte(0x08);
        out.addMark(next2, -1);
    }
    
    @Override
    public FormulaToken copyFor(CopyContext rc) {
        ArrayFormulaOp tok = new ArrayFormulaOp();
        // The copy shares next2 with the original.
        tok.next2 = next2;
        tok.opKind = opKind;
        return tok;
    }
    
    @Override
    public void replaceNext(FormulaToken nnew, FormulaToken nold) {
        super.replaceNext(nnew, nold);
        if (next2 == nnew)
            next2 = nold;
    }

    @Override
    public void apply(Evaluator y)
        throws InterruptedException {
        // No operation: jump to next2 with the stack untouched.
        if (opKind == KIND_NONE) {
            y.nextToken = next2;
            return;
        }
        // Kinds from KIND_ARRAY_MIN to KIND_ARRAY_MAX use two operands. Kinds above KIND_ARRAY_MAX
        // use three. Other nonzero kinds are CHOOSE distances.
        if (opKind >= KIND_ARRAY_MIN) {
            if (opKind <= KIND_ARRAY_MAX) {
                // A special kind, at the end of the first branch of an IF whose condition held
                // a false value, continues with next, the second branch, and leaves the stack
                // unchanged.
                if (opKind == KIND_ARRAY_SPECIAL && y.top.previous.anyFalse) {
                    y.nextToken = next;
                    return;
                }
                // the operand below the top holds the range, the top receives the result
                assignRangeResult(y, y.top.previous, y.top, null);
            } else {
                // two operands below the top: range A and the result, top is range B
                Operand md = y.top;
                Operand m = md.previous;
                assignRangeResult(y, m.previous, m, md);
            }
        } else {
            // opKind: distance (possibly negated) from the stack top to the CHOOSE operand
            int pick = opKind;
            if (pick < 0)
                pick = -pick;
            Operand op = y.stack[y.top.stackIndex - pick];
            ChoosePtg cp = op.choose;

            // pick++ compares the old value and then increments, so only choices pick+1 through
            // choices.length are checked. Example: pick 2 and 4 choices, so isChoice(3) and
            // isChoice(4) are tested and the loop then ends.
            while (pick++ != cp.choices.length) {
                if (op.marks.hasFlag(pick)) {
                    // jump to the token of the selected choice
                    y.nextToken = cp.choices[pick - 1];
                    return;
                }
                // One operand is pushed and released for each choice passed over.
                y.pushOperand().setEmpty();
            }
            // no choice selected here: resolve the references held in the operand's grid
            assignSingleRef(y, op);
        }
        // Every path that does not return early continues at next2.
        y.nextToken = next2;
        return;
    }

    /*
     * Builds the result of an array condition. For a grid larger than 1x1 every
     * cell of the condition grid (lhs) picks its value either from the result
     * operand's cells or from the rhs grid; single-row or single-column sources
     * are stretched, indices outside a source give error 7. Afterwards the cell
     * grids of result and lhs are swapped and lhs becomes the stack top.
     * 
     * For a 1x1 condition the whole grid of the chosen operand is copied into
     * lhs, or lhs is set to false when there is no rhs.
     */
    public void assignRangeResult(Evaluator y, Operand lhs,
        Operand result, Operand rhs) {
        final CellGrid ga = lhs.rangeData;
        final int rowsA = ga.getRowCount();
        final int colsA = ga.getColCount();
        if (rowsA > 1 || colsA > 1) {
            result.prepareCells();
            CellGrid gr = result.array;
            int rowsR = gr.getRowCount();
            int colsR = gr.getColCount();
            int rowsB = 0;
            int colsB = 0;
            CellGrid gb = null;
            if (rhs != null) {
                rhs.prepareCells();
                gb = rhs.array;
                rowsB = gb.getRowCount();
                colsB = gb.getColCount();
            }

            // rowsR and colsR were read before this resize, so they give the size of the original
            // result values. Cells inside that size keep their value, and cells outside it are
            // stretched or get error 7.
            gr.resize(rowsA, colsA);
            int rowsL = rowsA;
            int colsL = colsA; // loop rows/cols
            // Rows and columns are walked from the last down to 0 so that row 0 and column 0 are
            // written last; a one-row or one-column result is stretched by reading row 0 or column
            // 0 of this same grid, so those cells must still hold their old values. Example:
            // result 1x3 under a 4x3 condition, where rows 3, 2 and 1 copy from row 0 before row 0
            // itself may be set to FALSE or an rhs value.
            for (int c = colsL; rowsL-- > 0;) {
                CellValue[] rgcsa = ga.getRow(rowsL);
                CellValue[] rgcsr = gr.getRow(rowsL);
                for (c = colsL; c-- > 0;) {
                    CellValue csa = rgcsa[c];
                    CellValue csr = rgcsr[c];
                    // A condition cell that is neither boolean nor number becomes its own error
                    // code if it has one, otherwise error 3.
                    if (csa.isBool() || csa.isNumber()) {
                        if (csa.isNonZero()) {
                            if (rowsL < rowsR && c < colsR)
                                ; // the cell already holds the result value
                            else if (rowsL >= rowsR && rowsR != 1 || c >= colsR
                                && colsR != 1)
                                csr.setErrorCode((short) 7);
                            else
                                csr.assignFrom(gr.cellAt(rowsR == 1 ? 0
                                    : rowsL, colsR == 1 ? 0 : c));
                        }
                        else if (rhs == null)
                            csr.setBoolean(false);
                        else if (rowsL < rowsB && c < colsB)
                            csr.assignFrom(gb.cellAt(rowsL, c));
                        else if (rowsL >= rowsB && rowsB != 1 || c >= colsB
                            && colsB != 1)
                            csr.setErrorCode((short) 7);
                        else
                            csr.assignFrom(gb.cellAt(rowsB == 1 ? 0 : rowsL, colsB == 1 ? 0
                                : c));
                    } else {
                        if (csa.isError())
                            csr.setErrorCode(csa.getErrorCode());
                        else
                            csr.setErrorCode((short) 3);
                    }
                }
            }
            // swap the cell grids of result and condition
            result.array = lhs.array;
            result.kind = Operand.VALUE;
            lhs.array = gr;
            lhs.kind = Operand.DYNAMIC_ARRAY;
        } else {
            // A nonzero 1x1 condition takes the result operand, otherwise rhs; with no rhs the
            // value is FALSE.
            Operand srcop = ga.cellAt(0, 0).isNonZero() ? result : rhs;
            if(srcop==null){
                lhs.setBoolean(false);
            }else{
                srcop.prepareCells();
                CellGrid srcgrid = srcop.array;                    
                final int rowsR = srcgrid.getRowCount();
                final int colsR = srcgrid.getColCount(); 
                lhs.resizeArray(rowsR,colsR);                   
                CellGrid gr = lhs.array;
                for (int lr = rowsR,lc; lr-- > 0;) {
                    final CellValue[] rowD = gr.getRow(lr);
                    final CellValue[] rowR = srcgrid.getRow(lr);
                    for (lc = colsR; lc-- > 0;) {
                        final CellValue csr = rowR[lc];
                        final CellValue csd = rowD[lc];
                        csd.assignFrom(csr);
                    }
                }
            }
        }
        // In both branches lhs becomes the top, and the result and rhs operands stay above it.
        y.top = lhs;
    }

    /*
     * Each cell of the operand's grid holds the stack offset of a referenced
     * operand; the cells are replaced by the values of those operands. A 1x1
     * grid takes the whole grid of the referenced operand.
     */
    public void assignSingleRef(Evaluator y, Operand op) {
        // operand grid: a grid of its own holding the index values, which become the result
        op.prepareCells();
        op.completeArray();
        CellGrid og = op.array;
        int rows = og.getRowCount();
        int cols = og.getColCount();
        ChoosePtg choose = op.choose;
        
        // op no longer carries its CHOOSE token once its references are resolved.
        op.choose = null;

        if (rows <= 1 && cols <= 1) {
            int ref_id = (int) og.cellAt(0, 0).number;
            // a single reference: copy its values into the result
            Operand r = y.stack[op.stackIndex + ref_id];
            r.loadCache();
            CellGrid gr = r.rangeData;
            int rowsr = gr.getRowCount();
            int colsr = gr.getColCount(); // Result dimensions
            og.resize(rowsr, colsr);
            for (int r_ = rowsr; r_-- > 0;) {
                CellValue[] rgcso = og.getRow(r_);
                CellValue[] rgcsr = gr.getRow(r_);
                for (int c_ = colsr; c_-- > 0;)
                    rgcso[c_].assignFrom(rgcsr[c_]);
            }
        } else {

            // A single row whose first reference has more than one row is stretched to that
            // reference's height.
            if (rows == 1 && cols > 0) {
                CellValue cv = og.cellAt(0, 0);
                
                Operand ma = y.stack[op.stackIndex+(int)cv.number];
                if(ma!=null && ma.getRowCount()>1){
                    // the row is stretched to the height of the first reference
                    int srcrows = ma.getRowCount();
                    // Reference ids are saved first because the resize and the copies below
                    // overwrite the cells that hold them.
                    int[] ref_ids = new int[cols];
                    
                    for (int c_ = cols; c_-- > 0;) {
                        ref_ids[c_] = (int) og.cellAt(0, c_).number;
                    }

                    og.resize(srcrows, cols);
                    for (int r_ = srcrows; r_-- > 0;) {
                        CellValue[] rgcso = og.getRow(r_);
                        for (int c_ = cols; c_-- > 0;) {
                            CellValue dstcell = rgcso[c_];
                            int ref_id = ref_ids[c_];                            
                            Operand r = y.stack[op.stackIndex + ref_id];
                            r.loadCache();
                            CellGrid gr = r.rangeData;
                            int rowsr = gr.getRowCount();
                            int colsr = gr.getColCount(); // Result dimensions

                            // A reference with one row or one column is repeated across the grid;
                            // indices outside a larger reference give error 7.
                            int r2 = rowsr != 1 ? r_ : 0;
                            int c2 = colsr != 1 ? c_ : 0;
                            
                            if(r2<rowsr && c2<colsr){
                                dstcell.assignFrom(gr.cellAt(r2,c2));
                            } else {
                                dstcell.setErrorCode((short) 7);
                            }
                        }
                    }

                    y.top = op;
                    return;
                }                
            }
            
            
            for (int r_ = rows; r_-- > 0;) {
                CellValue[] rgcso = og.getRow(r_);
                for (int c_ = cols; c_-- > 0;) {
                    CellValue cv = rgcso[c_];
                    // The id is read from cv before cv is overwritten with the referenced value.
                    int ref_id = (int) cv.number;
                    // each cell takes the matching value of its referenced operand
                    Operand r = y.stack[op.stackIndex + ref_id];
                    r.loadCache();
                    CellGrid gr = r.rangeData;
                    int rowsr = gr.getRowCount();
                    int colsr = gr.getColCount(); // Result dimensions

                    int r2 = rowsr != 1 ? r_ : 0;
                    int c2 = colsr != 1 ? c_ : 0;
                    
                    if(r2<rowsr && c2<colsr){
                        cv.assignFrom(gr.cellAt(r2,c2));
                    } else {
                        cv.setErrorCode((short) 7);
                    }
                }
            }
        }

        y.top = op;
    }

    static short KIND_NONE        = 0;
    static short KIND_ARRAY_MIN   = 32001;
    static short KIND_ARRAY_SPECIAL = 32002;
    static short KIND_ARRAY_MAX   = 32003;
    static short KIND_RANGE_A     = 32004;
    static short KIND_RANGE_B     = 32005;
    
    /**
     * Second successor: the jump target used when the first branch is not taken.
     */
    public FormulaToken next2;
    short opKind;
}
