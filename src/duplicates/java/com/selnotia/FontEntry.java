/*
 * Cache slot holding lookup fields (style holds the point size), font and metrics.
 */
package com.selnotia;

import java.awt.Font;
import java.awt.FontMetrics;

class FontEntry {
   Font font;
   FontMetrics metrics;
   String name;
   boolean bold;
   boolean italic;
   int style;
   int index = -1;
}
