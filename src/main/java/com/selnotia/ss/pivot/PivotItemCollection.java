package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Indexed;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

import java.util.ArrayList;

/**
 * A formula of a pivot cache and the field and item references it is built from: the formula of
 * a calculated field (SharedFormulaBuilder) or of a calculated item (PivotItemGroup).
 */
public abstract class PivotItemCollection extends MutableBase {

    /**
     * The formula of a calculated field; field is the field it computes.
     */
    public static class SharedFormulaBuilder extends PivotItemCollection {
        private FieldValue field;

        public SharedFormulaBuilder(FieldValue field, DrawObject formula, SeriesRef.SeriesRefList refs) {
            super(formula, refs);
            this.field = field;
        }

        @Override
        protected Mutable createCopy(CopyInfo copyInfo) {
            return new SharedFormulaBuilder(null, null, null);
        }

        @Override
        protected void copyFrom(Const source, CopyInfo copyInfo) {
            super.copyFrom(source, copyInfo);
            FieldValue from = ((SharedFormulaBuilder) source).field;
            field = from != null ? (FieldValue) from.getCopy(copyInfo) : null;
        }

        public FieldValue getField() {
            return field;
        }

        public void setField(FieldValue field) {
            this.field = field;
        }

        /**
         * Binds the references again to the fields of the cache of the calculated field.
         */
        @Override
        public void flush() {
            if (field != null)
                bind(field.getContext());
        }
    }

    /**
     * The formula of a calculated item, held by the pivot area (Selection) of the item.
     */
    public static class PivotItemGroup extends PivotItemCollection implements Selection.SelectionInfo {

        public PivotItemGroup(DrawObject formula, SeriesRef.SeriesRefList refs) {
            super(formula, refs);
        }

        @Override
        protected Mutable createCopy(CopyInfo copyInfo) {
            return new PivotItemGroup(null, null);
        }
    }

    /**
     * The formulas of the calculated fields of a cache, in the order of the fields.
     */
    public static class ItemList {
        private final ArrayList<PivotItemCollection> items = new ArrayList<PivotItemCollection>();

        public int size() {
            return items.size();
        }

        public PivotItemCollection get(int index) {
            return items.get(index);
        }

        public void set(int index, PivotItemCollection item) {
            items.set(index, item);
        }

        public void add(PivotItemCollection item) {
            items.add(item);
        }

        public int indexOf(PivotItemCollection item) {
            return items.indexOf(item);
        }

        /**
         * Makes this list hold copies of the formulas of source, made in the copy operation of
         * copyInfo.
         */
        public void copy(ItemList source, CopyInfo copyInfo) {
            items.clear();
            for (PivotItemCollection item : source.items)
                items.add(item == null ? null : (PivotItemCollection) item.clone(copyInfo));
        }

        /**
         * Marks the compiled formulas that a table holds by index as used, so they are kept.
         */
        public void markUsed() {
            for (PivotItemCollection item : items)
                if (item != null && item.getFormula() instanceof Indexed)
                    ((Indexed) item.getFormula()).setUsedIndexFlag();
        }
    }

    private DrawObject formula;
    private SeriesRef.SeriesRefList refs;

    protected PivotItemCollection(DrawObject formula, SeriesRef.SeriesRefList refs) {
        this.formula = formula;
        this.refs = refs != null ? refs : new SeriesRef.SeriesRefList();
    }

    @Override
    protected void copyFrom(Const source, CopyInfo copyInfo) {
        PivotItemCollection from = (PivotItemCollection) source;
        formula = from.formula;
        refs = (SeriesRef.SeriesRefList) from.refs.clone(copyInfo);
        super.copyFrom(source, copyInfo);
    }

    public DrawObject getFormula() {
        return formula;
    }

    public void setFormula(DrawObject formula) {
        this.formula = formula;
    }

    public SeriesRef.SeriesRefList getSeriesRefs() {
        return refs;
    }

    public int getRefCount() {
        return refs.size();
    }

    public SeriesRef getRef(int index) {
        return refs.getPoint(index);
    }

    /**
     * Resolves the references against the fields of cache.
     */
    public void bind(WorkbookSheet cache) {
        for (int i = 0; i < refs.size(); i++)
            refs.getPoint(i).resolve(cache);
    }

    /**
     * Brings the references up to date before the cache is refreshed; a calculated item's
     * references are bound later, by the cache, through bind.
     */
    public void flush() {
    }
}
