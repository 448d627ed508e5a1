package com.selnotia.formula;

import com.selnotia.util.AbstractValue;

/**
 * Base of the contexts a formula is worked in, such as the calculation of an array formula or
 * the printing of a formula.
 */
public abstract class FormulaContext extends AbstractValue {
}
