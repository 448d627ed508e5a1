/*
 * Lists connection kinds with the numeric codes that become the type attribute and binary type
 * field; the last four use codes 100 to 103 instead of continuing after 8.
 */
package com.selnotia.connection;

public enum ConnectionType
{
    ConnectionTypeODBC(1),
    ConnectionTypeDAO(2),
    ConnectionTypeFILE(3),
    ConnectionTypeWEB(4),
    ConnectionTypeOLEDB(5),
    ConnectionTypeTEXT(6),
    ConnectionTypeADO(7),
    ConnectionTypeDSP(8),
    
    ConnectionTypeOLEDBPP(100),
    ConnectionTypeDATAFEED(101),
    ConnectionTypeWORKSHEET(102),
    ConnectionTypeTEXTPP(103);
    
    public int code;
    private ConnectionType(int code)
    {
    	this.code=code;
    }
    public static ConnectionType fromCode(int parCode)
    {
    	for (ConnectionType enums :  ConnectionType.values()) 
        {
			if(enums.code == parCode) {
                return enums;
            }
        }
        // An unknown code yields ConnectionTypeODBC rather than null, so fromCode(9) returns the
        // ODBC constant.
        return ConnectionTypeODBC;
    }    
}
