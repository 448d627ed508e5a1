/*
 * Joins ChartObject and Node and adds one refreshNode operation.
 */
package com.selnotia.chart;

import com.selnotia.common.Node;

public interface ChartNode extends ChartObject, Node
{
	void refreshNode();
}
