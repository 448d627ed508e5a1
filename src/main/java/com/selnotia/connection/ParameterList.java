/*
 * Ordered parameter collection; the XML writer emits the parameters in insertion order after a
 * count attribute.
 */
package com.selnotia.connection;

import java.util.ArrayList;
import java.util.List;

public class ParameterList
{
   public List<Parameter> parameters= new ArrayList<Parameter>();
    /**
     * Appends a parameter holding only name and sqlType and returns it for the caller to fill in;
     * a repeated name adds a second entry.
     */
    public Parameter addParameter(String name,ParameterSqlType sqlType)
    {
        Parameter parameter= this.createParameter(name,sqlType);
        this.parameters.add(parameter);
        return parameter;
    }
    private Parameter createParameter(String name,ParameterSqlType sqlType)
    {
        Parameter parameter= new Parameter();
        parameter.name=name;
        parameter.sqlType= sqlType;
        return parameter;
    }    
}
