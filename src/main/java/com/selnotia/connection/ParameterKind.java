/*
 * Parameter value sources; the writer maps Constant to value and Range to cell.
 */
package com.selnotia.connection;

public enum ParameterKind
{
    Prompt,
    Constant,
    Range,
}
