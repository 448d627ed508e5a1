package com.selnotia.calc.fast;

import com.selnotia.calc.FormulaRecalculator;

/**
 * The recalculation engine a sheet container tries first: the formula engine of the workbooks,
 * as FormulaRecalculator hands the work on to it.
 */
public class FastFormulaRecalculator extends FormulaRecalculator
{
}
