package com.selnotia.ss.pivot;

import com.selnotia.util.EnumConstant;

public interface PivotSortOptions {
  /**
   * Only the two instances exist, so values compare by identity, as PivotFieldState does.
   */
  final class SortOrder extends EnumConstant {
    public static final SortOrder ascending = new SortOrder();
    public static final SortOrder descending = new SortOrder();
  }
}
