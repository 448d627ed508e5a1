/*
 * Defines the two sort orders, ascending and descending, as fixed shared instances.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.ShortEnum;

public interface PivotSortOptions {
  final class SortOrder extends ShortEnum {
    public static final SortOrder ascending = new SortOrder();
    public static final SortOrder descending = new SortOrder();
  }
}
