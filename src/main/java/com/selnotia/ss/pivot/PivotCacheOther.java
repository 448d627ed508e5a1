package com.selnotia.ss.pivot;

/**
 * A calculated field of a pivot cache: its values come from a formula over the other fields.
 */
public class PivotCacheOther extends CacheField {
    private CacheFormula.Expression expression;

    public PivotCacheOther(PivotCache cache, int index, String formula) {
        super(cache, index);
        setFormula(formula);
    }

    @Override
    public void setFormula(String formula) {
        super.setFormula(formula);
        this.expression = null;
    }

    /**
     * The parsed formula.
     */
    public CacheFormula.Expression getExpression() {
        if (expression == null)
            expression = CacheFormula.parse(getContext(), getFormula());
        return expression;
    }
}
