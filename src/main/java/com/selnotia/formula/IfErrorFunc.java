/*
 * Implements IFERROR as function number 480. evaluate resolves both operands, then copies the
 * second into the first operand's slot when the first is an error, and keeps the first otherwise.
 */
package com.selnotia.formula;

/**
 * 功能函数-IFERROR
 */
public class IfErrorFunc extends FormulaFunc {

	byte variant;

	IfErrorFunc() {
		IfErrorFunc lastFunc = new IfErrorFunc((byte)0,"IFERROR", 2, 2);
		lastFunc.setAllRefArgs();
		lastFunc.m_writeFlags = 0x3000 | 0x0020;
	}

	public IfErrorFunc(byte variant, String name, int minArgs, int maxArgs) {
		super(name, true, 255, minArgs, maxArgs, (short)-1);
		this.variant = variant;		
		initNewFuncNum(480);
	}

	@Override
	public void evaluate(Evaluator targ, int nArgs){	
		Operand lval, rval;
		lval = targ.currentOperand();
		rval = lval.next();
		lval.resolve(lval.evaluator);
		rval.resolve(rval.evaluator);
		// If the chosen operand is an error or some other kind, none of the branches below runs
		// and lval keeps its own resolved value.
		Operand ret = lval.isError()? rval:lval;
		if(ret.isNumber())lval.setNumber(ret.getNumber());
		else if(ret.isText())lval.setText(ret.text);
		else if(ret.isArray())lval.copyFrom(ret);
	}

}
