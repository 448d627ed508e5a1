/*
 * Lists parameter SQL types, each with an integer code; the XML writer emits the constant name for
 * every type except ParamTypeUnknown (code 0).
 */
package com.selnotia.connection;

public enum ParameterSqlType
{
    ParamTypeWChar(-8),
    ParamTypeBit(-7),
    ParamTypeTinyInt(-6),
    ParamTypeBigInt(-5),
    ParamTypeLongVarBinary(-4),
    ParamTypeVarBinary(-3),
    ParamTypeBinary(-2),
    ParamTypeLongVarChar(-1),
    ParamTypeUnknown(0),
    ParamTypeChar(1),
    ParamTypeNumeric(2),
    ParamTypeDecimal(3),
    ParamTypeInteger(4),
    ParamTypeSmallInt(5),
    ParamTypeFloat(6),
    ParamTypeReal(7),
    ParamTypeDouble(8),
    ParamTypeDate(9),
    ParamTypeTime(10),
    ParamTypeTimestamp(11),
    ParamTypeVarChar(12);
    
    public int jdbcType;
    private ParameterSqlType(int jdType)
    {
    	this.jdbcType=jdType;
		
    }
    public static ParameterSqlType fromCode(int parCode)
    {
    	for (ParameterSqlType  enums :  ParameterSqlType.values()) 
        {
			if(enums.jdbcType == parCode) {
                return enums;
            }
        }
        // fromCode does a linear search over the codes; any code without a constant, e.g. 99,
        // yields ParamTypeUnknown, so its sqlType attribute is dropped.
        return ParameterSqlType.ParamTypeUnknown;
    }    
}
