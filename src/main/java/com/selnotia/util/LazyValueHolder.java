/*
 * Holds a Value built on first demand by the subclass's createValue and cached until clear or
 * release, and links that cache into the copy and share steps of BaseElement. sharedOwner returns
 * null here, so unless a subclass overrides it, copies build or fill separate values; with an
 * owner present, values are shared through that owner instead, and disposal skips values owned
 * elsewhere. Creating mutable or const copies and bindTo are rejected with
 * UnsupportedOperationException.
 */
package com.selnotia.util;

public abstract class LazyValueHolder extends BaseElement implements Copyable
{
  private Value cachedValue;
  
  public final Value ensureValue()
  {
    // If createValue returns null, nothing is cached and the next call tries again.
    if (cachedValue == null) cachedValue = createValue();
    return cachedValue;
  }

  public final boolean hasValue()
  {
    return cachedValue != null;
  }
  
  public final Value peekValue()
  {
    return cachedValue;
  }

  protected abstract Value createValue();
  
  @Override
  public void clear()
  {
    cachedValue = null;
    super.clear();
  }

  public void release()
  {
    // Dispose runs before clear, because clear drops the cached reference that disposeOwned needs.
    dispose();
    clear();
  }
  
  @Override
  protected void disposeOwned()
  {
    // The value is disposed only when there is no shared owner or it belongs to that owner, so a
    // value shared from another owner stays alive.
    if (cachedValue != null)
    	if (!hasSharedOwner() || sharedOwner() == cachedValue.getOwner())
    		cachedValue.dispose();
  }
  
  public final Mutable createMutable(CopyInfo ctx)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Mutable createMutableFor(CopyInfo ctx)
  {
    throw new UnsupportedOperationException();
  }

  public Const createConst(CopyInfo ctx)    
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void copyFromShared(SharedConst source, CopyInfo ctx, boolean copyShared)
  {
    LazyValueHolder src = (LazyValueHolder) source;
    // This writes into the source's cache: with sharing allowed the source gets a share copy,
    // otherwise this value is assigned into the source's value, which is created if needed.
    if (copyShared && cachedValue != null)
    {
      if (hasSharedOwner() && cachedValue.canShare(ctx))
        src.cachedValue = (Value) cachedValue.shareCopy(ctx);
      else cachedValue.assignTo(src.ensureValue(), ctx);
    }
    super.copyFromShared(source, ctx, copyShared);
  }

  @Override
  protected void copyToTarget(Const source, CopyInfo ctx)
  {
    LazyValueHolder src = (LazyValueHolder) source;
    // Skipped when this holder has a shared owner, so nothing is copied into a value it shares.
    if (src.cachedValue != null && !hasSharedOwner())
      src.cachedValue.assignTo(ensureValue(), ctx);
    super.copyToTarget(source, ctx);
  }
  
  public void assignFrom(Const source, CopyInfo ctx)
  {
    LazyValueHolder src = (LazyValueHolder) source;
    // The old value is released only if the reference changed, so a value kept as is is not freed.
    Value old = cachedValue;
    src.shareTo(this, ctx, false);
    if (src.cachedValue == null) cachedValue = null;
    else if (hasSharedOwner()) cachedValue = (Value) src.cachedValue.shareWith(sharedOwner(), ctx);
    else cachedValue = (Value) src.cachedValue.newInstance(ctx);
    if (old != cachedValue) CopyUtil.release((Const) old, ctx);    
  }

  @Override
  protected void copyInto(Const source, CopyInfo ctx)
  {
    LazyValueHolder src = (LazyValueHolder) source;
    Value old = cachedValue;
    if (src.cachedValue == null) cachedValue = null;
    else if (hasSharedOwner())
    	cachedValue = (Value) src.cachedValue.shareWith(sharedOwner(), ctx);
    else ensureValue().copy(src.ensureValue(), ctx);
    super.copyInto(source, ctx);
    if (old != cachedValue) CopyUtil.release((Const) old, ctx);
  }
  
  public void bindTo(Const source, CopyInfo ctx)
  {
    throw new UnsupportedOperationException();
  }
  
  protected final boolean hasSharedOwner()
  {
    return sharedOwner() != null;
  }

  protected SharedConst sharedOwner()
  {
    return null;
  }
  
  public void shareFrom(Const source, CopyInfo ctx)
  {
    LazyValueHolder src = (LazyValueHolder) source;
    src.shareTo(this, ctx, false);
    // Aliases the source's value object directly, without copying it or releasing the value this
    // holder had before.
    cachedValue = src.cachedValue;
  }
  
  public void setCachedValue(Value value)
  {
  	// Replaces the cache without disposing the value it held.
  	cachedValue = value;
  }
}
