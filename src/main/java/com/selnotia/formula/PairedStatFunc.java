package com.selnotia.formula;

import com.selnotia.util.BaseObject;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

/**
 * The abstract base of the paired statistical function strategy, which runs over the numeric
 * pairs of two arrays/ranges together.
 */
abstract class PairedStatFunc extends BaseObject {
    // Number of iterated pairs
    int pairCount;

    // Number of rows in range 1, 2
    int rows1;
    int rows2;

    // Number of columns in range 1, 2
    int cols1;
    int cols2;

    // The two arguments
    Operand firstArg;
    Operand secondArg;

    // Cached values of each argument
    CellGrid firstArray;
    CellGrid secondArray;

    // Prepare for accumulation
    abstract void reset();

    // Add a tuple to the statistical accumulation
    abstract void accumulate(double first, double second);

    // Check if data is valid, and if so, calculate return values
    abstract void finish(Operand result);

    // Validates both arguments, then runs the pair iteration
    public void evaluate(Evaluator eval, Operand[] args, int xi) {
        // Errors are written into firstArg, which is also the operand finish writes the result to.
        firstArg = args[xi];
        secondArg = args[xi + 1];

        // validate type
        if ((!firstArg.isNumber() && !firstArg.isArea() && !firstArg.isConstantArray())
                || (!secondArg.isNumber() && !secondArg.isArea() && !secondArg.isConstantArray())
                || !firstArg.loadCache() || !secondArg.loadCache()) {
            // Each argument must be a number, an area or a constant array whose cache loads;
            // otherwise error 3.
            firstArg.setErrorCode((short) 3);
            return;
        }

        firstArray = firstArg.rangeData;
        secondArray = secondArg.rangeData;

        // row count in both arrays
        rows1 = firstArray.getRowCount();
        rows2 = secondArray.getRowCount();

        // column count in both arrays
        cols1 = firstArray.getColCount();
        cols2 = secondArray.getColCount();

        // ranges must match to be analyzed with a paired statistical function
        if ((rows1 * cols1) != (rows2 * cols2)) {
            // Only the cell counts must match. Shapes may differ, so a 2x3 and a 3x2 range pair up
            // in row-major order. A mismatch gives error 7.
            firstArg.setErrorCode((short) 7);
            return;
        }

        iteratePairs();

        // no contributing pairs and no error so far
        if (!firstArg.isError() && pairCount <= 0) {
            // Zero usable pairs gives error 2 unless finish already set an error.
            firstArg.setErrorCode((short) 2);
        }
    }

    public void iteratePairs() {
        pairCount = 0;

        // Cursors start before the first cell, so the first step wraps to row 0 and loads that
        // row.
        int i = -1, j = cols1;
        int ii = -1, ij = cols2;
        CellValue[] row1 = null;
        CellValue[] row2 = null;


        double et1, et2;
        reset();

        // Use two cursors, one over each range, and nest into the correct row of each table
        for (; ; ) {
            ++j;
            if (j >= cols1) {
                j = 0;
                ++i;

                if (i >= rows1) {
                    break;
                }

                row1 = firstArray.getRow(i);
            }

            ++ij;
            if (ij >= cols2) {
                ij = 0;
                ++ii;

                if (ii >= rows2) {
                    // With equal cell counts, both cursors run out on the same step.
                    break;
                }

                row2 = secondArray.getRow(ii);
            }
            CellValue cell1 = row1[j];
            // A pair counts only when both cells are numbers. Text, empty or error in either skips
            // it silently.
            if (cell1.isNumber()) {
                et1 = cell1.number;

                CellValue cell2 = row2[ij];
                if (cell2.isNumber()) {
                    et2 = cell2.number;

                    // Iterate over numeric pair
                    accumulate(et1, et2);

                    ++pairCount;
                }
            }
        }

        // finish writes into firstArg, not a separate result.
        finish(firstArg);
    }
}
