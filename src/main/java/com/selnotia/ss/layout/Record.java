package com.selnotia.ss.layout;

import com.selnotia.ss.filter.FilterCriteria;

/**
 * The criteria that the rows of a range are filtered by, as a list of row indexes reads them.
 */
public class Record {

    private final FilterCriteria criteria;

    public Record(FilterCriteria criteria) {
        this.criteria = criteria;
    }

    public FilterCriteria getCriteria() {
        return criteria;
    }
}
