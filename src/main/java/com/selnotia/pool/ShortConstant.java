package com.selnotia.pool;

import com.selnotia.util.NumberBase;

/**
 * short constant object
 */
public class ShortConstant extends NumberBase {
	/**
	 * Constructor using a short type of value.
	 * @param v short
	 */
	public ShortConstant(short v) {
		super(v);
	}
}
