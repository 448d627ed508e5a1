package com.selnotia.ss.pivotcache;

/**
 * Turns the texts of the cache records into values, such as error texts into error codes.
 */
public class SharedStrings
{
	private static final String[] ERROR_TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
	private static final byte[] ERROR_CODES = { 0, 7, 15, 23, 29, 36, 42 };

	/**
	 * The code of an error text (0 #NULL!, 7 #DIV/0!, 15 #VALUE!, 23 #REF!, 29 #NAME?, 36 #NUM!,
	 * 42 #N/A); an unknown text gives the code of #N/A.
	 */
	public byte lookup(String errorText)
	{
		for (int i = 0; i < ERROR_TEXTS.length; i++)
			if (ERROR_TEXTS[i].equalsIgnoreCase(errorText.trim()))
				return ERROR_CODES[i];
		return 42;
	}
}
