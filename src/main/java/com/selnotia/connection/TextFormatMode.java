/*
 * Text format modes coded 0 to 2; fromCode scans the constants and returns none for both code 0
 * and any unknown code.
 */
package com.selnotia.connection;

public enum TextFormatMode
{
	none(0),
	rtf(1),
	all(2);

	public int	code;

	private TextFormatMode(int code)
	{
		this.code = code;
	}

	public static TextFormatMode fromCode(int code)
	{
		for (TextFormatMode action : values())
		{
			if (action.code == code)
			{
				return action;
			}
		}
		return none;
	}
}
