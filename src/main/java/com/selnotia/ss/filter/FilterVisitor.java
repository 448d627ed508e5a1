/*
 * Callback that applies prepared criteria to a pastable range.
 */
package com.selnotia.ss.filter;

import com.selnotia.util.XlsException;

public interface FilterVisitor {

	void apply(Pastable range, FilterCriteria criteria) throws XlsException;

}
