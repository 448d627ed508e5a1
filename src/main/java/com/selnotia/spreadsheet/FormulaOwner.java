package com.selnotia.spreadsheet;

/**
 * Holds a formula that can be replaced.
 */
public interface FormulaOwner
{
    /**
     * Sets the formula; returns the one held before.
     */
    Formula swapFormula(Formula formula);
}
