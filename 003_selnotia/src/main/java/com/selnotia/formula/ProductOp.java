package com.selnotia.formula;

final class ProductOp extends Operator {
	boolean hasValue;
	double product;

	@Override
	void reset() {
		hasValue = false;
		product = 1.0;
	}
	
	@Override
	void multiply(double x) {
		product *= x;
		hasValue = true;
	}
	
	@Override
	void apply(Operand result) {
		// An empty product yields 0, not the identity 1.
		result.setNumber(hasValue ? product : 0.0);
	}
}
