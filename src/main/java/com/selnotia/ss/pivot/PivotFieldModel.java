/*
 * Declares a pivot field's layout and totals settings as get and set pairs, along with the two
 * fixed value sets those settings take.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.ShortEnum;

public interface PivotFieldModel extends PivotItemFlags {
  LayoutMode getLayoutMode();
  TotalsMode getTotalsMode();

  void setLayoutMode(LayoutMode layoutMode);
  void setTotalsMode(TotalsMode totalsMode);

  /**
   * Four fixed instances compared by identity; PivotFieldModelImpl maps none, tabular and outline
   * to record filter flags.
   */
  final class LayoutMode extends ShortEnum {
    public static final LayoutMode none = new LayoutMode();
    public static final LayoutMode tabular = new LayoutMode();
    public static final LayoutMode outline = new LayoutMode();
    public static final LayoutMode compact = new LayoutMode();
  }

  /**
   * Custom keeps per-subtotal flags, while none and automatic make
   * PivotFieldModelImpl.setTotalsMode clear them.
   */
  final class TotalsMode extends ShortEnum {
    public static final TotalsMode none = new TotalsMode();
    public static final TotalsMode custom = new TotalsMode();
    public static final TotalsMode automatic = new TotalsMode();
  }
}
