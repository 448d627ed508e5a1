package com.selnotia.chart;

import com.selnotia.style.IntRect;
import com.selnotia.model.Anchor;

/**
    AnchorRect is a IntRect with a autoSize property
 */
public class AnchorRect extends IntRect implements Anchor {
  public boolean autoSize;

  public AnchorRect() {}
  /**
   * Copies the rectangle from src together with its autoSize flag.
   */
  public AnchorRect(AnchorShape src) {
    super(src);
    autoSize=src.autoSize;
  }
}
