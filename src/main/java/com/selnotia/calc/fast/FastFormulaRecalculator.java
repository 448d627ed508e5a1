package com.selnotia.calc.fast;

import com.selnotia.calc.FormulaRecalculator;

/**
 * The recalculation engine a sheet container tries first. It is the plain stand-in engine as
 * well.
 */
public class FastFormulaRecalculator extends FormulaRecalculator
{
}
