package com.selnotia.ss.pivot;

import com.selnotia.rules.DynamicFilterType;
import com.selnotia.ss.filter.RowGroup;

/**
 * A filter of a pivot table (the filter element of pivotTableDefinition): the field it filters,
 * the filter type, the measure it compares, the values it compares with and the auto filter that
 * holds its criteria.
 */
public class PivotFilter {
    public int fieldIndex;
    public int mpField = -1;
    public DynamicFilterType type = DynamicFilterType.unknown;
    public int filterId;
    public int measureHierarchy = -1;
    public int measureIndex = -1;
    public int rangeStart = -1;
    public int rangeEnd = -1;
    public String name;
    public String description;
    public String stringValue1;
    public String stringValue2;
    /**
     * The auto filter that holds the criteria of the filter.
     */
    public RowGroup filterSpec;

    /**
     * The criteria that the filter applies.
     */
    public RowGroup getCondition() {
        return filterSpec;
    }
}
