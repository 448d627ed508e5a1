/*
 * Keeps a formula builder beside the FieldValue state it extends; a new field is marked fixed, and
 * copies are made through createInstance and copyBase, which carry the formula over.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A calculated field of a pivot cache: a field whose values its formula computes from other
 * fields.
 */
public class CalcField extends FieldValue {

    private PivotItemCollection.SharedFormulaBuilder calcFormula;

    public CalcField(WorkbookSheet context) {
        super(context);
        setFixed(true);
    }

    protected CalcField(CalcField other, CopyInfo copyInfo) {
        super(other, copyInfo);
    }

    @Override
    public Mutable createInstance(CopyInfo copyInfo) {
        return new CalcField(this, copyInfo);
    }

    @Override
    public void copyBase(Const source, CopyInfo copyInfo) {
        super.copyBase(source, copyInfo);
        // The formula is taken from the source through clone in the same copyInfo pass rather than
        // shared by reference; a source with no formula leaves this one null.
        PivotItemCollection.SharedFormulaBuilder from = ((CalcField) source).calcFormula;
        calcFormula = from != null ? (PivotItemCollection.SharedFormulaBuilder) from.clone(copyInfo) : null;
    }

    public PivotItemCollection.SharedFormulaBuilder getCalcFormula() {
        return calcFormula;
    }

    public void setCalcFormula(PivotItemCollection.SharedFormulaBuilder calcFormula) {
        this.calcFormula = calcFormula;
    }
}
