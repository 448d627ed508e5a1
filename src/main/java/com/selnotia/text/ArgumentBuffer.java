package com.selnotia.text;

import com.selnotia.util.MutableCharBuffer;

/**
 * A text to apply together with its arguments.
 */
public class ArgumentBuffer extends MutableCharBuffer {

	private final ArgumentList arguments;

	public ArgumentBuffer(MutableCharBuffer text, ArgumentList arguments) {
		super(text);
		this.arguments = arguments;
	}

	public ArgumentList getArguments() {
		return arguments;
	}
}
