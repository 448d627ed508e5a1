package com.selnotia.util;

public class DigitAccumulator extends CharBuffer {

	public boolean enabled;

	public int count;

	public boolean flipped;

	public DigitAccumulator(EngineContext engineContext) {
		super(engineContext);
	}

	// adds the digit's numeric value to every stored entry
	public void addDigit(char digit) {
		// Example: '7' adds 7 to each of the first size entries.
		int delta = digit - '0';
		for (int i = 0; i < size; ++i)
			values[i] += delta;
	}
}
