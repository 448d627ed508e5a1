package com.selnotia.spreadsheet;

/**
 * Where a formula stands: in a cell, as an array formula, in a defined name, in a conditional
 * format rule, or in a data validation.
 */
public enum FormulaType
{
    CELL, ARRAY, NAME, CONDITIONAL, VALIDATION
}
