/*
 * Lists credential methods with codes written as one byte in the binary record; fromCode falls
 * back to integrated, which the XML writer omits.
 */
package com.selnotia.connection;

public enum CredentialsMethod 
{
    integrated(0),
    none(1),
    stored(2);
    
    public int code;
    private CredentialsMethod(int code)
    {
    	this.code=code;
    }
    public static CredentialsMethod fromCode(int parCode)
    {
    	for (CredentialsMethod enums :  CredentialsMethod.values()) 
        {
			if(enums.code == parCode) {
                return enums;
            }
        }
        return integrated;
    }
}
