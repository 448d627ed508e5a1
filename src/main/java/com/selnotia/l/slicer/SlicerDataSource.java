/*
 * Holds a slicer cache's data; the writers emit olap when it is set, otherwise tabular.
 */
package com.selnotia.l.slicer;

class SlicerDataSource {
	public OlapPivotCache olap;
	public FilterGroup tabular;

}
