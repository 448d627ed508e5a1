package com.selnotia.util;

public class DigitAccumulator extends CharBuffer {

	public boolean present;

	public int digits;

	public boolean grouping;

	public DigitAccumulator(EngineContext engineContext) {
		super(engineContext);
	}

	// shifts every loaded digit so that '0' becomes digit, as for native digits
	public void addDigit(char digit) {
		// Example: with digit '\u0e50' the loaded "12" becomes the Thai digits one and two.
		int delta = digit - '0';
		for (int i = start; i < length; ++i)
			chars[i] += delta;
	}
}
