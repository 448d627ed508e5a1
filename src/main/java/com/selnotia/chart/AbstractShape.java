/*
 * Represents one drawable entry whose state comes from its model unless a shadow TypedBlock
 * overrides it. getActiveState picks the shadow when present, otherwise the model. updateFrom
 * creates the shadow, applies a workbook style to it, and drops it again when it ends up matching
 * the model. Subclasses supply the row and column range, font, fill, border and label text. The
 * visible flag is separate from the shadow, and show resets both.
 */
package com.selnotia.chart;

import com.selnotia.format.CellFormat;
import com.selnotia.util.Const;
import com.selnotia.util.FormatRunBuffer;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SortableBase;
import com.selnotia.util.SortedConstList;

public abstract class AbstractShape extends SortableBase {
  /**
   * Null means the model's own state is used; getOrCreateShadow creates it on demand.
   */
  private TypedBlock shadow;
  public boolean visible;

  private class BoundView extends ContentState.Base implements Listener {
    /**
     * The view is bound to the state active at construction, shadow or model.
     */
    private BoundView(AbstractLabelCopy target) {
      super(AbstractShape.this.getActiveState(), target);
    }
  }

  AbstractShape() {
  }

  public AbstractShape(AbstractShape b, CopyInfo copyinfo) {
    super(b, copyinfo);
  }

  @Override
  public Mutable newInstance(CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const object, CopyInfo copyinfo) {
    AbstractShape b = (AbstractShape) object;
    // The shadow is copied through ObjectCopier before the superclass copy runs.
    shadow = (TypedBlock) ObjectCopier.copyConst((Const) b.shadow, copyinfo);
    visible = b.visible;
    super.copy(object, copyinfo);
  }

  public void clearShadow() {
    shadow = null;
  }

  public ContentState getOrCreateShadow() {
    if (!hasShadow()) {
      // A new shadow is anchored at the model's chart sheet and starts from the model's state.
      shadow = new TypedBlock(getAnchor(), (short) 1);
      shadow.initFrom(getModel());
    }
    return shadow;
  }

  public final boolean hasShadow() {
    return shadow != null;
  }

  public ContentState getState() {
    return getActiveState();
  }

  public ContentState getActiveState() {
    return (hasShadow()) ? shadow : getModel();
  }

  public CellFormat getSize() {
    return getModel().getFormat();
  }

  public abstract SheetModel getModel();

  public abstract FormatRunBuffer transform(FormatRunBuffer target);

  public boolean isPendingDraw() {
    // True for visible shapes with no shadow.
    return visible && (!hasShadow());
  }

  public boolean isVisible() {
    return visible;
  }

  void handleNotice(SortedConstList notice) {
    // Change notices, refresh and finish reach the shadow only when one exists.
    if (hasShadow())
      shadow.applyChange(notice);
  }

  void refreshShadow() {
    if (hasShadow())
      shadow.refresh();
  }

  void resetShadow() {
    clearShadow();
  }

  void finishShadow() {
    if (hasShadow())
      shadow.finish();
  }

  ChartSheet getAnchor() {
    return getModel().chartSheet;
  }

  void show() {
    clearShadow();
    visible = true;
  }

  void updateFrom(Workbook lhs, boolean onlyCreated) {
    // A hidden shape loses its shadow. When onlyCreated is true, only an existing shadow is
    // restyled. A shadow that matches the model after styling is dropped.
    if (isVisible()) {
      if ((!onlyCreated) || hasShadow()) {
        ContentState shadow = getOrCreateShadow();
        shadow.applyStyle(lhs);
        if (shadow.matches(getModel()))
          clearShadow();
      }
    } else
      clearShadow();
  }

  public Listener createBinding(AbstractLabelCopy chart) {
    return new BoundView(chart);
  }

  public void setVisible(boolean flag) {
    visible = flag;
  }

  public abstract boolean isEditable();

  public abstract PageSetup getFont();

  public abstract boolean isMerged();

  public abstract int getLeftColumn();

  public abstract FrameStyle getFill();

  public abstract com.selnotia.chart.CellFormat getBorder();

  public abstract int getBottomRow();

  public abstract int getTopRow();

  public abstract int getRightColumn();

  public abstract boolean isSelectable();

}
