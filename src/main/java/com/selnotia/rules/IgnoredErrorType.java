/*
 * Ignored error kinds with single-bit codes; fromCode matches only an exact code, so a combined
 * value such as 0x5 returns none.
 */
package com.selnotia.rules;

public enum IgnoredErrorType
{

	none(0x0),
	evalError(0x1),
	emptyCellReference(0x2),
	numberStoredAsText(0x4),
	formula(0x8),
	formulaRange(0x10),
	twoDigitTextYear(0x20),
	unlockedFormula(0x40),
	listDataValidation(0x80),
	calculatedColumn(0x100);

	public int code;

	private IgnoredErrorType(int code)
	{
		this.code = code;
	}

	public static IgnoredErrorType fromCode(int code)
	{
		for (IgnoredErrorType action : values())
		{
			if (action.code == code)
			{
				return action;
			}
		}
		return none;
	}
}
