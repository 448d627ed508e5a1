package com.selnotia.formula;

/**
 * Implementation of NPV - as in Net Present Value.
 */
final class NpvFunc extends Accumulator {
    // into accumulation for positive/negative values
    double sum;
    double growth, power;

    // finish() only writes the result when not called from evaluate()
    boolean active = true;

    /**
     * active stays false during the walk so finish leaves the result alone. The sum is returned
     * instead.
     */
    double evaluate(Evaluator eval, Operand[] args, int offset, int range_count, double rate) {
        active = false;
        growth = 1 + rate;

        eval.walkValues(this, range_count, offset);

        double ret = sum;
        active = true;
        return ret;
    }

    @Override
    void reset() {
        // The first value is divided by (1+rate)^1: rate 0.1 with 110, 121 gives 100 + 100 = 200.
        power = growth;
        sum = 0;
    }

    @Override
    void accumulate(double arg) {
        // note calc order: 1st divide, then multiply (precision tuning)
        sum += arg / power;
        power *= growth;
    }

    @Override
    void finish(Operand result) {
        if (active)
        result.setNumber(sum);
    }
}
