package com.selnotia.formula;

import com.selnotia.util.TextBuffer;

/**
 * The operators of a formula, kept in a list: their opcode, their text, their binding level (0
 * binds tightest, 9 loosest) and their form. optional marks a prefix operator, repeatable a
 * postfix one, and reversed an operator on references, whose result is a reference.
 */
public class PtgType
{
	/** The first operator of the list. */
	static PtgType head;

	/** The opcode of the operator. */
	public final short kind;
	public final char[] chars;
	public final int level;
	boolean optional;
	boolean repeatable;
	boolean reversed;
	PtgType next;

	static
	{
		// Longer texts come before the texts they start with, so "<>" and "<=" are matched before
		// "<".
		new PtgType(":", (short) 17, 0).reversed = true;
		new PtgType(" ", (short) 15, 1).reversed = true;
		new PtgType(",", (short) 16, 2).reversed = true;
		new PtgType("-", (short) 19, 3).optional = true;
		new PtgType("+", (short) 18, 3).optional = true;
		new PtgType("%", (short) 20, 4).repeatable = true;
		new PtgType("^", (short) 7, 5);
		new PtgType("*", (short) 5, 6);
		new PtgType("/", (short) 6, 6);
		new PtgType("+", (short) 3, 7);
		new PtgType("-", (short) 4, 7);
		new PtgType("&", (short) 8, 8);
		new PtgType("=", (short) 11, 9);
		new PtgType(">", (short) 13, 9);
		new PtgType("<", (short) 9, 9);
		new PtgType(">=", (short) 12, 9);
		new PtgType("<=", (short) 10, 9);
		new PtgType("<>", (short) 14, 9);
	}

	/** Adds the operator at the head of the list. */
	private PtgType(String text, short kind, int level)
	{
		this.chars = text.toCharArray();
		this.kind = kind;
		this.level = level;
		this.next = head;
		head = this;
	}

	/** The number of operands: 1 for prefix and postfix operators, 2 for the others. */
	public int getOperandCount()
	{
		return this.optional || this.repeatable ? 1 : 2;
	}

	/** The operator with the opcode, or null. */
	static PtgType forOpcode(int opcode)
	{
		for (PtgType t = head; t != null; t = t.next)
			if (t.kind == opcode)
				return t;
		return null;
	}

	static PtgType create(short opcode)
	{
		return forOpcode(opcode);
	}

	/** A formula token of the operator. */
	static FormulaToken forCode(short opcode)
	{
		return new FormulaToken(opcode, 0);
	}

	/**
	 * Writes the operator into the text of its operands on the stack: a prefix before the top
	 * operand, a postfix after it, and an infix between the two top operands, which become one.
	 */
	static void pushOperator(int opcode, EvalStack stack)
	{
		PtgType t = forOpcode(opcode);
		TextBuffer top = stack.buffers[stack.top];
		if (t.repeatable)
		{
			top.append(t.chars);
			return;
		}
		if (opcode == 16 && stack.separator != null)
			top.insertChar(stack.separator.ch, 0);
		else
			top.insertChars(t.chars, 0, 0, t.chars.length);
		if (!t.optional)
			stack.buffers[--stack.top].append(top);
	}
}
