package com.selnotia.formula;

import com.selnotia.util.IndexSlot;

/**
 * A formula as its tokens are emitted: the first of its tokens, and the codes that the tokens
 * emit in order.
 */
public class Emitter extends IndexSlot {
	/**
	 * The first token of the formula.
	 */
	public FormulaToken token;
	private int[] codes = new int[16];
	private int count;

	/**
	 * Appends a code.
	 */
	public void emit(int code) {
		if (count == codes.length) {
			int[] grown = new int[codes.length * 2];
			System.arraycopy(codes, 0, grown, 0, count);
			codes = grown;
		}
		codes[count++] = code;
	}

	/**
	 * The number of codes emitted.
	 */
	public int size() {
		return count;
	}

	public int codeAt(int index) {
		return codes[index];
	}
}
