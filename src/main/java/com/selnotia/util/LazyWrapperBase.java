/*
 * Holds a WrappedValue that the subclass's createWrapped builds on first request, and keeps it in
 * step during the copy, assign and share operations of the base class. Many steps branch on
 * whether a shared const is present. sharedConst returns null here, so those branches only apply
 * in subclasses that override it. A replaced value is handed to RefUtil.release after its
 * successor is in place.
 */
package com.selnotia.util;

public abstract class LazyWrapperBase extends MutableBase implements WrapperOps {
    /**
     * Creates the value on the first call and returns that same object afterwards; hasWrapped and
     * peekWrapped only look and never create.
     */
    public final WrappedValue getWrapped() {
        if (wrapped == null)
            wrapped = createWrapped();
        return wrapped;
    }

    public final boolean hasWrapped() {
        return wrapped != null;
    }

    public final WrappedValue peekWrapped() {
        return wrapped;
    }

    protected abstract WrappedValue createWrapped();

    public void clear() {
        wrapped = null;
        super.clear();
    }

    /**
     * Disposes before clearing, so dispose still sees the current wrapped value.
     */
    public void disposeAndClear() {
        dispose();
        clear();
    }

    /**
     * Disposes the value only when there is no shared const, or when the value's shared const is
     * this object's, so a value tied to another shared const is left alone.
     */
    protected void releaseWrapped() {
        if (wrapped != null && (!hasSharedConst() || sharedConst() == wrapped.getSharedConst()))
            wrapped.dispose();
    }

    protected Mutable createMutable(CopyInfo context) {
        throw new UnsupportedOperationException();
    }

    public Const snapshot(CopyInfo context) {
        throw new UnsupportedOperationException();
    }

    protected void copyFromShared(SharedConst sharedConst, CopyInfo context, boolean noOverwrite) {
        LazyWrapperBase lwSharedConst = (LazyWrapperBase) sharedConst;
        // Acts only when noOverwrite is set and a value already exists. A shared value goes to the
        // shared const as a shared copy; otherwise this value takes the shared const's state,
        // which makes that one create its value lazily.
        if (noOverwrite && wrapped != null)
            if (hasSharedConst() && wrapped.isShared(context))
                lwSharedConst.wrapped = (WrappedValue) wrapped.sharedCopy(context);
            else
                wrapped.assignFrom(lwSharedConst.getWrapped(), context);
        super.copyFromShared(sharedConst, context, noOverwrite);
    }

    protected void copyWrappedTo(Const dest, CopyInfo context) {
        LazyWrapperBase wdest = (LazyWrapperBase) dest;
        // Only a destination that already holds a value receives this one's state, and only when
        // this object has no shared const.
        if (wdest.wrapped != null && !hasSharedConst())
            wdest.wrapped.assignFrom(getWrapped(), context);
        super.copyWrappedTo(dest, context);
    }

    /**
     * Drops the value when copy has none, derives one from the shared const if there is one, or
     * else makes a new instance from copy's value. The previous value is released only when it was
     * actually replaced.
     */
    public void assignFrom(Const copy, CopyInfo context) {
        LazyWrapperBase lwCopy = (LazyWrapperBase) copy;
        WrappedValue old = wrapped;
        lwCopy.copyWith(this, context, false);
        if (lwCopy.wrapped == null)
            wrapped = null;
        else if (hasSharedConst())
            wrapped = (WrappedValue) lwCopy.wrapped.deriveFrom(sharedConst(), context);
        else
            wrapped = (WrappedValue) lwCopy.wrapped.newInstance(context);
        if (old != wrapped)
            RefUtil.release((Const) old, context);
    }

    protected void assignWrapped(Const copy, CopyInfo context) {
        LazyWrapperBase wcopy = (LazyWrapperBase) copy;
        WrappedValue old = wrapped;
        // Without a shared const both values are created if needed and this one's is updated in
        // place, so it stays the same object and nothing is released.
        if (wcopy.wrapped == null)
            wrapped = null;
        else if (hasSharedConst())
            wrapped = (WrappedValue) wcopy.wrapped.deriveFrom(sharedConst(), context);
        else
            getWrapped().copy(wcopy.getWrapped(), context);
        super.assignWrapped(copy, context);
        if (old != wrapped)
            RefUtil.release((Const) old, context);
    }

    public void unsupportedAssign(Const copy, CopyInfo context) {
        throw new UnsupportedOperationException();
    }

    protected final boolean hasSharedConst() {
        return sharedConst() != null;
    }

    protected SharedConst sharedConst() {
        return null;
    }

    /**
     * Leaves both objects pointing at the same WrappedValue instance, so changes made to that
     * instance through either are seen by both.
     */
    public void shareFrom(Const copyaReference, CopyInfo context) {
        LazyWrapperBase lwCopy = (LazyWrapperBase) copyaReference;
        lwCopy.copyWith(this, context, false);
        wrapped = lwCopy.wrapped;
    }

    public void setWrapped(WrappedValue w) {
        wrapped = w;
    }

    private WrappedValue wrapped;
}
