/*
 * One query parameter; valueType selects which typed attribute value is written under, with 2
 * meaning a cell.
 */
package com.selnotia.connection;

import com.selnotia.spreadsheet.CellRange2;

public class Parameter 
{
    public ParameterSqlType sqlType;
    public Object value;
    public ParameterKind kind;
    public boolean refreshOnChange;
    public String name;
    public String prompt;
    public byte valueType;
    public String cellAddress;
    public CellRange2 cellReference;
}
