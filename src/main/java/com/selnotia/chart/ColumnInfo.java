package com.selnotia.chart;

/**
 * The information that a chart keeps for a column of its data.
 */
class ColumnInfo {
}
