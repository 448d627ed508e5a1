/*
 * Runs CHOOSE with a fixed list of choice tokens by redirecting evaluation to one of them. In the
 * scalar path, apply truncates the index on top of the stack, pops it and jumps to choices[n-1]. A
 * bad index leaves an error and continues at next2 through resume. When selector is set, apply
 * reads every index from the cached range data and marks each one in a flag buffer. It then pushes
 * empty placeholders for the unmarked choices before the first marked one, records itself on the
 * operand, and jumps to that first marked choice.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

/**
 * Fixed-count-parameter CHOOSE(n, ...) variant
 */
public class ChoosePtg extends ArrayFormulaOp {

    public FormulaToken[] choices;

    /**
     * Compared with KIND_NONE to choose between the multi-index path and the scalar path.
     */
    short selector;

    @Override
    public FormulaToken copyFor(CopyContext ctx) {
        ChoosePtg ret = new ChoosePtg();
        // The copy shares next2 and the choice tokens with this token; only the array holding them
        // is new.
        ret.next2 = next2;
        int len = choices.length;
        ret.choices = new FormulaToken[len];
        for (int i = 0; i < len; i++)
            ret.choices[i] = choices[i];
        ret.selector = selector;
        return ret;
    }

    @Override
    public void apply(Evaluator ev) throws InterruptedException {
        select: {
            if (selector != KIND_NONE) {
                Operand ic = ev.top;
                ic.loadCache();
                CellGrid ag = ic.rangeData;
                TextBuffer bv = ic.marks;
                if (bv == null)
                    bv = ic.marks = new TextBuffer();
                // Length choices.length + 1, so indexes 1 to length can be used directly as flag
                // positions.
                bv.setLength(choices.length + 1);
                // Scans every cell from the end; the first non-numeric cell becomes the result,
                // and an index outside 1 to choices.length sets error 3. Either case leaves the
                // select block and continues at next2.
                for (int r = ag.getRows(); r-- > 0; ) {
                    CellValue[] ca = ag.getRow(r);
                    for (int i = ag.getColumns(); i-- > 0; ) {
                        CellValue cv = ca[i];
                        if (!cv.coerceNumber(ev.engine.ctx)) {
                            ic.assignFrom(cv);
                            break select;
                        }
                        int n = (int)cv.number;
                        if (n <= 0 || n > choices.length) {
                            ic.setError((short) 3);
                            break select;
                        }
                        bv.setFlag(n, true);
                    }
                }
                // push a placeholder for each choice before the first selected one
                int p = 1;
                // With 3 choices and indexes {2, 3}, one empty is pushed, p ends at 2, and
                // evaluation jumps to choices[1].
                while (!bv.hasFlag(p)) {
                    ev.push().setEmpty();
                    p++;
                }
                ic.choose = this;
                ev.nextToken = choices[p - 1];
                return;
            }
        }
        Operand n1 = ev.top;
        if (n1.toNumber(ev)) {
            // The number is truncated, so 2.9 selects choices[1]. Out of range gives error 3 and,
            // like a non-number, stays as the result and continues at next2 with resume.
            int n = (int)n1.number;
            if (n > 0 && n <= choices.length) {
                ev.pop();
                ev.nextToken = choices[n - 1];
                return;
            }
            n1.setError((short) 3);
        }
        ev.nextToken = next2;
        ev.resume();
    }

    @Override
    public void replaceNext(FormulaToken oldPtg, FormulaToken newPtg) {
        super.replaceNext(oldPtg, newPtg);
        if (choices == null)
            return;
        int end = choices.length;
        while (end-- > 0)
            if (choices[end] == oldPtg)
                choices[end] = newPtg;
    }

    @Override
    public void write(BiffStream b) {
        // After the opcode, byte 4 and the choice count, marks go at offsets 2, 4 and so on for
        // each choice and one more for next2; 3 choices give 2, 4, 6 and 8.
        b.writeXfRef(getOpcode());
        b.writeByte(4);
        int len = choices.length;
        b.writeShort(len);
        for (int i = 0; i < len; i++)
            b.addMark(choices[i], (i + 1) * 2);
        b.addMark(next2, (len + 1) * 2);
    }
}
