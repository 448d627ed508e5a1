/*
 * Wraps the next operation so that it runs once per element when any of its count arguments is a
 * multi-cell range or an array. apply copies the top count stack operands into ev.params and takes
 * the largest row and column counts among them. It then either runs next once or runs it rows ×
 * cols times with ev.arrayRow and ev.arrayCol set, restoring the argument slots from the saved
 * copies before each run. The result of each run is stored in ev.resultGrid, and the finished grid
 * replaces the first argument slot. The evaluator settings arrayMode, allowRefs, arrayRow and
 * arrayCol are saved before the loop and restored after it.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.util.CellGrid;

/** Evaluates the following operation once per element when its arguments
 *  are multi-cell ranges or arrays, collecting the results into a grid.
 */
public class ArrayFormulaPtg extends FormulaToken {

    /**
     * Number of stack operands treated as arguments of the wrapped operation.
     */
    int count;

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        return new ArrayFormulaPtg(count);
    }

    public ArrayFormulaPtg(int count) {
        super((short)0, 0);
        this.count = count;
    }

    @Override
    public void apply(Evaluator ev) throws InterruptedException {
        Operand[] vs = ev.stack;
        Operand[] param = ev.params;
        int count = this.count;
        int n = ev.top.stackIndex;
        // p indexes the first argument; with the top at index 7 and count 3, the arguments sit at
        // 5, 6 and 7.
        int p = ev.top.stackIndex - (count - 1);
        Operand result = vs[p];
        boolean bWholeColumn = false, bNeedScalars = false;
        int rows = 1, cols = 1;
        for (int i = 0; i < count; i++) {
            Operand p1 = param[i];
            p1.copyFrom(vs[p + i]);
            switch (p1.kind) {
            case 6:
                int prevRows = rows;
                int ar = p1.row2 - p1.row1 + 1;
                int ac = p1.col2 - p1.col1 + 1;
                // A 1 × 1 range counts as a scalar and does not trigger per-element evaluation.
                if (ar > 1 || ac > 1) {
                    bNeedScalars = true;
                    if (ar > rows)
                        rows = ar;
                    if (ac > cols)
                        cols = ac;
                }
                // For a full-height range, rows is replaced by the larger of the count before this
                // operand and the sheet's last row + 1, so a getLastRow() of 99 gives 100 rows
                // instead of 1,048,576.
                if (ar == 1048576) {
                    SheetImpl sh3 = p1.getSheet();
                    if (sh3 != null)
                        rows = Math.max(prevRows, sh3.getLastRow() + 1);
                }
                break;
            case 9:
            case 10:
                bNeedScalars = true;
                CellGrid r = p1.array;
                int gr = r.getRows();
                int gc = r.getColumns();
                if (gr > rows)
                    rows = gr;
                if (gc > cols)
                    cols = gc;
                break;
            // For this kind, the function name is checked with ev.acceptsArrays, and a match makes
            // next run once with the arguments unchanged.
            case 11:
                Operand p2 = vs[p + i];
                FormulaFunc pf = p2.func;
                String fn = new String(pf.m_name);
                if (ev.acceptsArrays(fn))
                    bWholeColumn = true;
                break;
            default:
                break;
            }
        }
        // This check comes first, so it wins even when ranges or arrays were also seen.
        if (bWholeColumn) {
            ev.nextToken = next;
            next.apply(ev);
            return;
        }
        if (bNeedScalars) {
            boolean bF = ev.arrayMode;
            ev.arrayMode = true;
            boolean bT = ev.allowRefs;
            ev.allowRefs = false;
            int bG = ev.arrayRow;
            int bH = ev.arrayCol;
            ev.resultGrid.setSize(rows, cols);
            for (int ra = 0; ra < rows; ra++) {
                ev.arrayRow = ra;
                for (int ca = 0; ca < cols; ca++) {
                    ev.arrayCol = ca;
                    // The first element uses the stack as it stands; later elements need the
                    // arguments restored and the top reset to slot n, because the previous run of
                    // next consumed or overwrote them.
                    if (ra != 0 || ca != 0) { //already have [0,0]
                        for (int i = 0; i < count; i++)
                            vs[p + i].copyFrom(param[i]);
                        ev.top = vs[n];
                    }
                    ev.nextToken = next;
                    next.apply(ev);
                    // The value of each run is read from vs[p], the first argument slot, resolved,
                    // and copied into cell (ra, ca).
                    result.resolve(ev);
                    ev.resultGrid.getCell(ra, ca).setFrom(result);
                }
            }
            // The outer settings are restored before the grid is stored, so the tokens that follow
            // see the caller's state.
            ev.allowRefs = bT;
            ev.arrayMode = bF;
            ev.arrayRow = bG;
            ev.arrayCol = bH;
            result.asGrid().copyFrom(ev.resultGrid);
        } else {
            ev.nextToken = next;
            next.apply(ev);
        }
    }

    /**
     * Writes nothing to the binary stream.
     */
    @Override
    public void write(BiffStream b) {
    }

}
