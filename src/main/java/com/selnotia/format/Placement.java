package com.selnotia.format;

/**
 * How a control is placed over its cells, kept with its anchor and copied with it.
 */
public class Placement {

	/**
	 * Makes this placement equal to the other.
	 */
	public void assign(Placement other) {
	}
}
