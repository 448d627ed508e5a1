/*
 * Rule types coded 0x01 to 0x06; fromCode maps any other code, such as 0 or 7, to CF_TYPE_CELLIS.
 */
package com.selnotia.rules.cf;

public enum CfType
{
	CF_TYPE_CELLIS(0x01),
	CF_TYPE_EXPRIS(0x02),
	CF_TYPE_GRADIENT(0x03),
	CF_TYPE_DATABAR(0x04),
	CF_TYPE_FILTER(0x05),
	CF_TYPE_MULTISTATE(0x06);

	public int code;

	private CfType(int code)
	{
		this.code = code;
	}

	public static CfType fromCode(int code)
	{
		for (CfType type : values())
		{
			if (type.code == code)
			{
				return type;
			}
		}
		return CF_TYPE_CELLIS;
	}
}
