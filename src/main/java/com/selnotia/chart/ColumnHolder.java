/*
 * Keeps an initially empty cache list typed for ColumnInfo entries.
 */
package com.selnotia.chart;

import com.selnotia.util.ObjectArrayList;

class ColumnHolder {

    private ObjectArrayList cache = new ObjectArrayList(ColumnInfo.class);

}
