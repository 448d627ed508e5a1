/*
 * Base for objects whose instantiation, copying and disposal all go through a per-instance
 * SharedStore. The static copyOps adapter lets the store call back into overridable hooks on
 * whichever instance it is given, so subclasses customise behaviour through those hooks while the
 * public entry points stay final. By default the hooks do nothing, copy nothing, or return false
 * or null.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedStore;

public class SharedCopyable extends ArrayStrategy
    implements Shared {
  private final SharedStore store = new SharedStore();
  // Routes the store's callbacks to the hooks of this class.
  private static SharedStore.Ops copyOps = new SharedStore.Ops() {
    @Override
    public SharedStore getStore(Shared s) { return ((SharedCopyable)s).store; }
    @Override
    public void onCopy(SharedConst target, Shared otherSharedImpl, CopyInfo cinfo, boolean checkExisting) {
      ((SharedCopyable)target).onCopy(otherSharedImpl, cinfo, checkExisting);
    }
    @Override
    public Mutable createInstance(SharedConst otherSharedImpl, CopyInfo cinfo) {
      return ((SharedCopyable)otherSharedImpl).createInstance(cinfo);
    }
    @Override
    public void copyFromBase(Const source, Shared target, CopyInfo cinfo) {
      ((SharedCopyable)target).copyFromBase(source, cinfo);
    }
    @Override
    public void disposeBase(SharedConst target) {
      ((SharedCopyable)target).disposeBase();
    }
    @Override
    public void onCopyFrom(Const source, Shared target, CopyInfo cinfo) {
      ((SharedCopyable)target).onCopyFrom(source, cinfo);
    }
    @Override
    public boolean canCopy(SharedConst s, CopyInfo cinfo) {
      return ((SharedCopyable)s).canCopy(cinfo);
    }
    @Override
    public Shared resolveShared(SharedConst otherSharedImpl, CopyInfo cinfo) {
      return ((SharedCopyable)otherSharedImpl).resolveShared(cinfo);
    }
  };
  
  public SharedCopyable() { }
  @Override
  protected void assertValidImpl( ) { }
  
  public final boolean isShared(CopyInfo cinfo) {
    // The store answers using its own state plus the callbacks in copyOps.
    return store.isShared(this, cinfo, copyOps);
  }
  public SharedConst copyShared(CopyInfo cinfo) {
    return store.copyShared(this, cinfo, copyOps);
  }
  
  protected final void copyFrom(SharedConst s, CopyInfo cinfo, boolean checkUnique) {
    store.copyFrom(this, (Shared)s, cinfo, checkUnique, copyOps);
  }
  public final void copyFrom(SharedConst s, CopyInfo cinfo) {
    // The public form always asks the store to check uniqueness.
    copyFrom(s, cinfo, true);
  }
  protected void onCopy(SharedConst originalSharedImpl, CopyInfo cinfo, boolean checkUnique) { }
  protected boolean skipCopy(CopyInfo cinfo) { return false; }

  protected Mutable createInstance(CopyInfo cinfo) {
    // Builds the instance through ArrayStrategy and bypasses the store; the store reaches this
    // through copyOps.createInstance.
    return super.newInstance(cinfo);
  }
  
  @Override
  public final Mutable newInstance(CopyInfo cinfo) {
    // A skipped object is handed back as itself rather than duplicated, so the result is shared by
    // reference.
    if (skipCopy(cinfo))
      return this;
    else
      return store.newInstance(this, cinfo, copyOps);
  }
  @Override
  protected final Const _clone(CopyInfo cinfo) {
    return super._clone(cinfo);
  }
  @Override
  public final void copy(Const source, CopyInfo cinfo) {
    SharedCopyable sp = (SharedCopyable)source;
    // skipCopy is asked of the source, not of this target; when it holds, nothing is copied.
    if (!sp.skipCopy(cinfo)) {
      store.copy(sp, this, sp.store, cinfo, copyOps);
    }
  }
  @Override
  public final void dispose() {
    store.dispose(this, copyOps);
  }
  protected void onCopyFrom(Const source, CopyInfo cinfo) { }
  
  protected void copyFromBase(Const source, CopyInfo cinfo) {
    // copy and dispose are final and route to the store, so these expose the ArrayStrategy
    // versions for the store to call; going through copy or dispose instead would send the call
    // back into the store.
    super.copy(source, cinfo);
  }
  protected void disposeBase() {
    super.dispose();
  }
  
  /**
   * Defaults refuse copying and resolve to no shared object; subclasses override these to opt in.
   */
  protected boolean canCopy(CopyInfo cinfo) { return false; }
  protected Shared resolveShared(CopyInfo cinfo) { return null; }
}
