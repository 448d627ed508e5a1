/*
 * Gives renderers the engine context and the indexed palette that color references resolve
 * against.
 */
package com.selnotia.drawing;

import com.selnotia.style.IndexedPalette;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Shared;

public abstract interface RenderContext
  extends Shared
{
  public abstract EngineContext getEngineContext();
  
  public abstract IndexedPalette getPalette();
}
