package com.selnotia.ss.pivot;

import java.util.HashMap;

/**
 * Adds up the values of a field of a pivot table by the items of another field: one total for
 * each item and column, from the records or from the formula of a calculated field.
 */
public class GroupTotalCalculator {
    private final PivotTable2 table;
    private CacheField target;
    private int targetItem;
    private final HashMap<Long, double[]> totals = new HashMap<Long, double[]>();

    GroupTotalCalculator(PivotTable2 table) {
        this.table = table;
    }

    /**
     * The field whose values are added up, and the item of it that the totals are for.
     */
    public void setTarget(CacheField field, int item) {
        this.target = field;
        this.targetItem = item;
        totals.clear();
    }

    private double[] slot(int item, int col) {
        Long key = Long.valueOf(((long) item << 32) | (col & 0xffffffffL));
        double[] slot = totals.get(key);
        if (slot == null) {
            // count, count of numbers, sum, sum of squares, min, max, product, fixed value flag
            slot = new double[] { 0, 0, 0, 0, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, 1, 0 };
            totals.put(key, slot);
        }
        return slot;
    }

    private static void add(double[] slot, SharedItem value) {
        if (value == null || value.isMissingItem() || value.isBlank())
            return;
        slot[0]++;
        if (value.isNumber() || value.isDate()) {
            double number = value.getNumber();
            slot[1]++;
            slot[2] += number;
            slot[3] += number * number;
            slot[4] = Math.min(slot[4], number);
            slot[5] = Math.max(slot[5], number);
            slot[6] *= number;
        }
    }

    /**
     * Adds the value that record has in the target field to the total of item and col.
     */
    public void accumulate(int item, int col, int record) {
        if (target != null && record < target.getPendingCount())
            add(slot(item, col), target.getItemAt(record));
    }

    /**
     * Adds the records that view selects to the total of item and col, as records of field.
     */
    public void accumulateView(int item, int col, PivotView view, int dataIndex, PivotField field, int function) {
        if (view == null || target == null)
            return;
        for (int record = 0; record < target.getPendingCount(); record++) {
            if (selects(view, record))
                accumulate(item, col, record);
        }
    }

    private static boolean selects(PivotView view, int record) {
        for (int r = 0; r < view.getReferenceCount(); r++) {
            PivotValueNode reference = view.getReference(r);
            CacheField field = reference.getCacheField();
            if (field == null || reference.getItemCount() == 0)
                continue;
            SharedItem value = field.getItemAt(record);
            if (value == null || !reference.coversIndex(value.getLegacyNewIndex()))
                return false;
        }
        return true;
    }

    /**
     * Sets the total of item and col to the value of expression, from the sums of the fields it
     * names.
     */
    public void accumulateFormula(int item, int col, CacheFormula.Expression expression, Object context, int function) {
        PivotCache cache = table.getPivotCache();
        double[] sums = new double[cache.getCellCount()];
        for (int f = 0; f < sums.length; f++) {
            CacheField field = cache.cellAt(f);
            double sum = 0;
            for (int record = 0; record < field.getPendingCount(); record++) {
                SharedItem value = field.getItemAt(record);
                if (value != null && value.isNumber())
                    sum += value.getNumber();
            }
            sums[f] = sum;
        }
        double[] slot = slot(item, col);
        slot[2] = expression.evaluate(sums);
        slot[7] = 1;
    }

    /**
     * The total of item and col by function (0 sum, 1 count, 2 average, 3 max, 4 min, 5 product,
     * 6 count numbers, 7 stdDev, 8 stdDevp, 9 var, 10 varp); NaN when it divides by zero.
     */
    public double compute(int item, int col, int fieldIndex, int toItem, int function) {
        double[] slot = slot(item, col);
        if (slot[7] != 0)
            return slot[2];
        double count = slot[0];
        double numbers = slot[1];
        switch (function) {
        case 1:
            return count;
        case 2:
            return numbers == 0 ? Double.NaN : slot[2] / numbers;
        case 3:
            return numbers == 0 ? 0 : slot[5];
        case 4:
            return numbers == 0 ? 0 : slot[4];
        case 5:
            return numbers == 0 ? 0 : slot[6];
        case 6:
            return numbers;
        case 7:
        case 9: {
            if (numbers < 2)
                return Double.NaN;
            double variance = (slot[3] - slot[2] * slot[2] / numbers) / (numbers - 1);
            return function == 7 ? Math.sqrt(Math.max(variance, 0)) : variance;
        }
        case 8:
        case 10: {
            if (numbers < 1)
                return Double.NaN;
            double variance = (slot[3] - slot[2] * slot[2] / numbers) / numbers;
            return function == 8 ? Math.sqrt(Math.max(variance, 0)) : variance;
        }
        default:
            return slot[2];
        }
    }
}
