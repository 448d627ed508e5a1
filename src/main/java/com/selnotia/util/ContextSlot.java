/*
 * Per-context lazy value: each instance fixes a slot index, and get creates the value once per
 * context.
 */
package com.selnotia.util;

public abstract class ContextSlot
{
 private int slotIndex = EngineContext.nextSlotIndex();

 protected ContextSlot()
 {
 }

 public final Object get(EngineContext c)
 {
  Object result = c.getSlot(this.slotIndex);
  
  if (result == null)
  {
   // setSlot returns the item it stored, so the created value is both cached and returned; create
   // runs again only if it returned null.
   result = c.setSlot(this.slotIndex, create(c));
  }
  
  return result;
 }
 
 protected abstract Object create(EngineContext c);
}
