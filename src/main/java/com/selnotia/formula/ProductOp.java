/*
 * Multiplies each accumulated number into product, and finish writes it to the result; reset must
 * run first, since only reset starts product at 1.
 */
package com.selnotia.formula;

final class ProductOp extends Accumulator {
	boolean hasValue;
	double product;

	@Override
	void reset() {
		hasValue = false;
		product = 1.0;
	}
	
	@Override
	void accumulate(double x) {
		product *= x;
		// Set even for a 0 factor, so finish can tell a real zero product from empty input.
		hasValue = true;
	}
	
	@Override
	void finish(Operand result) {
		// An empty product yields 0, not the identity 1.
		result.setNumber(hasValue ? product : 0.0);
	}
}
