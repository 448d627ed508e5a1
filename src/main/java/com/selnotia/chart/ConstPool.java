/*
 * Keeps an ObjectArray typed for ChartShape, with no accessors.
 */
package com.selnotia.chart;

import com.selnotia.util.ObjectArray;

class ConstPool
{
	private ObjectArray table = new ObjectArray(ChartShape.class);
}
