/*
 * Holds one literal constant of a formula, either a string kept as a char array or a number stored
 * in a double (booleans and error codes included), and serves it to each formula stage. The
 * constructor copies the value out of a CellValue; evaluate pushes it as an operand; render prints
 * it; writeTo mixes it into the formula hash; write emits it as a binary token. A valueType of 2
 * selects the string form in every method; any other type uses numValue.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.TextBuffer;

public class ConstPtg extends FormulaToken {
	public char[] strValue;
	public double numValue;
	public byte valueType;

	public ConstPtg(short flags1, int classtype) {
		super(flags1, classtype);
	}

	public ConstPtg(com.selnotia.util.CellValue cellValue, int rectype) {
		// The flags follow the value kind. write handles only 31, 23, 29 and 28, so flags 22
		// writes no bytes.
		super(
				cellValue.isNumber() ? (short) 31 : cellValue
						.isString() ? (short) 23 : cellValue
						.isBoolean() ? (short) 29 : cellValue.isError() ? (short) 28
						: (short) 22, rectype);
		valueType = cellValue.type;
		if (valueType == 2) {
			strValue = cellValue.text.toString().toCharArray();
		} else {
			numValue = cellValue.number;
		}
	}

	@Override
	public FormulaToken copyFor(CopyContext ctx) {
		// The copy shares the same strValue array with this token rather than cloning it.
		ConstPtg ptg = new ConstPtg(getOpcode(), getIndex());
		ptg.numValue = numValue;
		ptg.strValue = strValue;
		ptg.valueType = valueType;
		return ptg;
	}

	@Override
	public boolean sameAs(FormulaToken ptg) {
		if (!super.sameAs(ptg)) {
			return false;
		}
		// The cast is made only after super.sameAs returns true.
		ConstPtg ptg1 = (ConstPtg) ptg;
		if (valueType != ptg1.valueType) {
			return false;
		}
		if (valueType == 2) {
			if (strValue.length != ptg1.strValue.length) {
				return false;
			}
			// Strings are compared char by char from the end, but only after their lengths match,
			// so the index into the other array stays in range.
			for (int i = strValue.length - 1; i >= 0; i--) {
				char c = strValue[i];
				if (c != ptg1.strValue[i]) {
					return false;
				}
			}
			return true;
		} else {
			if (numValue != ptg1.numValue) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void evaluate(Evaluator context) {
		context.evalPos = offset;
		Operand cell = context.push();
		cell.type = valueType;
		if (valueType != 2) {
			cell.number = numValue;
		} else {
			// A string operand gets a buffer sized to the exact char count before the chars are
			// appended.
			cell.allocString(strValue.length).appendRange(strValue, 0, strValue.length);
		}
		context.evalPos = offset;
	}

	@Override
	public void writeTo(ArrayFormula tracer) {
		super.writeTo(tracer);
		if (valueType == 2) {
			for (int i = strValue.length; i > 0; i--) {
				char cc = strValue[i - 1];
				tracer.mixHash(cc);
			}
		} else {
			// The hash truncates, so 1.2 and 1.7 hash alike; sameAs still tells them apart.
			tracer.mixHash((int) numValue);
		}
	}

	/** Prints this constant onto the printer's stack. The top item
	 * from the stack yields the string representation of the
	 * associated formula expression.
	 * 
	 * @param print the printer
	 */
	@Override
	public void render(RenderContext print) {
		com.selnotia.util.CellValue val = print.scratch;
		if (valueType != 2) {
			val.type = valueType;
			val.number = numValue;
		} else {
			val.allocString(strValue.length).appendRange(strValue, 0, strValue.length);
		}
		boolean quoted = val.isString();
		TextBuffer stack = print.buffers[++print.top];
		if (quoted) {
			stack.appendChar('\"');
			for (int i = 0; i < val.text.length(); i++) {
				char ch = val.text.chars[i];
				// An embedded quote is doubled, so a"b prints as "a""b".
				if (ch == '\"') {
					stack.appendChar(ch);
				}
				stack.appendChar(ch);
			}
			stack.appendChar('\"');
		} else if ((print.flags & 0x40000) != 0) {
			stack.appendChar('#');
			stack.appendChar('#');
			stack.append(numValue);
		} else { // the other token types.
			val.format(stack, print.context.ctx, print.formatInfo);
		}
	}

	@Override
	public void write(BiffStream writer) {
		switch (getOpcode()) {
		case 31:
			// The value takes the short 16-bit form (token 30) only if it survives the int cast
			// and the mask. 42.0 gives 42, which matches, so 30 and a short are written. 70000
			// masks to 4464 and -1 masks to 65535, neither matches, so both fall back to 31 and a
			// full double.
			int asInt = (int) numValue & 0xFFFF;
			if (asInt == numValue) {
				writer.writeIndexByte((short) 30);
				writer.writeShort(asInt);
			} else {
				writer.writeIndexByte((short) 31);
				writer.writeDouble(numValue);
			}
			break;
		case 23:
			writer.writeIndexByte((short) 23);
			writer.writeString(strValue, false);
			break;
		case 29:
			writer.writeIndexByte((short) 29);
			// Any non-zero number is written as 1.
			int boolval = numValue == 0.0 ? 0 : 1;
			writer.writeByte(boolval);
			break;
		case 28:
			writer.writeIndexByte((short) 28);
			writer.writeByte((int) com.selnotia.util.CellValue.fromFormatCode((short) numValue));
			break;
		}
	}
}
