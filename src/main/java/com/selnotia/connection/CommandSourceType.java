/*
 * Enumerates command source kinds, each with a numeric code; fromCode returns the constant whose
 * code matches, or Null when none does, e.g. fromCode(9).
 */
package com.selnotia.connection;

public enum CommandSourceType
{
    Null(0),
    Cube(1),
    Sql(2),
    Table(3),
    Default(4),
    List(5);
    public int code;
    private CommandSourceType(int code)
    {
    	this.code=code;
    }
    public static CommandSourceType fromCode(int parCode)
    {
    	for (CommandSourceType enums :  CommandSourceType.values()) 
        {
			if(enums.code == parCode) {
                return enums;
            }
        }
        return Null;
    }    
    
}
