package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.FormatEnv;

/**
 * Collects the numeric values of the arguments into an array held by the target operand.
 */
class CollectFunc extends CellFunc {

    // accumulating into range
    CellGrid values;
    Operand target;

    // write count
    int count;

    // how many cells are allocated, beyond those it is necessary to resize
    int capacity;

    short errorCode;

    public void evaluate(Evaluator eval, Operand[] range, int xi, int range_count) {
        // The operand at xi receives the collected values and is cleared before the walk.
        target = range[xi];
        target.clear();

        // reuse a previous range grid or create one
        values = target.array;
        // An existing grid is reused, so its cells and capacity carry over.
        if (values == null) {
            values = target.createArray();
        }

        // current capacity of the grid
        capacity = values.getCapacity(0);

        eval.walkCells(this, range_count, xi, true);
    }

    @Override
    void reset() {
        count = 0;
        errorCode = 0;
    }

    void append(double value) {
        // Growth is 9/8 of count rounded up to a multiple of 8, at most 1024 beyond count: count
        // 17 asks for 27.
        if (++count > capacity) {
            // linear, at most 9/8 - if count too far from capacity use count + 1024
            int aRes = ((count + 7) / 8) * 9;
            if (aRes - count > 1024) {
                aRes = count + 1024;
            }

            // resize the range
            values.ensureCapacity(1, aRes);
        }

        // set the range logical range size
        values.setSize(1, count);

        // write next element in range
        values.get(0, count - 1).setNumber(value);
    }

    @Override
    void accumulateRef(Evaluator eval, Operand callback) {
        if (callback.isNumber()) {
            append(callback.number);
        } else if (callback.isError()) {
            if (errorCode == 0) {
                errorCode = (short) callback.number;
            }
        } else if (errorCode == 0) {
            // Any other direct argument, such as text, a boolean or an empty one, sets error 3
            // unless an error is already kept.
            errorCode = 3;
        }

    }

    @Override
    void accumulateCell(FormatEnv callback, CellValue cell) {
        // Range cells other than numbers and errors are skipped.
        if (cell.isNumber()) {
            append(cell.number);
        } else if (cell.isError() && errorCode == 0) {
            errorCode = (short) cell.number;
        }
    }

    @Override
    void finish(Operand result) {
        // An error goes to result; otherwise only target becomes the array.
        if (errorCode != 0) {
            result.setErrorCode(errorCode);
        } else {
            target.makeArray(); // the collected values become the target's array
        }
    }
}
