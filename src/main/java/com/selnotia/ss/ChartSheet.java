package com.selnotia.ss;

import com.selnotia.registry.SheetRef;

/**
 * A chart sheet of the registry: an object that is a sheet holding one chart.
 */
public class ChartSheet extends SheetRef {
}
