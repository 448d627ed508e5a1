package com.selnotia.formula;

import com.selnotia.util.AbstractValue;

/**
 * Base of the formula objects that are copied as values: the operators and the shared copyables.
 */
public class ArrayStrategy extends AbstractValue {

	/**
	 * Checks the state of the object; a subclass checks what it holds.
	 */
	protected void assertValidImpl() {
	}
}
