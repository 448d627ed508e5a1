package com.selnotia.util;

/**
 * An object that stands for one coded message, given by its key.
 */
public class CodedBase
{
	private final CodedException.Code key;

	public CodedBase(CodedException.Code key)
	{
		this.key = key;
	}
}
