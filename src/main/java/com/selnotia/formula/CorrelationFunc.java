package com.selnotia.formula;

/**
 * Pearson correlation coefficient of two ranges.
 * <p/>
 * A pair counts only when both of its cells are numbers. When no usable pairs are found, or
 * either variance is not positive, the result is reduced to an error.
 */
class CorrelationFunc extends PairedStatFunc {
    // Accumulated over all pairs, used to calculate variance and sum and multiply terms
    double sumX, sumY, sumXY, sumSqX, sumSqY;

    @Override
    void reset() {
        sumX = 0;
        sumY = 0;

        sumSqX = 0;
        sumSqY = 0;
        sumXY = 0;
    }

    @Override
    void accumulate(double first, double second) {
        // X takes the second value and Y the first. The formula is symmetric, so the swap does not
        // change the result.
        sumX += second;
        sumY += first;

        sumSqX += second * second;
        sumSqY += first * first;

        sumXY += first * second;
    }

    @Override
    void finish(Operand result) {
        if (!result.isError()) {
            // Each bracket is n squared times a population variance. If either is not positive, as
            // with a constant range, error 2 avoids a zero or invalid square root.
            if (pairCount <= 0
                    || ((pairCount * sumSqX - sumX * sumX) * (pairCount * sumSqY - sumY * sumY) <= 0)) {
                result.setErrorCode((short) 2);
            } else {
                // Pairs (1,2), (2,4), (3,6) give 12 / sqrt(24 * 6) = 1.
                result.setNumber((pairCount * sumXY - sumX * sumY) / Math.sqrt(
                        (pairCount * sumSqX - sumX * sumX) * (pairCount * sumSqY - sumY * sumY)));
            }
        }
    }
}
