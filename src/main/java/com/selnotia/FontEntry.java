/*
 * One FontCache slot: the match key (style holds the point size) plus the built Font and metrics.
 */
package com.selnotia;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Utility class for FontCache
 */

 class FontEntry
{
   Font font;
  FontMetrics metrics;
  String name;
  boolean bold;
  boolean italic;
  int style;
  int index=-1;
}
