/*
 * Declares a single check, isValid, with its meaning left to implementers.
 */
package com.selnotia.ss;

public interface Validatable
{
	public boolean isValid();
}
