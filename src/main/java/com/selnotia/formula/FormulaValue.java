package com.selnotia.formula;

/**
 * The result of evaluating a formula, as a chart checks it before taking the formula.
 */
public interface FormulaValue {

    /**
     * Whether the result is one a formula of a chart may give: not an error.
     */
    boolean isValidFormula();
}
