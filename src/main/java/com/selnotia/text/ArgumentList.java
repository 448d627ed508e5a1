package com.selnotia.text;

import java.util.ArrayList;

/**
 * The arguments given with a text that is applied to cells, by position.
 */
public class ArgumentList {

	private final ArrayList<Object> arguments = new ArrayList<Object>();

	public int size() {
		return arguments.size();
	}

	public Object get(int index) {
		return arguments.get(index);
	}

	public void set(int index, Object argument) {
		arguments.set(index, argument);
	}

	public void add(Object argument) {
		arguments.add(argument);
	}
}
