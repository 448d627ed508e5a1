/*
 * Wraps a single object reference, exposed read-only through getValue.
 */
package com.selnotia.util;

public class ValueHolder extends AbstractHolderBase
{
	private Object value;
	
	public Object getValue()
	{
		return value;
	}
}
