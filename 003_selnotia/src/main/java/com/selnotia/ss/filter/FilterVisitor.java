package com.selnotia.ss.filter;

import com.selnotia.util.XlsException;

/**
 * Applies criteria to range and may fail with XlsException.
 */
public interface FilterVisitor {

	void apply(RangePaster range, FilterCriteria criteria) throws XlsException;

}
