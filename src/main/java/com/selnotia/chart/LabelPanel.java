/*
 * Serves as the layout state of a chart layer: changes mark the layer for refresh, and the layout
 * is rebuilt at the layer's width and height. Peers created for label copies report a fixed
 * padding. Copying duplicates the layer through ObjectCopier with the same allocator.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedConst;

public class LabelPanel extends LayoutState {
  Chart layer; // parent layer

  private class LabelPeer extends ContentState.Base
    implements LabelLayer {

    @Override
    protected int getPadding() {
      return 200;
    }

    protected LabelPeer(AbstractLabelCopy chart) {
      super(LabelPanel.this, chart);
    }
  }

  LabelPanel(Chart parent) {
    super(parent.getChartSheet());
    layer = parent;
  }

  protected LabelPanel(LabelPanel source, CopyInfo allocator) {
    super(source, allocator);
  }

  @Override
  public Mutable createCopy(CopyInfo allocator) {
    return new LabelPanel(this, allocator);
  }

  @Override
  public void copyFrom(Const source, CopyInfo allocator) {
    // The source must be a LabelPanel, or the cast throws ClassCastException.
    LabelPanel box = (LabelPanel)source;
    super.copyFrom(source, allocator);
    layer = (Chart)ObjectCopier.copy(
      (SharedConst)box.layer, allocator);
  }

  @Override
  LayoutState getParentNode() {
    return getState().parent;
  }

  @Override
  void applyChanges() {
    layer.markRefresh(false);
  }

  @Override
  void rebuildLayout() {
    layout = getState().
      createLayout(layer.getWidth(), layer.getHeight());
  }

  @Override
  public LabelLayer createPeer(AbstractLabelCopy model) {
    return new LabelPeer(model);
  }
}
