/*
 * OLAP options; false sendLocale and true serverFill are defaults XML omits.
 */
package com.selnotia.connection;

class OlapOptions 
{
    public boolean sendLocale=false;
    public boolean serverFill=true;
    public int rowDrillCount;
}
