/*
 * Holds one visible row's cell formats and the overflowing neighbours found on each side.
 */
package com.selnotia.spreadsheet;

class CellEdgeCache {
   FormatCell[] cells;
   FormatCell leftEdge;
   FormatCell rightEdge;
   short lastColumn;
   short leftEdgeColumn;
   short rightEdgeColumn;
}
