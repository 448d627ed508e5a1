package com.selnotia.util;

/**
 * An engine exception made from a numeric error code, such as 45 for a value out of range or 64
 * for a text that is too long.
 */
public class CodedException extends XlsException
{
	/**
	 * The key of a coded message: the class it belongs to, its message number and its error code.
	 */
	public static class Code
	{
		private final Class owner;
		private final int id;
		private final short code;

		public Code(Class owner, int id, short code)
		{
			this.owner = owner;
			this.id = id;
			this.code = code;
		}
	}

	public CodedException(short code)
	{
		super(code);
	}
}
