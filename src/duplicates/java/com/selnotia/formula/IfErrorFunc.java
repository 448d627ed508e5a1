/*
 * Implements IFERROR under operator id 480, the same id findFunc registers for that name.
 */
package com.selnotia.formula;

public class IfErrorFunc extends BaseFunction
{
	byte funcTag;

	IfErrorFunc()
	{
		// The flags passed here are overwritten by the assignment below, after setAllRefArgs.
		this((byte)0, "IFERROR", 1073742167, 2,2);
		setAllRefArgs();
		flags   = 12320;
	}

	public IfErrorFunc(byte funcTag_, String name,int flags_, int min, int max)
	{
		super(name,flags_,true,480, min,max,(short)-1);
		funcTag = funcTag_;
	}

	@Override
	public void evaluate(Evaluator eval, int nArgs)
	{
		Operand value = eval.pop();
		Operand alt=value.next();
		value.bindEvaluator(value.evaluator);// rebind each operand to its evaluator
		alt.bindEvaluator(alt.evaluator);
		Operand result = value;
		// Only number, text and boolean results are copied into value. If both arguments are
		// errors, value keeps its own error.
		if (value.isError()) result = alt;
		if (result.isNumber())
		{
			value.setNumber(result.getNumber());
		}
		else if (result.isText())
        {
            value.setTextSafe(result.text);
        }
		else if (result.isBool())
		{
			value.setBool(result.isNonZero());
		}
	}
}
